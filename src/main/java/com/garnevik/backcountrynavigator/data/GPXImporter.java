/*
 * Reads a GPX document from an XML pull parser and writes its waypoints, tracks and routes into
 * database tables. importGPX walks the events and hands each wpt, trk, rte or bounds start tag to
 * a method that reads up to that element's matching end tag, so control comes back at the
 * element's end. Tracks and routes each get one Paths row, and each point becomes a TrackPoints
 * row linked to the row inserted before it through the shared lastRowID field; the shared
 * optimizer receives every coordinate and is finished when the path closes. Waypoints become
 * single WayPoints rows, with geocache details rendered as HTML. Progress goes to the listener as
 * parser line numbers, and an optional handler gets a completion message after the whole file.
 */
package com.garnevik.backcountrynavigator.data;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tracks.TrackOptimizer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GPXImporter extends FileImporter {

	/**
	 * Matches times with whole seconds and a literal Z suffix; importTrackPoint tries the
	 * millisecond pattern below only when this one fails to parse.
	 */
	static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");
	static final SimpleDateFormat TIMESTAMP_FORMAT_MMM = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	{
		// Both formats are set to UTC so that the literal Z times give UTC epoch values and not
		// device-local ones; this block runs again on every construction, but it sets the same
		// zone each time.
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		TIMESTAMP_FORMAT_MMM.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static final String LOG_TAG = GPXImporter.class.getSimpleName();

	/**
	 * When non-null, this handler receives the completion message posted by importFile; the
	 * one-argument constructor leaves it null, so no message is sent.
	 */
	private Handler handler;
	private Message msg;

	public GPXImporter(BCNMapDatabase bcnDatabase) {
		super(bcnDatabase);
	}

	public GPXImporter(BCNMapDatabase bcnDatabase, Handler handler) {
		this(bcnDatabase);
		this.handler = handler;
	}

	@Override
	public void importFile() throws XmlPullParserException, IOException {
		importGPX(parser);
		if (handler != null)
			sendHandlerMsg(R.id.import_notify_completed);
	}

	/**
	 * When true, every TrackOptimizer created for a new track or route is switched to recording
	 * mode with the value 5f.
	 */
	boolean recording = false;

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	boolean mOverwriteWaypointOfSameName;

	public boolean isOverwriteWaypointOfSameName() {
		return mOverwriteWaypointOfSameName;
	}

	public void setOverwriteWaypointOfSameName(
			boolean mOverwriteWaypointOfSameName) {
		this.mOverwriteWaypointOfSameName = mOverwriteWaypointOfSameName;
	}

	/**
	 * Shared by importTrack and importRoute and replaced for each new path; the point methods call
	 * add on it, so they need a path to have been opened first.
	 */
	TrackOptimizer optimizer;

	/**
	 * Dispatches on the raw tag name; each import method leaves the parser on its element's end
	 * tag, and the next() at the bottom then moves past it.
	 */
	public void importGPX(XmlPullParser myParser) throws XmlPullParserException,
			IOException {
		int eventType = myParser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String el = myParser.getName();

				if (el.equals("wpt")) {
					importWaypoint(myParser);
				}
				if (el.equals("trk")) {
					importTrack(myParser);
				}
				if (el.equals("bounds")) {
					importBounds(myParser);
				}
				if (el.equals("rte"))
					importRoute(myParser);

			}
			eventType = myParser.next();
		}

	}

	/**
	 * Numbers default route names Route1, Route2 and so on per importer; it increments even when a
	 * name element later replaces the default.
	 */
	int nRouteNumber = 1;
	long rlastRowID = 0;

	/**
	 * Builds the Paths row values with a default name, opaque red and type route, then reads
	 * children until the closing rte tag.
	 */
	public void importRoute(XmlPullParser myParser)
			throws XmlPullParserException, IOException {
		long pathID = -1;

		ContentValues aValue = new ContentValues();
		{
			String trackName = "Route" + nRouteNumber++;
			aValue.put("name", trackName);
			aValue.put("color", -65536); 
			aValue.put("PathType", "route");
		}
		// Resets the predecessor chain so that the first point of this route is stored without a
		// PredecessorID.
		lastRowID = 0;

		int eventType = myParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !getLName(myParser).equals("rte")) {
			if (eventType == XmlPullParser.START_TAG) {
				String rtag = getLName(myParser);
				if (rtag.equals("rtept")) {
					// The Paths row is inserted lazily at the first rtept, so name, desc and color
					// read before it are included; values read after that insert do not reach the
					// row, and a route with no points gets no row.
					if (pathID == -1) {
						pathID = bdb.getDb().insert("Paths", "name", aValue);
						optimizer = new TrackOptimizer(bdb, pathID);
						if (isRecording())
							optimizer.setRecordingMode(5f);
					}
					importRtePoint(myParser, pathID);
				} else if (rtag.equals("name")) {
					aValue.put("name", myParser.nextText());
				} else if (rtag.equals("desc")) {
					aValue.put("desc", myParser.nextText());
				} else if (rtag.equals("color")) {
					aValue.remove("color");
					// Color text is tried in order. For example, FF0000 parses as hex to 16711680.
					// FFFF0000 overflows int, so the long parse gives 4294901760, which the cast
					// turns into -65536. A name or #RRGGBB form falls through to Color.parseColor.
					String colorText = myParser.nextText();
					try {
						aValue.put("color", Integer.parseInt(colorText, 16));
					} catch (NumberFormatException ab) {
						try {
							aValue.put("color",
									(int) Long.parseLong(colorText, 16));
						} catch (NumberFormatException ac) {
							try {
								aValue.put("color", Integer.parseInt(colorText)); // maybe a decimal number
							} catch (NumberFormatException ad) {
								try {
									aValue.put("color", Color.parseColor(colorText));
								} catch (RuntimeException ae) {
									// -65536 is 0xFFFF0000, the same opaque red used as the
									// default above.
									aValue.put("color", -65536);
								}
							}
						}
					}
				}
			}
			eventType = myParser.next();
		}
		if (optimizer != null)
			optimizer.done();
		if (iListener != null) {
			// Reports the line where the route ended, as a rough measure of progress through the
			// file.
			iListener.reportProgress(myParser.getLineNumber());
		}

	}

	/**
	 * Row id of the last inserted point; the next point of the same path stores it as
	 * PredecessorID to chain the points in order.
	 */
	long lastRowID = 0;

	/**
	 * Stores one rtept as a TrackPoints row with its coordinates and its name, sym and type
	 * children. A child that fails is logged and reported, and the parser still advances.
	 */
	public void importRoutePoint(XmlPullParser myParser, long pathID)
			throws XmlPullParserException, IOException {
		ContentValues aValue = new ContentValues();

		float lon = Float.parseFloat(myParser.getAttributeValue(null, "lon"));
		float lat = Float.parseFloat(myParser.getAttributeValue(null, "lat"));

		optimizer.add(lon, lat);

		aValue.put("lon", lon);
		aValue.put("lat", lat);
		aValue.put("PathID", pathID);
		if (rlastRowID != 0) {
			aValue.put("PredecessorID", rlastRowID);
		}

		int eventType = myParser.next();
		while (eventType != XmlPullParser.END_TAG || !getLName(myParser).equals("rtept")) {
			try {
				if (eventType == XmlPullParser.START_TAG) {
					String rtag = getLName(myParser);
					String viewText = myParser.nextText();
					if (rtag.equals("name")) {
						aValue.put("name", viewText);
					} else if (rtag.equals("sym")) {
						aValue.put("sym", viewText);
					} else if (rtag.equals("type")) {
						aValue.put("type", viewText);
					}
				}
			} catch (Exception e) {
				Log.e("GPXImporter", "importRoutePoint", e);
				FirebaseCrashlytics.getInstance().recordException(e);
			} finally {
				eventType = myParser.next();
			}

		}
		lastRowID = bdb.getDb().insert("TrackPoints", "lon", aValue);
	}

	private void importBounds(XmlPullParser myParser) {
		// Copies the four bound attributes into the inherited bound fields and marks the import as
		// bounded.
		minlon = Double.parseDouble(myParser.getAttributeValue(null, "minlon"));
		minlat = Double.parseDouble(myParser.getAttributeValue(null, "minlat"));
		maxlon = Double.parseDouble(myParser.getAttributeValue(null, "maxlon"));
		maxlat = Double.parseDouble(myParser.getAttributeValue(null, "maxlat"));

		bounded = true;
	}

	private static String truncate(String longName) {
		// Keeps at most the first 255 characters; shorter strings come back unchanged.
		return longName.substring(0, Math.min(255, longName.length()));
	}

	String getLName(XmlPullParser myParser) {
		// Strips a namespace prefix, so gpxx:DisplayColor becomes DisplayColor, while an
		// unprefixed name is returned as is.
		String name = myParser.getName();
		return name.contains(":") ? name.substring(name.lastIndexOf(':') + 1)
				: name;
	}

	/**
	 * Collects one wpt and its children into a WayPoints row; each known child's text goes to a
	 * column, and unknown children are passed over by the loop.
	 */
	public void importWaypoint(XmlPullParser myParser)
			throws XmlPullParserException, IOException {

		ContentValues cachevalues = new ContentValues();

		// Coordinates are stored as the raw attribute strings, with no numeric parsing.
		cachevalues.put("Longitude",
				myParser.getAttributeValue(null, "lon"));
		cachevalues.put("Latitude",
				myParser.getAttributeValue(null, "lat"));

		int eventType = myParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !myParser.getName().equals("wpt")) {
			if (eventType == XmlPullParser.START_TAG) {
				String captionStr = getLName(myParser);
				if (captionStr.equals("ele")) {
					cachevalues.put("Elevation",
							myParser.nextText());
				} else if (captionStr.equals("time")) {
					cachevalues.put("ttime", myParser.nextText());
				} else if (captionStr.equals("fixtype")) {
					cachevalues.put("fixtype", myParser.nextText());
				} else if (captionStr.equals("name")) {
					cachevalues.put("Name", myParser.nextText());
				} else if (captionStr.equals("label_text")) {
					// label_text fills Name only when no name element came earlier; a later name
					// element still overwrites it.
					if (!cachevalues.containsKey("Name"))
						cachevalues.put("Name", myParser.nextText());
				} else if (captionStr.equals("desc")) {
					cachevalues.put("Description",
							myParser.nextText());
				} else if (captionStr.equals("url")) {
					cachevalues
							.put("LinkUrl", myParser.nextText());
				} else if (captionStr.equals("urlname")) {
					cachevalues.put("LinkName", myParser.nextText());
				} else if (captionStr.equals("type")) {
					cachevalues.put("WayPointType",
							myParser.nextText());
				} else if (captionStr.equals("sym")) {
					cachevalues.put("SymbolName",
							myParser.nextText());
				} else if (captionStr.equals("cmt")) {
					cachevalues.put("Comment", myParser.nextText());
				} else if (captionStr.equals("link")) {
					cachevalues.put("LinkUrl",
							myParser.getAttributeValue(null, "href"));
					// read the link's 'text' child up to the end of the link
					while (eventType != XmlPullParser.END_TAG
							|| !getLName(myParser).equals("link")) {
						if (eventType == XmlPullParser.START_TAG
								&& myParser.getName().equals("text"))
							cachevalues.put("LinkName",
									myParser.nextText());
						eventType = myParser.next();
					}
				} else if (captionStr.equals("cache")) {

					// Turns the cache block into an HTML summary stored as LongDescription; plain
					// values are HTML-encoded before they are appended.
					StringBuilder description = new StringBuilder();
					boolean importDone = false;
					do {
						if (eventType == XmlPullParser.START_TAG) {
							String rtag = getLName(myParser);
							if (rtag.equals("name")) {
								description.append("<h2>");
								description.append(TextUtils.htmlEncode(myParser.nextText()));
								description.append("</h2>\n");
							} else if (rtag.equals("type")) {
								description.append("<b>Type:</b>");
								description.append(TextUtils.htmlEncode(myParser.nextText()));
								description.append("<br/>\n");
							} else if (rtag.equals("difficulty")) {
								description.append("<b>Difficulty:</b>");
								description.append(TextUtils.htmlEncode(myParser.nextText()));
								description.append("<br/>\n");
							} else if (rtag.equals("container")) {
								description.append("<b>Container:</b>");
								description.append(TextUtils.htmlEncode(myParser.nextText()));
								description.append("<br/>\n");
							} else if (rtag.equals("terrain")) {
								description.append("<b>Terrain:</b>");
								description.append(TextUtils.htmlEncode(myParser.nextText()));
								description.append("<br/>\n");
							} else if (rtag.equals("short_description")) {
								// With html set to True in any case, the text is inserted as
								// markup; otherwise it is encoded and shown preformatted.
								if ("True".equalsIgnoreCase(
										myParser.getAttributeValue(null, "html"))) {
									description.append(myParser.nextText());
									description.append("<br/>");
								} else {
									description
											.append("<pre width='40'>");
									description.append(TextUtils.htmlEncode(myParser.nextText()));
									description.append("</pre>");
								}
							} else if (rtag.equals("long_description")) {

								if ("True".equalsIgnoreCase(
										myParser.getAttributeValue(null, "html"))) {
									description.append(myParser.nextText());
									description.append("<br/>");
								} else {
									description.append("<pre>");
									description.append(TextUtils.htmlEncode(myParser.nextText()));
									description.append("</pre>");
								}
							} else if (rtag.equals("encoded_hints")) {
								// Adds a button that reveals the encoded hint in a hidden div with
								// id hint, plus a Hide button inside it that hides it again.
								description.append("<input type='button' value='Encoded Hint'");
								description.append("onclick=\"document.getElementById('hint').style.visibility='visible';\">");
								description.append("<div id=\"hint\" style=\"visibility:hidden;\">");
								description.append(TextUtils.htmlEncode(myParser.nextText()));
								description.append("<input type=\"button\" value=\"Hide\" ");
								description.append("onclick=\"document.getElementById('hint').style.visibility = 'hidden';\"></div>");
							} else if (rtag.equals("logs")) {
								// Each log becomes a list item showing finder, date and type in
								// bold, then the log text; a missing child leaves an empty string.
								description.append("<ul>");
								while (eventType != XmlPullParser.END_TAG
										|| !myParser.getName().equals("logs")) {
									if (eventType == XmlPullParser.START_TAG
											&& getLName(myParser).equals("log")) {
										String date = "";
										String type = "";
										String finder = "";
										String text = "";

										while (eventType != XmlPullParser.END_TAG
												|| !myParser.getName().equals(
														"log")) {
											if (eventType == XmlPullParser.START_TAG) {
												rtag = getLName(myParser);
												if (rtag.equals("date")) {
													date = myParser.nextText();
												} else if (rtag.equals("type")) {
													type = myParser.nextText();
												} else if (rtag
														.equals("finder")) {
													finder = myParser
															.nextText();

												} else if (rtag.equals("text")) {
													text = myParser.nextText();

												}
											}
											eventType = myParser.next();
										}
										description.append("<li><b>");
										description.append(TextUtils.htmlEncode(finder));
										description.append(" on ");
										description.append(TextUtils.htmlEncode(date));
										description.append(": ");
										description.append(TextUtils.htmlEncode(type));
										description.append("</b><br/>");
										description.append(TextUtils.htmlEncode(text));
										description.append("</li>");

									}
									eventType = myParser.next();
								}
								description.append("</ul>");

							}

						}
						// The do-while starts on the cache start tag itself and ends only after it
						// meets the cache end tag, so nested children cannot end it early.
						if (eventType == XmlPullParser.END_TAG
								&& "cache".equals(getLName(myParser)))
							importDone = true;
						eventType = myParser.next();
					} while (!importDone);
					cachevalues.put("LongDescription",
							description.toString());
				}
			}
			eventType = myParser.next();
		}
		// The second argument is the column that SQLite sets to NULL only when the values are
		// empty; here they always hold at least the coordinate keys.
		bdb.db.insert("WayPoints",
				"lon", cachevalues);
		if (iListener != null)
			iListener.reportProgress(myParser.getLineNumber());
	}

	/**
	 * Works like importRoute, but names paths Track1, Track2 and so on, uses the default track
	 * color from settings, and opens the Paths row at the first trkseg.
	 */
	public void importTrack(XmlPullParser myParser)
			throws XmlPullParserException, IOException {
		long pathID = -1;

		ContentValues aValue = new ContentValues();
		{
			String trackName = "Track" + mTrackNumber++;
			aValue.put("name", trackName);
			aValue.put("color", BCNSettings.DefaultTrackColor.get());
			aValue.put("PathType", "track");
		}
		lastRowID = 0;
		int eventType = myParser.getEventType();

		while (eventType != XmlPullParser.END_TAG || !getLName(myParser).equals("trk")) {
			if (eventType == XmlPullParser.START_TAG) {
				String rtag = getLName(myParser);
				if (rtag.equals("trkseg")) {
					// Only the first segment creates the path, so all segments of one trk share a
					// pathID; lastRowID is not reset between segments, so their points form one
					// chain.
					if (pathID == -1) {
						pathID = bdb.getDb().insert("Paths", "name",
								aValue);
						optimizer = new TrackOptimizer(bdb, pathID);
						if (isRecording())
							optimizer.setRecordingMode(5f);
					}
					importTrkSeg(myParser, pathID);
				} else if (rtag.equals("name")) {
					aValue.put("name", myParser.nextText());
				} else if (rtag.equals("desc")) {
					aValue.put("desc", myParser.nextText());
				} else if (rtag.equals("color") || rtag.equals("DisplayColor")) {
					aValue.remove("color");
					String colorText = myParser.nextText();
					try {
						aValue.put("color", Integer.parseInt(colorText, 16));
					} catch (NumberFormatException ab) {
						try {
							aValue.put("color",
									(int) Long.parseLong(colorText, 16));
						} catch (NumberFormatException ac) {
							try {
								if (colorText != null && colorText.length() > 0)
									aValue.put("color",
											Color.parseColor(colorText));
								else
									aValue.put("color", BCNSettings.DefaultTrackColor.get());
							} catch (IllegalArgumentException ad) {
								aValue.put("color", BCNSettings.DefaultTrackColor.get());
							}
						}
					}
				}
			}
			
			eventType = myParser.next();
		}
		if (optimizer != null)
			optimizer.done();
		if (iListener != null) {
			iListener.reportProgress(myParser.getLineNumber());
		}
	}

	public void importTrkSeg(XmlPullParser myParser, long pathID)
			throws XmlPullParserException, IOException {

		// All points of one segment are inserted in a single transaction, which is committed below
		// once the closing trkseg tag is reached.
		bdb.db.beginTransaction();

		int eventType = myParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !getLName(myParser).equals("trkseg")) {
			if (eventType == XmlPullParser.START_TAG && getLName(myParser).equals("trkpt")) {
				importTrackPoint(myParser, pathID);
			}
			eventType = myParser.next();

		}

		bdb.db.setTransactionSuccessful();
		bdb.db.endTransaction();

		if (iListener != null)
			iListener.reportProgress(myParser.getLineNumber());
	}

	int mTrackNumber = 1;

	/**
	 * Parses lon and lat as floats, feeds them to the optimizer and stores the point with its ele,
	 * time and fixtype children.
	 */
	public void importTrackPoint(XmlPullParser myParser, long pathID)
			throws XmlPullParserException, IOException {
		ContentValues aValue = new ContentValues();

		float lon = Float.parseFloat(myParser.getAttributeValue(null, "lon"));
		float lat = Float.parseFloat(myParser.getAttributeValue(null, "lat"));

		optimizer.add(lon, lat);

		aValue.put("lon", lon);
		aValue.put("lat", lat);
		aValue.put("PathID", pathID);
		// A zero lastRowID means this is the first point of the path, so it gets no predecessor.
		if (lastRowID != 0) {
			aValue.put("PredecessorID", lastRowID);
		}

		int eventType = myParser.next();
		while (eventType != XmlPullParser.END_TAG || !getLName(myParser).equals("trkpt")) {
			try {
				if (eventType == XmlPullParser.START_TAG) {
					String captionStr = getLName(myParser);
					// nextText reads the child's text and leaves the parser on the child's end
					// tag, and the finally block then steps past that tag.
					String viewText = myParser.nextText();
					if (captionStr.equals("ele")) {
						aValue.put("ele", viewText);
					} else if (captionStr.equals("time")) {
						Log.i("ZZZ", "TrackPoint " + viewText);
						try {
							// A parsed time is stored as epoch milliseconds. A value with
							// fractional seconds fails this pattern and is retried with the
							// millisecond one, and text matching neither is stored unchanged.
							Date timet = TIMESTAMP_FORMAT.parse(viewText);
							aValue.put(
									"ttime",
									timet.getTime());
						} catch (Exception ate) {
							try {
								Date timet2 = TIMESTAMP_FORMAT_MMM
										.parse(viewText);
								aValue.put("ttime", timet2.getTime());
							} catch (Exception atem) {
								aValue.put("ttime", viewText);
							}
						}
					} else if (captionStr.equals("fixtype")) {
						aValue.put("fixtype", viewText);
					}

				}
			} catch (Exception e) {
				// A failing child is logged and sent to Crashlytics but does not stop the import;
				// the point is still inserted with the fields already read.
				Log.e("GPXImporter", "Trackpoint", e);
				FirebaseCrashlytics.getInstance().recordException(e);
			} finally {
				eventType = myParser.next();
			}
		}
		lastRowID = bdb.getDb().insert("TrackPoints", "lon", aValue);

	}

	/**
	 * Route point reader used by importRoute; it reads child text by hand, so an empty child
	 * yields an empty string and not an exception.
	 */
	public void importRtePoint(XmlPullParser myParser, long pathID)
			throws XmlPullParserException, IOException {
		ContentValues aValue = new ContentValues();

		float lon = Float.parseFloat(myParser.getAttributeValue(null, "lon"));
		float lat = Float.parseFloat(myParser.getAttributeValue(null, "lat"));

		optimizer.add(lon, lat);

		aValue.put("lon", lon);
		aValue.put("lat", lat);
		aValue.put("PathID", pathID);
		if (lastRowID != 0) {
			aValue.put("PredecessorID", lastRowID);
		}

		int eventType = myParser.next();
		while (eventType != XmlPullParser.END_TAG || !getLName(myParser).equals("rtept")) {

			if (eventType == XmlPullParser.START_TAG) {
				try {
					String rtag = getLName(myParser);
					// Steps into the child: on text it takes the value and moves to the child's
					// end tag, and the finally block then moves past that tag.
					eventType = myParser.next();
					String viewText = "";
					if (eventType == XmlPullParser.TEXT) {
						viewText = myParser.getText();
						myParser.next();
					}
					if (rtag.equals("ele")) {
						aValue.put("ele", viewText);
					} else if (rtag.equals("time")) {
						Log.i("ZZZ", "Route Time " + viewText);
						// Route times are stored as the raw text, unlike track times, which are
						// converted to epoch milliseconds.
						aValue.put("ttime", viewText);
					} else if (rtag.equals("fixtype")) {
						aValue.put("fixtype", viewText);
					}
				} catch (Exception e) {
					Log.e("GPXImporter", "RtePoint", e);
					FirebaseCrashlytics.getInstance().recordException(e);
				} finally {
					eventType = myParser.next();
				}
			} else
				eventType = myParser.next();
		}
		lastRowID = bdb.getDb().insert("TrackPoints", "lon", aValue);

	}

	protected void sendHandlerMsg(int msgid) {
		// Sends the message with no payload object.
		sendHandlerMsg(msgid, null);
	}

	protected void sendHandlerMsg(int msgid, Object arg) {
		// Obtains a pooled message addressed to the handler and posts it to that handler's queue,
		// so it is handled on the handler's thread.
		msg = Message.obtain(handler, msgid, arg);
		msg.sendToTarget();
	}

}
