package com.garnevik.backcountrynavigator.utils;

import android.content.Context;

import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.Combo;
import com.garnevik.firebase.data.ComboInfo;
import com.garnevik.firebase.data.MapSource;

import java.util.HashMap;
import java.util.List;

public class MapSourceDescriptionHelper {
    private static final String LOG_TAG = MapSourceDescriptionHelper.class.getSimpleName();
    private static MapSourceDescriptionHelper INSTANCE = null;

    private MapServerResourceFactory mFactory;
    private Context mContext;
    private RealTimDatabaseByChild mRealTimeDbase;

    private MapSourceDescriptionHelper(Context context){
        // Keeps the application context, so the shared instance does not hold a reference to an
        // Activity.
        mContext = context.getApplicationContext();
        mFactory = MapServerResourceFactory.getInstance(context);
        mRealTimeDbase  = RealTimDatabaseByChild.getInstance();
    }

    public static MapSourceDescriptionHelper getInstance(Context context){
        // Only the first caller's context is used.
        if(INSTANCE == null)
            INSTANCE = new MapSourceDescriptionHelper(context);

        return INSTANCE;
    }

    public String getMapSourceDescriptionForDetail(String mapSourceId){
        MapServerResourceFactory factory = MapServerResourceFactory.getInstance(mContext);

        StringBuilder mapSourceAttribution = new StringBuilder();
        mapSourceAttribution.append("Multilayer:");
        mapSourceAttribution.append("<br/>");

        ComboInfo comboInfo = mRealTimeDbase.getCombo(mapSourceId);

        if(comboInfo != null) {
            List<Combo> layers = comboInfo.getCombo();
            for (Combo layer : layers) {
                String mapSourceName = layer.getLayer();

                if (!mapSourceName.startsWith("paid")) {
                    MapSource mapSource = mRealTimeDbase.getMapSource(mapSourceName );
                    // A free layer with no database record is left out entirely.
                    if (mapSource == null)
                        continue;

                    HashMap<String, String> mapInfos = mapSource.getHashMapSource();
                    mapSourceAttribution.append("<b>");
                    mapSourceAttribution.append(mapInfos.get("name"));
                    mapSourceAttribution.append("</b>");
                    mapSourceAttribution.append("<br/>");
                    mapSourceAttribution.append(mapInfos.get("desc"));
                    mapSourceAttribution.append("<br/>");
                    mapSourceAttribution.append(mapInfos.get("copyrighturl"));
                    mapSourceAttribution.append("<br/>");
                    mapSourceAttribution.append("<br/>");
                } else {
                    //for paid layer
                    String copyright = "";
                    String displayName = null;
                    MapServer mapServer = factory.getServer(mapSourceName);
                    if (mapServer != null) {
                        displayName = mapServer.getDisplayName();
                        if (mapServer.getCopyrightUrl() == null)
                            copyright = mapServer.getCopyrightExplanation() + "<br/>";
                        else
                            copyright = mapServer.getCopyrightExplanation() + "<br/>" + mapServer.getCopyrightUrl() + "<br/>";
                    } else {
                        // Without a server entry, only the tile source's message is shown, with no
                        // bold name line.
                        TileSource tileSource = TileSource.createFromUrn(mapSourceName, mContext);
                        if (tileSource != null)
                            copyright = tileSource.getMessage();

                    }

                    // A name line appears only when a server was found.
                    if (displayName != null) {
                        mapSourceAttribution.append("<b>");
                        mapSourceAttribution.append(displayName);
                        mapSourceAttribution.append("</b>");
                        mapSourceAttribution.append("<br/>");
                    }
                    mapSourceAttribution.append(copyright);
                    mapSourceAttribution.append("<br/>");
                }
            }
        }
        return mapSourceAttribution.toString();
    }

