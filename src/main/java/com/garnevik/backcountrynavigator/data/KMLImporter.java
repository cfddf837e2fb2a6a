/*
 * Imports a KML document into the map database through the inherited parser and database handle:
 * shared styles and StyleMaps are cached first, then each Placemark becomes a waypoint row or a
 * Paths row with its coordinates. Style, StyleMap and Placemark elements are handled in document
 * order, so a style is only found if it is defined before the geometry that references it. Paths
 * get their points through TrackOptimizer, which is created per path, fed by the coordinate
 * importers and then finished with done(). When importFile finishes it posts a completion message
 * to the handler and releases the caches, so each instance serves one import.
 */
package com.garnevik.backcountrynavigator.data;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.garnevik.backcountrynavigator.utils.ColorARGB;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns the pull parser's events into WayPoints, Paths and TrackPoints rows, and reports
 * completion to the handler.
 */
public class KMLImporter extends FileImporter {

	private static final String TAG = KMLImporter.class.getSimpleName();

	/**
	 * Created for each path in getPlacemark; the coordinate importers call add on it and
	 * getPlacemark calls done() once the coordinates are read.
	 */
	private TrackOptimizer optimizer;

	private Message msg;

	/**
	 * Row id of the last MyTracks point inserted, used as the next point's PredecessorID;
	 * getPlacemark resets it to 0 so a new placemark starts a new chain.
	 */
	private long lastRowID = 0;
	/**
	 * Reused for every LineString color conversion; it holds only the color being converted at
	 * that moment.
	 */
	private ColorARGB colorARGB = null;
	/**
	 * When true, each new TrackOptimizer is switched to recording mode with the value 5.0f.
	 */
	boolean recording = false;

	/**
	 * Holds the current placemark's name, desc, longdesc, styleUrl and inline style id until its
	 * geometry element is reached; it is recreated for each placemark.
	 */
	private TreeMap<String, Object> treeMapCache;

	/**
	 * Maps a Style id to its properties ("color" as "#" plus the KML text, "width", "symbolname");
	 * filled by both importKML and inline Style elements.
	 */
	private TreeMap<String, TreeMap<String, Object>> styleCache;

	/**
	 * Maps a StyleMap id to the raw styleUrl of its "normal" pair, still starting with "#".
	 */
	private TreeMap<String, String> styleMapCache;

	/**
	 * Receives the completion message sent by sendHandlerMsg.
	 */
	private Handler handler;

	private static final String LOG_TAG = KMLImporter.class.getSimpleName();


	/**
	 * Only the two style caches are created here; treeMapCache is created per placemark by
	 * getPlacemark.
	 */
	public KMLImporter(BCNMapDatabase dbt, Handler handler) {
		super(dbt);
		this.handler=handler;

		styleCache = new TreeMap<String, TreeMap<String, Object>>();

		styleMapCache = new TreeMap<String, String>();
		colorARGB = new ColorARGB();
	}


