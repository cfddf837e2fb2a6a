/*
 * Imports LOC waypoints by walking the XML events of the inherited parser, starting from its
 * current event. importFile scans for waypoint start tags and passes each one to importWaypoint.
 * importWaypoint reads up to the matching end tag, collects the child values into one row and
 * inserts it into WayPoints. When the document ends, a completion message goes to the handler if
 * one was given.
 */
package com.garnevik.backcountrynavigator.data;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import com.garnevik.backcountrynavigator.library.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Imports a LOC file (geocache waypoints) into the trip's WayPoints:
 * <pre>
 * &lt;loc&gt;&lt;waypoint&gt;
 *   &lt;name id="GC1A2B3"&gt;Cache title&lt;/name&gt;
 *   &lt;coord lat="45.5" lon="-121.7"/&gt;
 *   &lt;type&gt;Geocache&lt;/type&gt;
 *   &lt;link text="Cache Details"&gt;http://...&lt;/link&gt;
 * &lt;/waypoint&gt;&lt;/loc&gt;
 * </pre>
 * The name's id becomes the waypoint name and its text the description, as the GPX of a geocache
 * has them; without an id the text is the name.
 */
public class LocImporter extends FileImporter {

    private Handler handler;

    public LocImporter(BCNMapDatabase bcnDatabase, Handler handler) {
        super(bcnDatabase);
        this.handler = handler;
    }

    @Override
    public void importFile() throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // importWaypoint returns with the parser on the waypoint end tag, so the next() below
            // resumes after that waypoint.
            if (eventType == XmlPullParser.START_TAG && "waypoint".equals(parser.getName())) {
                importWaypoint(parser);
            }
            eventType = parser.next();
        }
        if (handler != null)
            Message.obtain(handler, R.id.import_notify_completed).sendToTarget();
    }

    private void importWaypoint(XmlPullParser myParser) throws XmlPullParserException, IOException {
        ContentValues values = new ContentValues();
        int eventType = myParser.next();
        // Ends only at the waypoint's own end tag. End tags of children, including the one a
        // self-closing coord produces, pass through unhandled.
        while (eventType != XmlPullParser.END_TAG || !"waypoint".equals(myParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = myParser.getName();
                if (tag.equals("name")) {
                    String id = myParser.getAttributeValue(null, "id");
                    // nextText leaves the parser on the name's end tag, so the loop's next() moves
                    // past it.
                    String text = myParser.nextText().trim();
                    // An empty id counts as no id, so the text becomes the name.
                    if (id != null && id.length() > 0) {
                        values.put("Name", id);
                        values.put("Description", text);
                    } else {
                        values.put("Name", text);
                    }
                } else if (tag.equals("coord")) {
                    // A missing or non-numeric lat or lon makes parseDouble throw, which stops the
                    // whole import.
                    values.put("Latitude", Double.parseDouble(myParser.getAttributeValue(null, "lat")));
                    values.put("Longitude", Double.parseDouble(myParser.getAttributeValue(null, "lon")));
                } else if (tag.equals("type")) {
                    values.put("WayPointType", myParser.nextText());
                } else if (tag.equals("link")) {
                    values.put("LinkName", myParser.getAttributeValue(null, "text"));
                    values.put("LinkUrl", myParser.nextText().trim());
                }
            }
            eventType = myParser.next();
        }
        // Only Latitude is checked; a waypoint without it is rejected before any row is written.
        if (!values.containsKey("Latitude"))
            throw new XmlPullParserException("waypoint without coord", myParser, null);
        bdb.getDb().insert("WayPoints", "Longitude", values);
        // Progress is the parser's current line number, not a count of waypoints.
        if (iListener != null)
            iListener.reportProgress(myParser.getLineNumber());
    }
}
