/*
 * Backs a form for defining a custom tile map source and turns saved definitions into map servers.
 * The form constructor looks up the activity's text fields and spinners and fills them with
 * defaults. showListOption reads a saved XML file into the form, and saveCustomMapSource validates
 * the form and writes it back. The static loadMapServer builds a TTemplateServer from a saved
 * file. Reading and writing share one layout: a customMapSource element holding one child element
 * per setting. The directory path is a static field shared by every instance and by the static
 * methods. The form methods rely on views bound only by the one-argument constructor.
 */
package com.garnevik.backcountrynavigator.map;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CustomMapSource {

    private static final String LOG_TAG = CustomMapSource.class.getSimpleName();
    /**
     * Defaults the form constructor places in the form and that defaultMapServer uses. The URL
     * keeps its {$z}/{$x}/{$y} placeholders, and their dollar signs are stripped whenever a
     * MapServer is built.
     */
    private static final String defName = "Custom OSM Mapnik";
    private static final String defMinZoom = "0";
    private static final String defMaxZoom = "16";
    private static final String defUrl = "http://tile.openstreetmap.org/{$z}/{$x}/{$y}.png";
    private static final String defBGColor = "#000000";

    /**
     * These names serve both as XML element names for the writer and parser and as keys of the
     * maps xmlParser returns. The background setting is written as backgroundColor but stored
     * under the key background after parsing.
     */
    private static final String strName = "name";
    private static final String strMinZoom = "minZoom";
    private static final String strMaxZoom = "maxZoom";
    private static final String strTileType = "tileType";
    private static final String strTileUpdate = "tileUpdate";
    private static final String strUrl = "url";
    private static final String strBackground = "background";
    /**
     * Needed for view lookups, spinner adapters and toasts.
     */
    private Activity mActivity;

    /**
     * Directory of saved definitions, ending in a slash. It is static so loadMapServer can use it
     * without an instance, and it stays null until the form constructor or loadMapServer sets it.
     */
    private static String custompath = null;
    /**
     * The order must match the selection indexes used in the constructor and in displayMapContent;
     * for example, JPG is index 1 and IfNoneMatch is index 1.
     */
    private static final String[] tileType = {"PNG", "JPG", "GIF"};
    private static final String[] tileUpdate = {"None", "IfNoneMatch"};

    private EditText edCMSName, edCMSMinZoom, edCMSMaxZoom, edCMSURL, edCMSBGColor;
    private Spinner spinTileType, spinTileUpdate, spinBatchDownload;

    /**
     * Stores only the activity; it neither binds the views nor sets the shared path, so the form
     * methods depend on views this instance never looks up.
     */
    public CustomMapSource(Activity act, boolean st) {
        mActivity = act;
    }


    public CustomMapSource(Activity act) {
        mActivity = act;

        // Each form built this way overwrites the shared static path.
        custompath = BCNSettings.FileBase.get() + "/custom/";

        // These ids must exist in the activity's current layout.
        edCMSName = mActivity.findViewById(R.id.cms_ed_mapname);
        edCMSMinZoom = mActivity.findViewById(R.id.cms_ed_minzoom);
        edCMSMaxZoom = mActivity.findViewById(R.id.cms_ed_maxzoom);
        edCMSURL = mActivity.findViewById(R.id.cms_ed_mapurl);
        edCMSBGColor = mActivity.findViewById(R.id.cms_ed_bgcolor);
        spinTileType = mActivity.findViewById(R.id.cms_sp_tiletype);
        spinTileUpdate = mActivity.findViewById(R.id.cms_sp_tileupdate);
        spinBatchDownload = mActivity.findViewById(R.id.cms_sp_batchdownload);

        ArrayAdapter<String> DoTiletype = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, tileType);
        DoTiletype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<String> DoTileUpdate = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, tileUpdate);
        DoTileUpdate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinTileType.setAdapter(DoTiletype);
        spinTileUpdate.setAdapter(DoTileUpdate);

        edCMSName.setText(defName);
        edCMSMinZoom.setText(defMinZoom);
        edCMSMaxZoom.setText(defMaxZoom);
        edCMSURL.setText(defUrl);
        edCMSBGColor.setText(defBGColor);

        // The form starts on PNG and IfNoneMatch.
        spinTileType.setSelection(0);
        spinTileUpdate.setSelection(1);
        spinBatchDownload.setSelection(0);
    }


    /**
     * Reads the file with a non-validating pull parser and adds a map to the result each time a
     * customMapSource element closes. Each value is the text event that follows a recognised start
     * tag. On a parse or I/O failure, including a missing file, it logs and returns null.
     * Try-with-resources closes the stream in every case.
     */
    private static ArrayList<HashMap<String, String>> xmlParser(File file) {
        XmlPullParserFactory factory;

        try (FileInputStream fis = new FileInputStream(file)) {
            ArrayList<HashMap<String, String>> contentlist = new ArrayList<>();
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);

            XmlPullParser pp = factory.newPullParser();
            pp.setInput(fis, null);

            HashMap<String, String> content = null;
            int eventType = pp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // Only one map is created, at document start, and it collects the values of
                    // every recognised tag.
                    content = new HashMap<>();
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (pp.getName().equals(strName)) {
                        // Moves to the tag's content; for an empty element such as <name/>, the
                        // next event is the end tag and getText returns null.
                        pp.next();
                        content.put(strName, pp.getText());
                    } else if (pp.getName().equals(strMinZoom)) {
                        pp.next();
                        content.put(strMinZoom, pp.getText());
                    } else if (pp.getName().equals(strMaxZoom)) {
                        pp.next();
                        content.put(strMaxZoom, pp.getText());
                    } else if (pp.getName().equals(strTileType)) {
                        pp.next();
                        content.put(strTileType, pp.getText());
                    } else if (pp.getName().equals(strTileUpdate)) {
                        pp.next();
                        content.put(strTileUpdate, pp.getText());
                    } else if (pp.getName().equals(strUrl)) {
                        pp.next();
                        content.put(strUrl, pp.getText());
                    } else if (pp.getName().equals("backgroundColor")) {
                        pp.next();
                        content.put(strBackground, pp.getText());
                    } else if (pp.getName().equals("batchdownload")) {
                        pp.next();
                        content.put("batchdownload", pp.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (pp.getName().equals("customMapSource")) {
                        // A map is added only when the closing customMapSource tag is seen, so a
                        // file without that element gives an empty list.
                        contentlist.add(content);
                    }
                }

                eventType = pp.next();
            }
            return contentlist;
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "XmlPullParserException " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException " + e.getMessage());
        }
        // Reached only after one of the logged exceptions above.
        return null;
    }


    /**
     * Reads custompath + mapname + .xml, but only while external storage is mounted. With exactly
     * one definition it fills the form and returns null. With more than one it returns the values
     * from fileListName. It also returns null when storage is unmounted, the file is missing,
     * parsing fails or the list is empty.
     */
    public ArrayList<String> showListOption(String mapname) {
        File fCustom;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String filePath = null;
            filePath = custompath + mapname + ".xml";
            Log.i(LOG_TAG, filePath);
            fCustom = new File(filePath);

            if (fCustom.exists()) {
                ArrayList<HashMap<String, String>> content = xmlParser(fCustom);
                if (content == null) {
                    return null;
                }
                if (content.size() == 1) {
                    displayMapContent(content.get(0));
                } else if (content.size() > 1) {
                    return fileListName(content);
                }
            }
        }
        return null;
    }


    /**
     * Flattens every value of every map into one list, in each HashMap's unspecified iteration
     * order; for example, two maps of eight entries give sixteen strings.
     */
    private ArrayList<String> fileListName(ArrayList<HashMap<String, String>> content) {
        ArrayList<String> retfile = new ArrayList<>();
        int len = content.size();
        HashMap<String, String> map;
        for (int i = 0; i < len; i++) {
            map = new HashMap<>();
            map = content.get(i);
            for (String key : map.keySet()) {
                retfile.add(map.get(key));
            }
        }
        return retfile;
    }

    /**
     * Copies each known key into its view. Tile type and update values match regardless of case,
     * and an unrecognised value leaves that spinner on its current selection.
     */
    private void displayMapContent(HashMap<String, String> map) {
        for (String key : map.keySet()) {
            if (key.equals(strName)) {
                edCMSName.setText(map.get(key));
            } else if (key.equals(strMinZoom)) {
                edCMSMinZoom.setText(map.get(key));
            } else if (key.equals(strMaxZoom)) {
                edCMSMaxZoom.setText(map.get(key));
            } else if (key.equals(strTileType)) {
                if (map.get(key).toLowerCase().equals("png")) {
                    spinTileType.setSelection(0);
                } else if (map.get(key).toLowerCase().equals("jpg")) {
                    spinTileType.setSelection(1);
                } else if (map.get(key).toLowerCase().equals("gif")) {
                    spinTileType.setSelection(2);
                }
            } else if (key.equals(strTileUpdate)) {
                if (map.get(key).toLowerCase().equals("none")) {
                    spinTileUpdate.setSelection(0);
                } else if (map.get(key).toLowerCase().equals("ifnonematch")) {
                    spinTileUpdate.setSelection(1);
                }
            } else if (key.equals(strUrl)) {
                edCMSURL.setText(map.get(key));
            } else if (key.equals(strBackground)) {
                edCMSBGColor.setText(map.get(strBackground));
            } else if (key.equals("batchdownload")) {
                // Yes selects index 0, No selects index 1, and any other text, such as No Cache,
                // selects index 2.
                if (map.get(key).toLowerCase().equals("yes")) {
                    spinBatchDownload.setSelection(0);
                } else if (map.get(key).toLowerCase().equals("no")) {
                    spinBatchDownload.setSelection(1);
                } else {
                    spinBatchDownload.setSelection(2);
                }
            }
        }
    }


    /**
     * Returns null on success, "error" when validation fails, or the IOException message. When
     * originalServerName is given and differs from the new name (ignoring case), that file is
     * deleted after the new one is written, so renaming leaves no stale file.
     */
    public String saveCustomMapSource(String originalServerName) {
        // checkField shows its own toast for zoom and URL errors; a blank name fails with no
        // message.
        if (checkField()) {
            try {
                String fCustompath;
                File dirCustom = new File(custompath);

                // mkdir creates only the last directory level and its result is not checked. If
                // the folder is still missing, createNewFile in writeXMLFile throws an
                // IOException, which is returned as the message.
                if (!dirCustom.exists()) {
                    dirCustom.mkdir();
                }
                // The new file is written before the old one is deleted, so a failed write leaves
                // the original definition in place.
                writeXMLFile();
                // A name that differs only in case keeps the old file; on a case-insensitive file
                // system both paths would name the file just written.
                if (originalServerName != null
                        && !originalServerName.equalsIgnoreCase(String.valueOf(edCMSName.getText()))) {
                    fCustompath = custompath + originalServerName + ".xml";

                    File file = new File(fCustompath);
                    file.delete();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException : " + e.getMessage());
                return e.getMessage();
            }
        } else {
            return "error";
        }
        return null;
    }


    /**
     * Writes the current form values as UTF-8 XML to custompath + name + .xml, replacing any file
     * of that name. For the spinners it stores the displayed item text, such as PNG or
     * IfNoneMatch, which displayMapContent matches back regardless of case.
     */
    private void writeXMLFile() throws IOException {
        String gmsName, gmsMinZoom, gmsMaxZoom, gmsTileType, gmsTileUpdate, gmsURL, gmsBackgroundColor, gmsBatchDownload;

        gmsName = String.valueOf(edCMSName.getText());
        gmsMinZoom = String.valueOf(edCMSMinZoom.getText());
        gmsMaxZoom = String.valueOf(edCMSMaxZoom.getText());
        gmsTileType = String.valueOf(spinTileType.getSelectedItem());
        gmsTileUpdate = String.valueOf(spinTileUpdate.getSelectedItem());
        gmsURL = String.valueOf(edCMSURL.getText());
        gmsBackgroundColor = String.valueOf(edCMSBGColor.getText());
        gmsBatchDownload = String.valueOf(spinBatchDownload.getSelectedItem());

        // The entered name becomes the file name exactly as typed, untrimmed.
        String fCustompath = custompath + gmsName + ".xml";

        File newxmlfile = new File(fCustompath);
        newxmlfile.createNewFile();

        FileOutputStream fileos = new FileOutputStream(newxmlfile);
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(fileos, "UTF-8");
        // Declares the document standalone, with UTF-8 encoding taken from setOutput.
        serializer.startDocument(null, Boolean.valueOf(true));

        serializer.startTag(null, "customMapSource");

        serializer.startTag(null, strName);
        serializer.text(gmsName);
        serializer.endTag(null, strName);

        serializer.startTag(null, strMinZoom);
        serializer.text(gmsMinZoom);
        serializer.endTag(null, strMinZoom);

        serializer.startTag(null, strMaxZoom);
        serializer.text(gmsMaxZoom);
        serializer.endTag(null, strMaxZoom);

        serializer.startTag(null, strTileType);
        serializer.text(gmsTileType);
        serializer.endTag(null, strTileType);

        serializer.startTag(null, strTileUpdate);
        serializer.text(gmsTileUpdate);
        serializer.endTag(null, strTileUpdate);

        serializer.startTag(null, strUrl);
        serializer.text(gmsURL);
        serializer.endTag(null, strUrl);

        // The element names written here must match the ones xmlParser looks for.
        serializer.startTag(null, "backgroundColor");
        serializer.text(gmsBackgroundColor);
        serializer.endTag(null, "backgroundColor");

        serializer.startTag(null, "batchdownload");
        serializer.text(gmsBatchDownload);
        serializer.endTag(null, "batchdownload");

        serializer.endTag(null, "customMapSource");
        serializer.endDocument();
        // Flushes the serializer's buffered output before the stream is closed.
        serializer.flush();
        fileos.close();
    }

    /**
     * Checks run in order and stop at the first failure: a non-blank name, then a whole-number min
     * zoom and max zoom after trimming, then a URL. For example, 0 and 16 pass but 3.5 fails. Min
     * is never compared with max.
     */
    public boolean checkField() {
        if (String.valueOf(edCMSName.getText()).trim().length() == 0) return false;
        if (!isNumeric(String.valueOf(edCMSMinZoom.getText()).trim())) {
            Toast toast = Toast.makeText(mActivity, R.string.invalid_minzoom_value_it_must_be_whole_number, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        if (!isNumeric(String.valueOf(edCMSMaxZoom.getText()).trim())) {
            Toast toast = Toast.makeText(mActivity, R.string.invalid_minzoom_value_it_must_be_whole_number, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        if (!isURL(String.valueOf(edCMSURL.getText()))) {
            Toast toast = Toast.makeText(mActivity, R.string.invalid_url_entry, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * Accepts anything Integer.parseInt accepts, including a sign such as -2, and rejects values
     * outside the int range.
     */
    private boolean isNumeric(String zoom) {
        try {
            Integer.parseInt(zoom);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The decision rests entirely on URLUtil.isValidUrl for the untrimmed text.
     */
    private boolean isURL(String msURL) {
        if (URLUtil.isValidUrl(msURL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a TTemplateServer from the saved definition for servername, which may carry the c_
     * prefix or not. For example, c_Topo and Topo both read custom/Topo.xml and give the short
     * name c_Topo. Returns null when the file is missing or unparsable, or holds anything other
     * than exactly one definition. A zoom value that is not a whole number throws
     * NumberFormatException to the caller.
     */
    public static MapServer loadMapServer(final String servername) {
        // Sets the shared path if no form has set it yet, so loading works without a form.
        if (null == custompath) {
            custompath = BCNSettings.FileBase.get() + "/custom/";
        }

        StringBuilder strmapname = new StringBuilder(servername);
        if (servername.startsWith("c_"))
            strmapname = new StringBuilder(servername.substring(2));

        File fCustom = new File(custompath + strmapname + ".xml");

        ArrayList<HashMap<String, String>> content = new ArrayList<>();
        content = xmlParser(fCustom);
        if (null == content)
            return null;

        MapServer md = new TTemplateServer();

        if (content.size() == 1) {
            HashMap<String, String> map = content.get(0);
            for (String key : map.keySet()) {
                if (key.equals(strName)) {
                    md.setDisplayName(map.get(key));
                    // The short name comes from the file name rather than the name element's text,
                    // so it leads back to the file that was read.
                    md.setShortName("c_" + strmapname);
                } else if (key.equals(strMinZoom)) {
                    md.setMinZoom(Integer.parseInt(map.get(key)));
                } else if (key.equals(strMaxZoom)) {
                    md.setMaxZoom(Integer.parseInt(map.get(key)));
                } else if (key.equals(strTileType)) {
                    // Every tile type gets the same GMT resolver, so the stored PNG/JPG/GIF value
                    // does not affect the result here; tileUpdate is skipped as well.
                    md.setTileResolverType("GMT");
                } else if (key.equals(strTileUpdate)) {

                } else if (key.equals(strUrl)) {
                    String strurl = map.get(key).replace("$", "");
                    md.setBaseUrl(strurl);
                } else if (key.equals("batchdownload")) {
                    String truename = map.get(key);
                    // The spinner text No Cache is passed on as NoCache, while Yes and No pass
                    // through unchanged.
                    if (truename.equals("No Cache"))
                        truename = "NoCache";
                    md.setBatchDownload(truename);
                }
            }
            return md;
        } else {
            return null;
        }

    }

    /**
     * The source the form starts from (its default name, zoom range and URL), named
     * "custom:" + its name; the map opens on it until another source is chosen.
     */
    public static MapServer defaultMapServer() {
        MapServer md = new TTemplateServer();
        // Unlike loadMapServer, this sets an urn, uses the bare default name as the short name
        // without the c_ prefix, and fixes batch download at Yes.
        md.urn = "custom:" + defName;
        md.setDisplayName(defName);
        md.setShortName(defName);
        md.setMinZoom(Integer.parseInt(defMinZoom));
        md.setMaxZoom(Integer.parseInt(defMaxZoom));
        md.setBaseUrl(defUrl.replace("$", ""));
        md.setBatchDownload("Yes");
        return md;
    }
}
