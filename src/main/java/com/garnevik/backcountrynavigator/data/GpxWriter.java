/*
 * Exports one trip to GPX through a PrintWriter over the caller's stream, reading rows through
 * BCNMapDatabase cursors. A caller either drives doStep through steps 1 to 4 in order, or calls
 * writeTrackFile once. The writer is closed at the end, so each instance produces one file. Write
 * errors don't throw; they are picked up through the PrintWriter's sticky error flag.
 */
package com.garnevik.backcountrynavigator.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a trip's waypoints and tracks as GPX 1.1, in the form GPXImporter reads back: track
 * colours as hex ARGB in the track's extensions, times as UTC.
 */
public class GpxWriter {

    /**
     * SimpleDateFormat keeps mutable state and this instance is shared by all writers, so timeText
     * formats while holding its lock.
     */
    static final SimpleDateFormat TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // The pattern prints a literal 'Z' rather than an offset, so without UTC here local times
        // would be labelled as UTC.
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private BCNMapDatabase bdb;
    /**
     * Owns the caller's stream from construction; closing it at the end also closes that stream.
     */
    private PrintWriter pw;

    public GpxWriter(BCNMapDatabase bdb, OutputStream os) {
        this.bdb = bdb;
        pw = new PrintWriter(os);
    }

    public void writeHeader() {
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.println("<gpx version=\"1.1\" creator=\"BackCountry Navigator\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\">");
    }

    public void writeFooter() {
        pw.println("</gpx>");
    }

    /**
     * Reads from the cursor's current position with moveToNext, so a fresh cursor yields every
     * row. The caller keeps ownership and closes it. A NULL Elevation leaves out the ele element.
     */
    public void writeWaypoints(Cursor cursor) {
        int lonIndex = cursor.getColumnIndex("Longitude");
        int latIndex = cursor.getColumnIndex("Latitude");
        int eleIndex = cursor.getColumnIndex("Elevation");
        int timeIndex = cursor.getColumnIndex("ttime");
        while (cursor.moveToNext()) {
            pw.println("<wpt lat=\"" + cursor.getDouble(latIndex) + "\" lon=\"" + cursor.getDouble(lonIndex) + "\">");
            if (!cursor.isNull(eleIndex))
                pw.println(" <ele>" + cursor.getDouble(eleIndex) + "</ele>");
            writeTime(cursor, timeIndex);
            writeText(cursor, "Name", "name");
            writeText(cursor, "Comment", "cmt");
            writeText(cursor, "Description", "desc");
            // A link is written only when LinkUrl is set. The URL is HTML-escaped because it sits
            // in an attribute, while the name goes in CDATA.
            String linkUrl = cursor.getString(cursor.getColumnIndex("LinkUrl"));
            if (linkUrl != null) {
                pw.print(" <link href=\"" + TextUtils.htmlEncode(linkUrl) + "\">");
                String linkName = cursor.getString(cursor.getColumnIndex("LinkName"));
                if (linkName != null)
                    pw.print("<text>" + StringUtils.stringAsCData(linkName) + "</text>");
                pw.println("</link>");
            }
            writeText(cursor, "SymbolName", "sym");
            writeText(cursor, "WayPointType", "type");
            pw.println("</wpt>");
        }
    }

