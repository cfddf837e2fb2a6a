/*
 * Reads an XML track listing from an HTTP connection and turns each track element into a Tracks
 * record. The caller first hands over a connection with initConnection, then calls parseRS, which
 * pull-parses the response stream from top to bottom. Child elements fill the current Tracks
 * object, and the closing track tag adds it to the returned list. An error on one event is printed
 * and parsing goes on; an error in setup, I/O or advancing the parser ends the parse with a
 * RuntimeException.
 */
package com.garnevik.backcountrynavigator.utils.parser;

import com.garnevik.backcountrynavigator.utils.Const;
import com.garnevik.specimen.gpsies.Tracks;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TrackXmlParse implements DataParser {
    /**
     * Set only by initConnection; parseRS throws if it is still null.
     */
    HttpURLConnection mConnection;
    @Override
    public List<ResultSet> parseRS() {
        List<ResultSet> result = new ArrayList<>();
        if(mConnection == null) {
            throw new RuntimeException("HttpURLConnection not initiate for parsing");
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // With a null encoding the parser works out the charset from the XML declaration or
            // its default.
            parser.setInput(mConnection.getInputStream(),null);
            Tracks track = null;
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                try {

                    if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("track")) {

                        // Each opening track tag starts a fresh record, so fields from an earlier
                        // track cannot leak into it.
                        track = new Tracks();
                    } else if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("title")) {

                        // nextText reads the element's text and leaves the parser on its END_TAG,
                        // so the parser.next() below moves past the element.
                        track.setTitle(parser.nextText()+"");
                    } else if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("fileId")) {

                        track.setFieldId(parser.nextText()+"");
                    } else if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("description")) {

                        track.setDescription(parser.nextText()+"");
                    } else if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("trackLengthM")) {

                        // The length is parsed as a double; if the text is not a number, the inner
                        // catch skips this field and the record keeps whatever value Tracks gives
                        // it.
                        track.setTrackLength(Double.parseDouble(parser.nextText()+""));
                    } else if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("trackProperty")) {

                        track.setTrackProperty(parser.nextText()+"");
                    } else if ( eventType == XmlPullParser.START_TAG &&
                            parser.getName().equalsIgnoreCase("downloadLink")) {
                        track.setDownloadLink(parser.nextText()+"");
                    } else if(eventType == XmlPullParser.END_TAG &&
                            parser.getName().equalsIgnoreCase("track")) {
                        result.add(track);
                        // A new object replaces the stored one, so later setters cannot change the
                        // record just added to the list.
                        track = new Tracks();

                    }
                } catch (Exception ie) {
                    // Errors on a single event are logged and skipped, so one bad element does not
                    // stop the parse.
                    ie.printStackTrace();
                }
                eventType = parser.next();

            }


        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack are dropped.
            throw new RuntimeException(e.getMessage());

        }
        return result;
    }

    public void initConnection(HttpURLConnection urlConnection) {
        mConnection = urlConnection;
    }
    @Override
    public Const.PARSER_TYPE getType() {
        return Const.PARSER_TYPE.XML_PARSE;
    }
}
