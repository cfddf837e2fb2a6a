/*
 * Writes a KML document to an output stream from the map database: a header with shared styles, a
 * folder of waypoint placemarks, one LineString placemark per track, and a footer. The pieces must
 * be written in that order: writeFile does it in one pass, while doStep does it in six numbered
 * steps a caller can spread out. All output goes through one PrintWriter, and the public write
 * methods do nothing once close() has set it to null. When fileType is ".kmz", waypoint photos are
 * copied into the export folder and linked by relative path.
 */
package com.garnevik.specimen.kmlexport;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.StringUtils;
import com.garnevik.backcountrynavigator.utils.ColorARGB;
import com.garnevik.backcountrynavigator.utils.GoogleEarthIconsGenerator;
import com.garnevik.backcountrynavigator.utils.KMZCompress;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @description Handles formatting data into Google KML XML.
 * 
 */
public class KmlTrackWriter {
	
	private static final String END_STYLE = "end";
	private static final String SCHEMA_ID = "schema";
	private static final String START_STYLE = "start";
	private static final String STATISTICS_STYLE = "statistics";
	private static final String TRACK_STYLE = "track";
	private static final String WAYPOINT_STYLE = "waypoint";
	private BCNMapDatabase bdb;
	/**
	 * Shared by all instances; each constructor sets it to UTC so the literal trailing Z in the
	 * pattern holds.
	 */
	static final SimpleDateFormat TIMESTAMP_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/**
	 * US locale, at most one decimal, no grouping: an elevation of 1234.56 is written as "1234.6".
	 */
	private final NumberFormat elevationFormatter;
	/**
	 * At most five decimals and three integer digits: 123.456789 would become "123.45679".
	 */
	private final NumberFormat coordinateFormatter;
	
	private PrintWriter pw = null;
	/**
	 * Holds "style" plus each symbol name declared in the header; writePlacemark links a style
	 * only if its id is here, so the header must run before the waypoints.
	 */
	private ArrayList<String> waypointStyleList;
	/**
	 * Starts at 0, becomes 10 after writeHeader and 100 after writeFooter.
	 */
	private int status;
	private String fileType = "kml";
	private String foldername;
	/**
	 * Reset from each path row in writeBeginTrack; blue only until the first track is begun.
	 */
	private int tcolor = Color.BLUE;
	
	
	/**
	 * Leaves fileType as "kml", so photos are linked by absolute file URI.
	 */
	public KmlTrackWriter(BCNMapDatabase bdb, OutputStream os, String foldername) {
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.bdb = bdb;
		pw = new PrintWriter(os);
		this.foldername = foldername;
		elevationFormatter = NumberFormat.getInstance(Locale.US);
		elevationFormatter.setMaximumFractionDigits(1);
		elevationFormatter.setGroupingUsed(false);
		coordinateFormatter = NumberFormat.getInstance(Locale.US);
		coordinateFormatter.setMaximumFractionDigits(5);
		coordinateFormatter.setMaximumIntegerDigits(3);
		coordinateFormatter.setGroupingUsed(false);
		waypointStyleList = new ArrayList<String>();
		status = 0;
	}
	/**
	 * Only the exact value ".kmz", with its leading dot, switches waypoint photos to copied,
	 * relative links.
	 */
	public KmlTrackWriter(BCNMapDatabase bdb, OutputStream os, String foldername, String fileType) {
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.bdb = bdb;
		pw = new PrintWriter(os);
		this.foldername = foldername;
		this.fileType = fileType;
		elevationFormatter = NumberFormat.getInstance(Locale.US);
		elevationFormatter.setMaximumFractionDigits(1);
		elevationFormatter.setGroupingUsed(false);
		coordinateFormatter = NumberFormat.getInstance(Locale.US);
		coordinateFormatter.setMaximumFractionDigits(5);
		coordinateFormatter.setMaximumIntegerDigits(3);
		coordinateFormatter.setGroupingUsed(false);
		waypointStyleList = new ArrayList<String>();
		status = 0;
	}
	