    /**
     * Unlike the detail version, this collects all layer names first and all attribution lines
     * second, then joins the two lists with an extra break. For layers A and B it gives
     * "Multilayer:<br/>A<br/>B<br/><br/>descA<br/>urlA<br/>…".
     */
    public String getMapSourceDescription(String mapSourceId ){
        MapServerResourceFactory factory = MapServerResourceFactory.getInstance(mContext);

        StringBuilder mapSourceName = new StringBuilder();
        StringBuilder mapSourceAttribution = new StringBuilder();
        mapSourceName.append("Multilayer:");
        mapSourceName.append("<br/>");

        ComboInfo comboInfo = mRealTimeDbase.getCombo(mapSourceId);

        if(comboInfo != null) {

            List<Combo> layers = comboInfo.getCombo();
            for (Combo layer : layers) {
                String mapName = layer.getLayer();

                if (!mapName.startsWith("paid")) {
                    MapSource mapSource = mRealTimeDbase.getMapSource(mapName );
                    if (mapSource == null)
                        continue;

                    HashMap<String, String> mapInfos = mapSource.getHashMapSource();
                    mapSourceName.append(mapInfos.get("name"));
                    mapSourceName.append("<br/>");
                    mapSourceAttribution.append(mapInfos.get("desc"));
                    mapSourceAttribution.append("<br/>");
                    mapSourceAttribution.append(mapInfos.get("copyrighturl"));
                    mapSourceAttribution.append("<br/>");
                } else {
                    //for paid layer
                    String copyright = "";
                    String displayName = null;
                    MapServer mapServer = factory.getServer(mapName);
                    if (mapServer != null) {
                        displayName = mapServer.getDisplayName();

                        if (mapServer.getCopyrightUrl() == null)
                            copyright = mapServer.getCopyrightExplanation() + "<br/>";
                        else
                            copyright = mapServer.getCopyrightExplanation() + "<br/>" + mapServer.getCopyrightUrl();
                    } else {
                        TileSource tileSource = TileSource.createFromUrn(mapName, mContext);
                        if (tileSource != null)
                            copyright = tileSource.getMessage();
                    }

                    if (displayName != null) {
                        mapSourceName.append(displayName);
                        mapSourceName.append("<br/>");
                    }

                    mapSourceAttribution.append(copyright);
                    mapSourceAttribution.append("<br/>");
                }
            }
        }

        return mapSourceName.toString() + "<br/>" + mapSourceAttribution.toString();
    }


    /**
     * Returns {lat, lon, zoom} as strings, taken from the first free layer whose lat and lon are
     * both present and not "0". Slots stay null when no layer supplies them, so callers must check
     * each one.
     */
    public String[] findComboCenter(String mapSourceId){
        String comboCenter[] = new String[3];
        ComboInfo comboInfo = mRealTimeDbase.getCombo(mapSourceId);
        if(comboInfo != null) {

            List<Combo> layers = comboInfo.getCombo();
            for (Combo layer : layers) {
                String mapName = layer.getLayer();

                // Paid layers never contribute a center.
                if (!mapName.startsWith("paid")) {
                    MapSource mapSource = mRealTimeDbase.getMapSource(mapName );
                    HashMap<String, String> mapInfos = mapSource != null ? mapSource.getHashMapSource() : null;

                    if(mapInfos != null) {
                        if (mapInfos.containsKey("lat") && mapInfos.containsKey("lon")) {
                            // "0" counts as an unset coordinate, and a layer where only one of the
                            // two values is non-zero is skipped.
                            if (!mapInfos.get("lat").equals("0") && !mapInfos.get("lon").equals("0")) {
                                comboCenter[0] = mapInfos.get("lat");
                                comboCenter[1] = mapInfos.get("lon");
                            }
                        }

                        // Zoom is taken from any layer that has it, even one without usable
                        // coordinates, and a later layer's zoom overwrites it. If layer A has lat
                        // "0" and zoom "12" and layer B has coordinates but no zoom, the result is
                        // B's lat and lon with zoom "12".
                        if (mapInfos.containsKey("zoom")) {
                            comboCenter[2] = mapInfos.get("zoom");
                        }

                        // Stops at the first layer that completes a non-zero center, so later
                        // layers cannot change it.
                        if(comboCenter[0] != null && comboCenter[1] != null
                                && !comboCenter[0].equals("0") && !comboCenter[1].equals("0"))
                            return comboCenter;
                    }
                }
            }
        }

        // Reached when no layer gave a center; the zoom slot may still be filled.
        return comboCenter;
    }
}