    /**
     * Writes one path with its points, in track order.
     */
    public void writeTrack(long pathId) {
        Cursor path = bdb.getPath(pathId);
        try {
            // An unknown path id writes nothing, not even an empty trk.
            if (!path.moveToFirst())
                return;
            pw.println("<trk>");
            writeText(path, "name", "name");
            writeText(path, "desc", "desc");
            // toHexString prints the int as unsigned hex, so opaque blue 0xFF0000FF gives
            // "ff0000ff". A small value such as 255 gives just "ff". On Android a NULL colour
            // reads as 0 and gives "0".
            pw.println(" <extensions><color>" + Integer.toHexString(path.getInt(path.getColumnIndex("color")))
                    + "</color></extensions>");
        } finally {
            // The path cursor is closed before the points are queried, so only one cursor is open
            // at a time.
            path.close();
        }
        // All points go into a single trkseg, ordered by TrackPointID.
        pw.println(" <trkseg>");
        Cursor points = bdb.getTrackPoints(pathId);
        try {
            int lonIndex = points.getColumnIndex("lon");
            int latIndex = points.getColumnIndex("lat");
            int eleIndex = points.getColumnIndex("ele");
            int timeIndex = points.getColumnIndex("ttime");
            while (points.moveToNext()) {
                pw.print("  <trkpt lat=\"" + points.getDouble(latIndex) + "\" lon=\"" + points.getDouble(lonIndex) + "\">");
                if (!points.isNull(eleIndex))
                    pw.print("<ele>" + points.getDouble(eleIndex) + "</ele>");
                if (!points.isNull(timeIndex))
                    pw.print("<time>" + timeText(points, timeIndex) + "</time>");
                pw.println("</trkpt>");
            }
        } finally {
            points.close();
        }
        pw.println(" </trkseg>");
        pw.println("</trk>");
    }

    private void writeTime(Cursor cursor, int timeIndex) {
        if (timeIndex >= 0 && !cursor.isNull(timeIndex))
            pw.println(" <time>" + timeText(cursor, timeIndex) + "</time>");
    }

    /**
     * ttime holds milliseconds, or the text of a time the importer could not read.
     */
    private static String timeText(Cursor cursor, int timeIndex) {
        // An INTEGER value is epoch milliseconds: for example 0 gives 1970-01-01T00:00:00Z. Any
        // other stored type is escaped and written as it is.
        if (cursor.getType(timeIndex) == Cursor.FIELD_TYPE_INTEGER) {
            synchronized (TIMESTAMP_FORMAT) {
                return TIMESTAMP_FORMAT.format(new Date(cursor.getLong(timeIndex)));
            }
        }
        return TextUtils.htmlEncode(cursor.getString(timeIndex));
    }

    private void writeText(Cursor cursor, String column, String element) {
        // A missing column (index -1) or a NULL value writes no element. Text is wrapped as CDATA,
        // so markup in names stays literal.
        int index = cursor.getColumnIndex(column);
        if (index >= 0 && !cursor.isNull(index))
            pw.println(" <" + element + ">" + StringUtils.stringAsCData(cursor.getString(index)) + "</" + element + ">");
    }

    private ArrayList<Long> pathIds(long[] tracks) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // A null array means the whole trip, so every path is listed in PathID order.
        if (tracks == null) {
            Cursor cursor = bdb.findAllPathIds();
            while (cursor.moveToNext())
                ids.add(cursor.getLong(0));
            cursor.close();
        } else {
            for (long t : tracks)
                ids.add(t);
        }
        return ids;
    }

    /**
     * Steps 1 to 4: header, waypoints (only when tracks is null, i.e. the whole trip), the tracks
     * (all, or the given ids), footer. False when a step failed.
     */
    public boolean doStep(int step, long[] tracks) {
        try {
            switch (step) {
                case 1:
                    writeHeader();
                    break;
                case 2:
                    if (tracks == null) {
                        Cursor cursor = bdb.findAllWayPoints();
                        writeWaypoints(cursor);
                        cursor.close();
                    }
                    break;
                case 3:
                    for (Long t : pathIds(tracks))
                        writeTrack(t);
                    break;
                case 4:
                    writeFooter();
                    // Closing here flushes the output. Any step run after this one writes into a
                    // closed writer and reports false.
                    pw.close();
                    break;
            }
            // checkError flushes and returns the sticky flag, so a write failure in an earlier
            // step also makes this step false.
            return !pw.checkError();
        } catch (Exception e) {
            Log.e("GpxWriter", "Error writing gpx file", e);
        }
        return false;
    }

    /**
     * Writes only the given tracks, without waypoints.
     */
    public boolean writeTrackFile(long[] tracks) {
        // Works like steps 1, 3 and 4 in a row. A null array writes every track, still without
        // waypoints.
        try {
            writeHeader();
            for (Long t : pathIds(tracks))
                writeTrack(t);
            writeFooter();
            pw.close();
            return !pw.checkError();
        } catch (Exception e) {
            Log.e("GpxWriter", "Error writing gpx file", e);
        }
        return false;
    }
}