	/**
	 * Also queries every waypoint through writeWaypointStyle to declare one icon style per symbol,
	 * so it needs the database as well as the writer.
	 */
	public void writeHeader() {
		if (pw == null)
			return;
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"" );
		pw.println("xmlns:atom=\"http://www.w3.org/2005/Atom\""); 
		pw.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
		pw.println("<Document>");
		pw.println("<visibility>1</visibility>");
		pw.println("<open>1</open>");
		//Track
		writeTrackStyle();
		//Waypoint
		writeWaypointStyle();
		writePlacemarkerStyle(KmlTrackWriter.START_STYLE, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
		writePlacemarkerStyle(KmlTrackWriter.END_STYLE, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
		writePlacemarkerStyle(KmlTrackWriter.STATISTICS_STYLE, "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
		writePlacemarkerStyle(KmlTrackWriter.WAYPOINT_STYLE, "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
		// An empty schema whose id is SCHEMA_ID.
		pw.println("<Schema id=\""+ KmlTrackWriter.SCHEMA_ID +"\">");
		pw.println("</Schema>");
		status = 10;
	}
	
	
	public void writeFooter() {
		if (pw == null)
			return;
		
		pw.println("</Document>");
		pw.println("</kml>");
		status = 100;
	}

	/**
	 * Reads the path's name, description and colour from the first row of getPath, so the path
	 * must exist. Leaves a LineString coordinates element open: writeTrackpoints and then
	 * writeEndTrack must follow.
	 */
	public void writeBeginTrack(long pathId) {
		if (pw == null)
			return;
		
		Cursor cursor = bdb.getPath(pathId);
		cursor.moveToFirst();
		int nameColumnIndex = cursor
				.getColumnIndex("name");
		String trackName = cursor.getString(nameColumnIndex);
		int descColumnIndex = cursor
				.getColumnIndex("desc");
		String trackDesc = cursor.getString(descColumnIndex);
		int color = cursor.getColumnIndex("color");
		tcolor = cursor.getInt(color);
		
		pw.println("<Placemark>");
		if (trackName != null) {
			pw.println("<name>" +
					StringUtils.stringAsCData(trackName) +
					"</name>");
		}
		if (trackDesc != null) {
			pw.println("<description>" +
					StringUtils.stringAsCData(trackDesc) +
					"</description>");
		}
		// The id includes the path id so each track carries its own line colour inside its
		// placemark.
		pw.println("<Style id=\"trackStyle" + pathId + "\">");
		pw.println(" <LineStyle>");
		// The trip stores ARGB; KML colours are aabbggrr, so red and blue are swapped.
		ColorARGB kmlColor = new ColorARGB();
		kmlColor.setColor(tcolor);
		pw.println("  <color>" + Integer.toHexString(kmlColor.getABGR()) + "</color>");
		pw.println("  </LineStyle>");
		pw.println("</Style>");
		pw.println("<LineString>");
		pw.println("<coordinates>");
		cursor.close();
	}
	
	public void writeEndTrack() {
		if (pw == null)
			return;
		
		pw.println("</coordinates>");
		pw.println("</LineString>");
		pw.println("</Placemark>");
	}
	
	/**
	 * Uses moveToNext from the cursor's current position, so a fresh cursor starts at its first
	 * row. Each point is one line in KML order, longitude first: lat 60.5, lon 10.25, ele 123.46
	 * gives "10.25,60.5,123.5", and a null elevation gives "10.25,60.5".
	 */
	public void writeTrackpoints(Cursor cursor) {
		if (pw == null)
			return;
		
		int latIndex = cursor
				.getColumnIndex("lat");
		int lonIndex = cursor
				.getColumnIndex("lon");
		cursor.getColumnIndex("ttime");
		int elevIndex = cursor
				.getColumnIndex("ele");
		
		double lat, lon;

		while (cursor.moveToNext()) {
			lat = cursor.getDouble(latIndex);
			lon = cursor.getDouble(lonIndex);
			pw.print(lon + "," + lat);
			if (!cursor.isNull(elevIndex)) {
				double alt = cursor.getDouble(elevIndex);
				pw.println("," + elevationFormatter.format(alt));
			} else {
				pw.println();
			}
		}
	}

	/**
	 * Setting pw to null makes later calls no-ops, including a second close().
	 */
	public void close() {
		if (pw != null) {
			pw.close();
			pw = null;
		}
	}

	/**
	 * Opens a folder with an empty name; writeEndWaypoints closes it.
	 */
	public void writeBeginWaypoints(Cursor cursor) {
	
		if (pw != null) {
			pw.println("<Folder><name></name>");
		}
	}

	public void writeEndWaypoints() {
		if (pw != null) {
			pw.println("</Folder>");
		}
	}

	/**
	 * Writes one point placemark per remaining row of the cursor. The description is the bold
	 * description text, so a null description shows as "null", followed by an image tag when the
	 * row has a photo.
	 */
	public void writeWaypoint(Cursor cursor) {
		
		if (pw == null)
			return;
		
		int latColumnIndex = cursor
				.getColumnIndex("Latitude");
		int lngColumnIndex = cursor
				.getColumnIndex("Longitude");
		int nameIndex = cursor.
				getColumnIndex("Name");
		int descIndex = cursor
				.getColumnIndex("Description");
		int elevIndex = cursor
				.getColumnIndex("Elevation");
		int symIndex = cursor
				.getColumnIndex("SymbolName");
		int photoIndex = cursor
				.getColumnIndex("PictureFile");

		
		double lat, lon, elev;
		String placemarkTitle;
		
		while (cursor.moveToNext()) {
			lat = cursor.getDouble(latColumnIndex);
			lon = cursor.getDouble(lngColumnIndex);
			placemarkTitle = cursor.getString(nameIndex);
			String description = "<b>" + cursor.getString(descIndex) + "</b>";
			elev = cursor.getDouble(elevIndex);
			String photo = cursor.getString(photoIndex);
			String symbol = cursor.getString(symIndex);
			
			// For KMZ the photo goes to SD_CARD_PATH_OUT()/foldername/files/ and the tag points at
			// "files/<name>", the path that stays valid inside the archive.
			if(fileType.equals(".kmz") && photo != null){
				File oldPhotoPath = new File(photo);
				String photoName = oldPhotoPath.getName();
				File newPhotoPath = new File(BCNMapDatabase.SD_CARD_PATH_OUT() +"/"+foldername+"/files/", photoName);
				
				
				//Embedded image is shown at a quarter of the photo's size.
				int photoWidthHeight[] = getWidthHeightPhoto(photo);
			
				description += "<img src=\"files/"+photoName+"\" width='"+ photoWidthHeight[0] + "' height='"+ photoWidthHeight[1] +"' alt='Photo not found.'/>";
						
				//Copy the photo into the export's files folder.
				KMZCompress.copyPhoto(newPhotoPath, oldPhotoPath);

			}else{
				// Outside KMZ the image is referenced by an absolute file URI, which only resolves
				// on the device holding the photo.
				if(photo != null){
					int photoWidthHeight[] = getWidthHeightPhoto(photo);
					Log.v("KmlTrackWriter" , "Width = " + photoWidthHeight[0] + "  Height = " + photoWidthHeight[1]);
					description += "<img src=\""+ Uri.fromFile(new File(photo)).toString()+"\" width='"+ photoWidthHeight[0] +"' height='" + photoWidthHeight[1] +"' alt='Photo not found.'/>";
				}
				
			}
			
			// Concatenating with "" turns a null name into the text "null" before CDATA wrapping.
			writePlacemark(StringUtils.stringAsCData(""+placemarkTitle), StringUtils.stringAsCData(""+description), 
					lon, lat, elev, symbol);
			
		}

	}

	
	public int getStatus() {
		return status;
	}
	
	/**
	 * Steps 1 to 6 are header, folder start, waypoints, folder end, tracks and footer; any other
	 * step writes nothing and returns true. With tracks null, every waypoint and every path is
	 * written; with a track list, step 3 writes no waypoints. On an exception the cursor is closed
	 * and false is returned, but the writer stays open, unlike writeFile.
	 */
	public boolean doStep(int step, long tracks[]) {
		
		Cursor cursor = null;
		
		try {
			switch(step) {
			case 1:
				writeHeader();
				break;
			case 2:
				writeBeginWaypoints(cursor);
				break;
			case 3:
				if (tracks == null) {
					cursor = bdb.findAllWayPoints();
					writeWaypoint(cursor);
					cursor.close();
				}
				break;
			case 4:
				writeEndWaypoints();
				break;
			case 5:
				ArrayList<Long> tracklist = new ArrayList<Long>();
				if (tracks == null) {
					cursor = bdb.findAllPathIds();
					while (cursor.moveToNext()) {
					tracklist.add(cursor
							.getLong(cursor
									.getColumnIndex("PathID")));
					}
					cursor.close();
				} else {
					// Each given id is resolved to the PathID of its first track point; a track
					// with no points makes getLong throw, and the step returns false.
					for (long t: tracks) {
						cursor = bdb.getTrackPoints(t);
						cursor.moveToFirst();
						tracklist
								.add(cursor.getLong(cursor
										.getColumnIndexOrThrow("PathID")));
						cursor.close();
					}
				}	
	
				for (Long t : tracklist) {
	
					writeBeginTrack(t);
	
					cursor = bdb.getTrackPoints(t);
	
					writeTrackpoints(cursor);
	
					cursor.close();
	
					writeEndTrack();
				}
				break;
			case 6:
				writeFooter();
				// Closes the writer directly without clearing pw, so the null checks in later
				// calls do not apply.
				pw.close();
				break;
			}
			return true;
		} catch (Exception e) {
			Log.e("KmlTrackWriter", "Error writing kml file", e);
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	/**
	 * Writes the whole document in one pass and returns true once the writer is closed.
	 * findAllWayPoints is queried twice because writeWaypoint consumes its cursor; the first
	 * cursor only satisfies writeBeginWaypoints. On failure the open cursor and the writer are
	 * both closed.
	 */
	public boolean writeFile() {

		Cursor cursor = null;
		try {
			writeHeader();

			// Waypoints:
			cursor = bdb.findAllWayPoints();

			writeBeginWaypoints(cursor);

			cursor.close();

			cursor = bdb.findAllWayPoints();

			writeWaypoint(cursor);

			cursor.close();

			writeEndWaypoints();

			ArrayList<Long> tracklist = new ArrayList<Long>();

			cursor = bdb.findAllPathIds();

			while (cursor.moveToNext()) {
				tracklist.add(cursor.getLong(cursor
						.getColumnIndex("PathID")));
			}

			cursor.close();

			for (Long t : tracklist) {

				writeBeginTrack(t);

				cursor = bdb.getTrackPoints(t);

				writeTrackpoints(cursor);

				cursor.close();

				writeEndTrack();
			}

			writeFooter();

			pw.close();

			return true;
		} catch (Exception e) {
			Log.e("KmlTrackWriter", "Error writing kml file", e);
			if (cursor != null) {
				cursor.close();
			}
			close();
		}

		return false;
	}


	/**
	 * KML colours are aabbggrr, so 7f0000ff is red at about half opacity, drawn 4 wide.
	 */
	private void writeTrackStyle() {
		pw.println("<Style id=\"" + KmlTrackWriter.TRACK_STYLE + "\"><LineStyle>");
		pw.println("<color>7f0000ff</color><width>4</width>");
		pw.println("</LineStyle></Style>");
	}
	
	/**
	 * The hotspot is the icon pixel placed on the coordinate, for example (32, 1) for the start
	 * and end paddles.
	 */
	private void writePlacemarkerStyle(String id, String iconReference, int hotspotX, int hotspotY) {
		pw.println("<Style id=\"" + id + "\"><IconStyle>");
		pw.println("<scale>1.3</scale>");
		pw.println("<Icon><href>" + iconReference + "</href></Icon>");
		pw.println("<hotSpot x=\"" + hotspotX + "\" y=\"" + hotspotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
		pw.println("</IconStyle></Style>");
	}
	
	/**
	 * Coordinates here are raw doubles and do not go through the formatters. A null symbol gives
	 * "stylenull", which is never in the list, so no styleUrl is written.
	 */
	private void writePlacemark(String name, String description, double longitude, double latitude, double elevation, String symbolStyleName) {
		pw.println("<Placemark>");
		pw.println("<name>" + name + "</name>");
		pw.println("<description>" + description + "</description>");
		String declaredSymbolId = "style" + symbolStyleName;
		if (waypointStyleList.contains(declaredSymbolId)) {
			// Style ids are written without spaces
			pw.println("<styleUrl>#" + declaredSymbolId.replace(" ", "") + "</styleUrl>");
		}
		pw.println("<Point>");
		pw.println("<coordinates>" + longitude + "," + latitude + "," + elevation + "</coordinates>");
		pw.println("</Point>");
		pw.println("</Placemark>");
	}

	/**
	 * inJustDecodeBounds reads only the size without allocating pixels. A 4000x3000 photo gives
	 * 1000x750; a file that cannot be decoded leaves the bounds at -1, which integer division
	 * turns into 0.
	 */
	private int[] getWidthHeightPhoto(String photo){

		int widthHeightPhoto[] = new int[2];

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo, options);

		//Quarter of the photo's size.
		widthHeightPhoto[0] = options.outWidth / 4;
		widthHeightPhoto[1] = options.outHeight / 4;

		return widthHeightPhoto;
	}


	/**
	 * Declares one icon style per distinct non-null symbol, at its first occurrence. The list
	 * keeps the id with spaces, as writePlacemark looks it up, while the XML id has spaces
	 * removed, matching the styleUrl.
	 */
	private void writeWaypointStyle() {
		String usedSymbol;
		String symbolStyleId;
		Cursor cursor = bdb.findAllWayPoints();
		GoogleEarthIconsGenerator gei = GoogleEarthIconsGenerator.getInstance();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				usedSymbol = cursor.getString(cursor.getColumnIndexOrThrow("SymbolName"));
				if (usedSymbol != null) {
					symbolStyleId = "style" + usedSymbol;
					if ((waypointStyleList != null) && 
							(! waypointStyleList.contains(symbolStyleId))) {
						waypointStyleList.add(symbolStyleId);
						pw.println("<Style id=\"" + symbolStyleId.replace(" ", "") + "\"><IconStyle><Icon><href>" +
								gei.getIconLinkGoogleEarth(usedSymbol) +
								"</href><scale>1.3</scale><bcnicon>" + usedSymbol + "</bcnicon></Icon></IconStyle></Style>");
					}
				}
			}
			cursor.close();
		}
	}
}