	/**
	 * Import, then notify, then release: the caches are cleared only after the completion message
	 * is sent.
	 */
	@Override
	public void importFile() throws XmlPullParserException, IOException {

		importKML(parser);
		sendHandlerMsg(R.id.import_notify_completed);
		// release the caches once the import is done
		treeMapCache=null;
		styleCache=null;
		styleMapCache=null;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	/**
	 * Walks the document from the parser field's current event to END_DOCUMENT and hands Style,
	 * StyleMap and Placemark subtrees to their readers; each reader leaves the parser on the
	 * element's closing tag, and the next() at the bottom steps past it.
	 */
	public void importKML(XmlPullParser parser) throws XmlPullParserException,
			IOException, NullPointerException {
		int eventType = this.parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = this.parser.getName();
					// A Style or StyleMap without an id attribute is skipped without being cached,
					// so a styleUrl cannot refer to it.
					if (name.equals("Style")) {
						String id = this.parser.getAttributeValue(null, "id");
						if (id != null) {
							styleCache.put(id, importStyle(this.parser));
						}
					} else if (name.equals("StyleMap")) {
						String id = this.parser.getAttributeValue(null, "id");
						if (id != null) {
							importStyleMap(id, this.parser);
						}
					} else if (name.equals("Placemark")) {
						getPlacemark(this.parser);
					}
				case XmlPullParser.END_TAG:
					break;
			}
			eventType = this.parser.next();
		}
	}

	/**
	 * Keeps at most the first 255 characters, e.g. a 300-character name is cut to 255; shorter
	 * strings come back whole.
	 */
	private static String truncate(String value){
		return value.substring(0, Math.min(255, value.length()));
	}

	/**
	 * Drops any namespace prefix, e.g. "gx:Track" becomes "Track"; a name without a colon is
	 * returned as is, and null (text events) stays null.
	 */
	String getLName(XmlPullParser parser) {
		String s = parser.getName();
		if (s != null && (s.contains(":")))
			return (s.substring(s.lastIndexOf(':') + 1));
		return s;
	}

	/**
	 * Only logs the element name when the parser is on a start tag; it neither advances the parser
	 * nor stores anything.
	 */
	protected void getPaths(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType;
		String xStartTag;

		eventType = parser.getEventType();

		if (eventType == XmlPullParser.START_TAG) {
			xStartTag = getLName(parser);
			Log.v(TAG, "parser start tag is: " + xStartTag);
		}
	}

	/**
	 * Reads one Placemark up to its closing tag. Child values are cached as they appear, and each
	 * geometry element uses whatever has been cached by then. A name, description or styleUrl that
	 * follows the geometry is therefore not written to that geometry's row.
	 */
	private void getPlacemark(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType;
		String name;
		eventType = parser.getEventType();

		// Fresh per placemark, so values from an earlier placemark never leak into this one's
		// rows.
		treeMapCache = new TreeMap<String, Object>();
		ContentValues values = new ContentValues();
		lastRowID = 0;

		// Compares the raw name, so the loop ends only on an unprefixed closing Placemark tag.
		while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(
				"Placemark"))) {
			String style = null;

			if (eventType == XmlPullParser.START_TAG) {
				try {
					name = getLName(parser);
					if (name.equals("name")) {
						treeMapCache.put("name",truncate(parser.nextText()));
					}
					else if (name.equals("description")) {
						String desc = null;
						String longDesc;
						try {
							longDesc = parser.nextText();
							// embedded html is kept as the long description
							if (!longDesc.contains("<html")) {
								desc = longDesc;
								longDesc = null;
							}
						} catch (XmlPullParserException exception)
						{
							// malformed content: collect the raw markup instead
							Log.e("KMLImporter","XmlPullParserException @ Description : " + exception.getMessage());
							longDesc = getDescription(parser);
						}
						if (desc != null) {
							treeMapCache.put("desc", desc);
						}
						if (longDesc != null) {
							treeMapCache.put("longdesc", longDesc);
						}
					} else if (name.equals("styleUrl")) {
						String styleUrl = parser.nextText();
						// Spaces are removed so that, for example, "# trail" is looked up as
						// "#trail".
						treeMapCache.put("styleUrl", styleUrl.replace(" ", ""));

					}

					else if (name.equals("Style")) {
						String id = parser.getAttributeValue(null, "id");
						if (id != null) {
							// An inline style is remembered by id; LineString uses it for color
							// when no styleUrl was given.
							treeMapCache.put("style", id);
							styleCache.put(id, importStyle(parser));
						}
					} else if (name.equals("Point")) {

						// A waypoint takes the name and descriptions cached so far; the symbol
						// comes only from a "#"-prefixed styleUrl whose cached style has a
						// symbolname.
						values.put("Name", (String) treeMapCache.get("name"));
						if (treeMapCache.containsKey("desc")) {
							values.put("Description", (String) treeMapCache.get("desc"));
						}
						if (treeMapCache.containsKey("longdesc")) {
							values.put("LongDescription", String.valueOf(treeMapCache.get("longdesc")));
						}
						if (treeMapCache.containsKey("styleUrl")) {
							Object o = treeMapCache.get("styleUrl");
							String styleUrlkey = (String) o;
							if (styleUrlkey.startsWith("#")) {
								styleUrlkey = styleUrlkey.replace("#", "");
								TreeMap<String, Object> stylemap = styleCache.get(styleUrlkey);
								if (stylemap != null) {
									o = stylemap.get("symbolname");
									style = o != null ? String.valueOf(o) : null;
								}
							}
							if (style != null) {
								values.put("SymbolName", style);
							}
						}
						// Scans the Point's children until its closing tag; every coordinates
						// element yields one insert of the same values object.
						while (!(parser.next() == XmlPullParser.END_TAG && getLName(parser)
								.equals("Point"))) {
							String point_name = getLName(parser);
							if (point_name != null) {
								if (point_name.equals("coordinates")) {
									String coordinates = parser.nextText();
									importPointCoords(coordinates, values);

									bdb.db.insert("WayPoints", "lon", values);
								}
							}
						}

					} else if (name.equals("LineString")) {
						long id2 = -1;
						String TrackName = (String) treeMapCache.get("name");
						Log.i(
								KMLImporter.class.getSimpleName(),"Track name : " + TrackName);
						values.put("name", (String) treeMapCache.get("name"));

						if (treeMapCache.containsKey("desc")) {
							values.put("desc", (String) treeMapCache.get("desc"));
						}

						if (treeMapCache.containsKey("styleUrl")) {
							// Drops the first character of the styleUrl, e.g. "#red" gives the
							// style id "red".
							style = ((String) treeMapCache.get("styleUrl")).substring(1);
							if (styleCache.containsKey(style)) {
								TreeMap<String, Object> stylemap = styleCache
										.get(style);
								if (stylemap.containsKey("color")) {
									String color;
									// Stored colors are "#" plus the KML text, so "ff0000ff"
									// arrives as "#ff0000ff" and is used unchanged; if the KML
									// text already began with "#", the extra first "#" is removed.
									if (String.valueOf(stylemap.get("color")).lastIndexOf("#") == 0)
									{
										color = String.valueOf(stylemap.get("color"));
									}
									else
									{
										color = String.valueOf(stylemap.get("color")).substring(1,
												String.valueOf(stylemap.get("color")).length());
									}
									// Color.parseColor reads the string as #RRGGBB or #AARRGGBB;
									// the resulting int goes through colorARGB, and its getABGR
									// value is what gets stored.
									int colorInt = Color.parseColor(color);
									colorARGB.setColor(colorInt);
									values.put("color", colorARGB.getABGR());
								} else {
									values.put("color", BCNSettings.DefaultTrackColor.get());
								}
							// the styleUrl may point to a StyleMap whose normal style holds the color
							} else if (styleMapCache.containsKey(style)) {
								// Follows a StyleMap to its normal style, e.g. styleUrl "#m1" with
								// styleMapCache m1 mapped to "#s1" gives the style id "s1". If
								// neither cache knows the id, no color is put.
								style = styleMapCache.get(style).substring(1);
								if (styleCache.containsKey(style)) {
									TreeMap<String, Object> stylemap = styleCache.get(style);
									if (stylemap.containsKey("color")) {
										String color;
										if (String.valueOf(stylemap.get("color")).lastIndexOf("#") == 0) {
											color = String.valueOf(stylemap.get("color"));
										} else {
											color = String.valueOf(stylemap.get("color")).substring(1,
													String.valueOf(stylemap.get("color")).length());
										}
										int colorInt = Color.parseColor(color);
										colorARGB.setColor(colorInt);
										values.put("color", colorARGB.getABGR());
									} else {
										values.put("color", BCNSettings.DefaultTrackColor.get());
									}
								}
							}
						} else if (!treeMapCache.containsKey("styleUrl")) {
							style = (String) treeMapCache.get("style");
							if (style != null) {
								if (styleCache.containsKey(style)) {
									TreeMap<String, Object> stylemap = styleCache.get(style);
									if (stylemap.containsKey("color")) {
										String color;
										if (String.valueOf(stylemap.get("color")).lastIndexOf("#") == 0)
										{
											color = String.valueOf(stylemap.get("color"));
										}
										else
										{
											color = String.valueOf(stylemap.get("color")).substring(1,
													String.valueOf(stylemap.get("color")).length());
										}
										int colorInt = Color.parseColor(color);
										colorARGB.setColor(colorInt);
										values.put("color", colorARGB.getABGR());
									} else {
										values.put("color", BCNSettings.DefaultTrackColor.get());
									}
								} else {
									values.put("color", BCNSettings.DefaultTrackColor.get());
								}
							} else {
								values.put("color", BCNSettings.DefaultTrackColor.get());
							}
						}
						// These values become the Paths row once the first named child event of
						// the LineString is seen.
						values.put("PathType", "track");

						while (!(parser.next() == XmlPullParser.END_TAG && getLName(parser)
								.equals("LineString"))) {
							String LineString_name = getLName(parser);
							if (LineString_name != null) {
								// The Paths row and its optimizer are created on the first named
								// child event, so a LineString with no child elements inserts no
								// path.
								if (id2 == -1) {
									id2 = bdb.getDb().insert("Paths", "name", values);
									optimizer = new TrackOptimizer(bdb, id2);
									if(isRecording()){optimizer.setRecordingMode(5.0f);}
								}
								if (LineString_name.equals("extrude")) {
									Log.v(TAG,
											"Placemark extrude is: "
													+ parser.nextText());
								} else if (LineString_name.equals("tessellate")) {
									Log.v(TAG, "Placemark tessellate is: "
											+ parser.nextText());
								} else if (LineString_name.equals("altitudeMode")) {
									Log.v(TAG, "Placemark altitudeMode is: "
											+ parser.nextText());
								} else if (LineString_name.equals("coordinates")) {
									String coordinates = parser.nextText();
									// Points are linked to id2, and done() is called right after,
									// so every coordinates element is a complete run for this
									// optimizer.
									importLineStringCoords(coordinates, id2);
									optimizer.done();

								}
							}

						}

					}
					// This is the odd Google MyTracks representation
					else if (name.equals("Track")) {
						// A MyTracks track always uses the default color and inserts its Paths row
						// before reading any coord, so the row exists even if no coord follows.
						String TrackName = (String) treeMapCache.get("name");
						Log.i(LOG_TAG, "Track name : " + TrackName);
						values.put("name", TrackName);
						if (treeMapCache.containsKey("desc")) {
							values.put("desc", (String) treeMapCache.get("desc"));
						}

						values.put("color", BCNSettings.DefaultTrackColor.get());
						values.put("PathType", "track");

						// insert to database and get the id
						long id = bdb.getDb().insert("Paths", "name", values);
						optimizer = new TrackOptimizer(bdb, id);
						if (isRecording()) {
							optimizer.setRecordingMode(5.0f);
						}
						// Reads coord children up to the closing Track tag inside one transaction,
						// using lastRowID as the chain.
						importMyTracksCoordinates(parser, id);
						optimizer.done();

					}

					else if (name.equals("innerBoundaryIs")) {
						long id2 = -1;

						values.put("name", (String) treeMapCache.get("name"));

						if (treeMapCache.containsKey("desc")) {
							values.put("desc", (String) treeMapCache.get("desc"));
						}

						// Boundary colors take the stored "#..." string through Color.parseColor
						// directly, without the colorARGB conversion, and StyleMaps are not
						// followed; an unknown style id leaves color unset.
						if (treeMapCache.containsKey("styleUrl")) {
							style = ((String) treeMapCache.get("styleUrl")).substring(1);

							if (styleCache.containsKey(style)) {
								TreeMap<String, Object> stylemap = styleCache
										.get(style);
								if (stylemap.containsKey("color")) {
									values.put("color", Color.parseColor(String
											.valueOf(stylemap.get("color"))));
								} else {
									values.put("color", BCNSettings.DefaultTrackColor.get());
								}
							}
						} else if (!treeMapCache.containsKey("styleUrl")) {
							values.put("color", BCNSettings.DefaultTrackColor.get());
						}

						values.put("PathType", "innerBoundaryIs");

						while (!(parser.next() == XmlPullParser.END_TAG && getLName(
								parser).equals("innerBoundaryIs"))) {
							String LineString_name = getLName(parser);
							if (LineString_name != null) {
								if (id2 == -1) {

									id2 = bdb
											.getDb().insert(
													"Paths",
													"name", values);
									optimizer = new TrackOptimizer(bdb, id2);
									if(isRecording()){optimizer.setRecordingMode(5.0f);}
								}
								if (LineString_name.equals("extrude")) {
									Log.v(TAG,
											"Placemark extrude is: "
													+ parser.nextText());
								} else if (LineString_name.equals("tessellate")) {
									Log.v(TAG, "Placemark tessellate is: "
											+ parser.nextText());
								} else if (LineString_name.equals("altitudeMode")) {
									Log.v(TAG, "Placemark altitudeMode is: "
											+ parser.nextText());
								} else if (LineString_name.equals("coordinates")) {
									String coordinates = parser.nextText();
									// Polygon coordinates go only to the optimizer; no TrackPoints
									// rows are inserted here.
									importPolyStringCoords(coordinates, id2);
									optimizer.done();

								}
							}

						}

					}

					else if (name.equals("outerBoundaryIs")) {
						long id2 = -1;

						values.put("name", (String) treeMapCache.get("name"));

						if (treeMapCache.containsKey("desc")) {
							values.put("desc", (String) treeMapCache.get("desc"));
						}

						if (treeMapCache.containsKey("styleUrl")) {
							style = ((String) treeMapCache.get("styleUrl")).substring(1);
							if (styleCache.containsKey(style)) {
								TreeMap<String, Object> stylemap = styleCache
										.get(style);
								if (stylemap.containsKey("color")) {
									values.put("color", Color.parseColor(String
											.valueOf(stylemap.get("color"))));
								} else {
									values.put("color", BCNSettings.DefaultTrackColor.get());
								}
							}
						} else if (!treeMapCache.containsKey("styleUrl")) {
							values.put("color", BCNSettings.DefaultTrackColor.get());
						}

						values.put("PathType", "outerBoundaryIs");

						while (!(parser.next() == XmlPullParser.END_TAG && getLName(
								parser).equals("outerBoundaryIs"))) {
							String LineString_name = getLName(parser);
							if (LineString_name != null) {
								if (id2 == -1) {

									id2 = bdb
											.getDb().insert(
													"Paths",
													"name", values);
									optimizer = new TrackOptimizer(bdb, id2);
									if(isRecording()){optimizer.setRecordingMode(5.0f);}
								}
								if (LineString_name.equals("extrude")) {
									Log.v(TAG,
											"Placemark extrude is: "
													+ parser.nextText());
								} else if (LineString_name.equals("tessellate")) {
									Log.v(TAG, "Placemark tessellate is: "
											+ parser.nextText());
								} else if (LineString_name.equals("altitudeMode")) {
									Log.v(TAG, "Placemark altitudeMode is: "
											+ parser.nextText());
								} else if (LineString_name.equals("coordinates")) {
									String coordinates = parser.nextText();
									importPolyStringCoords(coordinates, id2);
									optimizer.done();

								}
							}

						}

					}

				} catch (XmlPullParserException e) {
					// A parse error inside a child is logged, and the loop goes on with the next
					// event.
					Log.e(TAG + "getPlacemark() + ", e.toString());
				} catch (Throwable e) {
					// step past the failing element before propagating
					parser.next();
					throw e;
				}
			}
			// Advances for the next iteration; the loop condition checks the closing Placemark tag
			// against this event.
			eventType = parser.next();
		}
	}

	// get the contents of an un-tagged Description

	protected String getDescription(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Rebuilds description markup event by event after nextText failed on it, until the parser
		// reaches an event named "description".
		int eventType = parser.getEventType();
		StringBuilder sBuff = new StringBuilder();
		// Text events have no name, so getName() is null for them and the loop keeps going.
		while (parser.getName() == null
				|| !parser.getName().equals("description")) {
			try {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String element_name = getLName(parser);
						// Each start tag is written with its attributes, e.g. <a href="x"> becomes
						// <a href="x" > with a space after each value, and prefixes are dropped by
						// getLName.
						sBuff.append("<" + element_name);
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							sBuff.append(" " + parser.getAttributeName(i)
									+ "=\"");
							sBuff.append(parser.getAttributeValue(i) + "\" ");
						}
						sBuff.append(">");
						// nextText reads the element's text and leaves the parser on its end tag,
						// which is then written as the closing tag.
						String next = parser.nextText();
						if (next != null) // in case text is empty
							sBuff.append(next);
						if (parser.getEventType() == XmlPullParser.END_TAG) {
							sBuff.append("</" + getLName(parser) + ">");
						}
						break;
					case XmlPullParser.END_TAG:
						sBuff.append("</" + getLName(parser) + ">");
						break;
				}
				eventType = parser.next();
			} catch (XmlPullParserException e) {
				Log.e(TAG + "getDescription() + ", e.toString());
			}
		}
		Log.v(TAG, "StringBuffer contents: " + sBuff);
		return sBuff.toString();
	}

	/**
	 * Parses "lon,lat[,ele]" into the waypoint values, e.g. "10.5,59.9,120" gives Longitude 10.5,
	 * Latitude 59.9 and Elevation 120, and "10.5,59.9" sets no Elevation. Input without a comma
	 * makes substring throw.
	 */
	private void importPointCoords(String coords, ContentValues values) {

		String coordinates = coords.trim();

		StringBuilder array = new StringBuilder(coordinates);

		values.put("Longitude",
				Float.parseFloat((array.substring(0, array.indexOf(",")))));
		array.delete(0, array.indexOf(",") + 1);
		if (array.toString().contains(",")) {
			values.put("Latitude",
					Float.parseFloat((array.substring(0, array.indexOf(",")))));
			array.delete(0, array.indexOf(",") + 1);
			values.put("Elevation",
					Float.parseFloat((array.substring(0, array.length()))));
		} else if (!array.toString().contains(",")) {
			values.put("Latitude",
					Float.parseFloat((array.substring(0, array.length()))));
		}
	}

	/**
	 * Inserts one TrackPoints row per whitespace-separated token, all inside one transaction, and
	 * feeds each lon/lat pair to the optimizer.
	 */
	private void importLineStringCoords(String coords, long id) {
		java.util.StringTokenizer tokenizer = new StringTokenizer(coords);
		bdb.db.beginTransaction();
		long rowId = 0;

		while (tokenizer.hasMoreElements()) {
			try {
				StringBuilder array = new StringBuilder(tokenizer.nextToken());
				// Strips a leading comma, so a token such as ",10.2,59.2" still parses.
				if (array.charAt(0) == ',') {
					array.deleteCharAt(0);
				}
				ContentValues values = new ContentValues();

				Float lon = null;
				Float lat = null;
				values.put("PathID", id);
				// Chains the points, e.g. for "10.1,59.1,5 10.2,59.2,6" the second row's
				// PredecessorID is the first row's id; the first point gets none.
				if (rowId != 0) {
					values.put("PredecessorID", rowId);
				}
				lon = Float.parseFloat(array.substring(0, array.indexOf(",")));
				values.put("lon", lon);
				array.delete(0, array.indexOf(",") + 1);
				if (array.toString().contains(",")) {
					lat = Float.parseFloat(array.substring(0, array.indexOf(",")));
					values.put("lat", lat);
					array.delete(0, array.indexOf(",") + 1);
					values.put("ele", Float.parseFloat(array.substring(0, array.length())));
				} else if (!array.toString().contains(",")) {
					lat = Float.parseFloat(array.substring(0, array.length()));
					values.put("lat", lat);
				}
				if (optimizer != null && lon != null && lat != null) {
					optimizer.add(lon, lat);
				}
				rowId = bdb.getDb().insert("TrackPoints", "lon", values);
			} catch (Exception e) {
				// A bad token is logged and reported to Crashlytics and then skipped; rowId keeps
				// its value, so the next good point links to the last inserted one.
				Log.e(TAG, "importLineStringCoords", e);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		// Marked successful after the loop whatever happened to single tokens, so all parsed
		// points are committed together.
		bdb.db.setTransactionSuccessful();
		bdb.db.endTransaction();
	}

	/**
	 * Parses tokens like importLineStringCoords but only passes the pairs to the optimizer; bad
	 * tokens are logged and skipped.
	 */
	private void importPolyStringCoords(String coords, long id) {
		java.util.StringTokenizer tokenizer = new StringTokenizer(coords);
		bdb.db.beginTransaction();

		while (tokenizer.hasMoreElements()) {
			try {
				StringBuilder array = new StringBuilder(tokenizer.nextToken());
				Float lon = null;
				Float lat = null;

				lon = Float.parseFloat(array.substring(0, array.indexOf(",")));
				array.delete(0, array.indexOf(",") + 1);
				if (array.toString().contains(",")) {
					lat = Float.parseFloat((array.substring(0, array
							.indexOf(","))));
					array.delete(0, array.indexOf(",") + 1);
					// The elevation is parsed only, so a malformed third value still drops the
					// token; the number itself is not kept.
					Float.parseFloat((array.substring(0, array.length())));
				} else if (!array.toString().contains(",")) {
					lat = Float.parseFloat((array.substring(0, array.length())));
				}
				if (optimizer != null && lon != null && lat != null) {
					optimizer.add(lon, lat);
				}
			} catch (Exception e) {
				Log.v("Floating Point!!", e.toString());
				Log.e(TAG, e.toString());
			}
		}

		bdb.db.setTransactionSuccessful();
		bdb.db.endTransaction();
	}

	/**
	 * Collects one Style's LineStyle color and width and its icon name into a map, reading until
	 * the closing Style tag.
	 */
	private TreeMap<String, Object> importStyle(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType;
		TreeMap<String, Object> map = new TreeMap<String, Object>();

		eventType = parser.getEventType();

		while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(
				"Style"))) {
			if (eventType == XmlPullParser.START_TAG) {
				try {
					String style_name = getLName(parser);
					// Only colors inside LineStyle are recorded; the loop stops on LineStyle's
					// closing tag.
					if (style_name.equals("LineStyle")) {
						while (!(parser.next() == XmlPullParser.END_TAG && getLName(
								parser).equals("LineStyle"))) {
							String name2 = getLName(parser);

							if (name2 != null) {
								if (name2.equals("color")) {
									String color = parser.nextText();
									// The "#" prefix lets getPlacemark hand the value to
									// Color.parseColor.
									map.put("color", ("#" + color));
								} else if (name2.equals("width")) {
									String width = parser.nextText();
									map.put("width", width);
								}
							}

						}
					}
					// icon named after the file in its href
					else if (style_name.equals("href")) {
						// Moves to the href's text event; the null check covers an href with no
						// text.
						parser.next();
						String symbolname = parser.getText();
						if(symbolname != null) {
							// Keeps the file name and drops a .png ending in any letter case, e.g.
							// "icons/trail.png" becomes "trail"; "icon.jpg" stays "icon.jpg".
							if (symbolname.contains("/"))
								symbolname = symbolname.substring(symbolname
										.lastIndexOf("/") + 1, symbolname
										.length());
							if (symbolname.contains("."))
								if (symbolname.toLowerCase().endsWith(".png"))
									symbolname = symbolname.substring(0, symbolname
											.lastIndexOf("."));
							map.put("symbolname", symbolname);
						}
					} else if (style_name.equals("bcnicon")) {
						// A bcnicon element gives the symbol name directly; whichever of href and
						// bcnicon comes later in the Style overwrites the other.
						String symbolname = parser.nextText();
						Log.e(LOG_TAG, "BCN ICON SYMBOL " + symbolname);
						map.put("symbolname", symbolname);
					}
				} catch (XmlPullParserException e) {
					Log.e(TAG + "importStyle() + ", e.toString());
				} catch (Throwable e) {
					// step past the failing element before propagating
					parser.next();
					throw e;
				}
			}
			eventType = parser.next();
		}
		return map;
	}

	/**
	 * Sends a message with no data object.
	 */
	protected void sendHandlerMsg(int message) {
		sendHandlerMsg(message, null);
	}

	protected void sendHandlerMsg(int message, Object data) {
		// Message.obtain binds the message to the handler with the message id and data, and
		// sendToTarget queues it on that handler.
		msg = Message.obtain(handler, message, data);
		msg.sendToTarget();
	}

	// Records the styleUrl of the "normal" pair of a StyleMap; only styleUrl is looked at
	private void importStyleMap(String id, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// The last key text seen decides whether a following styleUrl belongs to the normal pair.
		int eventType;
		String name;
		String key = null;
		eventType = parser.getEventType();
		while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(
				"StyleMap"))) {
			if (eventType == XmlPullParser.START_TAG) {
				try {
					name = getLName(parser);
					// we need to find the normal style from the map
					if (name.equals("key")) {
						key = parser.nextText();
					} else if (name.equals("styleUrl") && key.equals("normal")) {
						String tmpId = parser.nextText();
						// Only the first normal styleUrl is kept for a given StyleMap id, so a
						// later duplicate id or pair does not replace it.
						if (!styleMapCache.containsKey(id)) {
							// found normal styleUrl
							styleMapCache.put(id, tmpId);
						}
					}
				} catch (Throwable e) {
					// step past the failing element before propagating
					parser.next();
					throw e;
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Walks events from the Track start tag to its closing tag, inserting each coord as a linked
	 * TrackPoints row.
	 */
	private void importMyTracksCoordinates(XmlPullParser parser, long trackId)
			throws XmlPullParserException, IOException {

		int eventType = parser.getEventType();
		boolean done = false;
		bdb.db.beginTransaction();
		try {
		while (!done) {
			// getLName drops any namespace prefix, as the "Track" branch that calls this method
			// does.
			if (eventType == XmlPullParser.START_TAG
					&& getLName(parser).equals("coord")) {
				String coordinate = parser.nextText();
				ContentValues values = new ContentValues();
				values.put("PathID", trackId);
				// lastRowID is 0 only for the first point after getPlacemark reset it, so only
				// that point has no predecessor.
				if (lastRowID != 0) {
					values.put("PredecessorID", lastRowID);
				}
				// The returned row id becomes the predecessor of the next coord.
				lastRowID = loadCoordinatesFromMyTracks(coordinate, values);
			} else if (eventType == XmlPullParser.END_TAG
					&& getLName(parser).equals("Track")) {
				done = true;
			}
			eventType = parser.next();
		}
		// Marked successful only if the whole loop completed; the finally block ends the
		// transaction either way, so an exception rolls the points back.
		bdb.db.setTransactionSuccessful();
		} finally {
		bdb.db.endTransaction();
		}
	}

	/**
	 * Expects exactly three space-separated numbers "lon lat ele", e.g. "10.5 59.9 120"; inserts
	 * the row and returns its id, or returns -1 without inserting when the piece count differs.
	 */
	private long loadCoordinatesFromMyTracks(String coordinate,
											 ContentValues values) {
		long rowID;
		Float lon;
		Float lat;
		Float ele;
		String[] pieces = coordinate.split(" ");

		// Splitting on single spaces means a double space yields four pieces, so that coord is not
		// inserted; a non-numeric piece throws NumberFormatException out of this method.
		if (pieces != null && pieces.length == 3) {
			// Coordinates are space delimited Lon Lat Elevation
			lon = Float.parseFloat(pieces[0]);
			ele = Float.parseFloat(pieces[2]);
			lat = Float.parseFloat(pieces[1]);

			values.put("lat", lat);
			values.put("ele", ele);
			values.put("lon", lon);
			if (optimizer != null && lon != null && lat != null) {
				optimizer.add(lon, lat);
			}

			rowID = bdb
					.getDb().insert("TrackPoints", "lon", values);
		} else {
			// Cannot parse coordinate
			rowID = -1;
		}
		return rowID;
	}

}
