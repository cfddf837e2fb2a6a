/*
 * Describes a map as a stack of tile layers and chooses the zoom level each layer should be read
 * at. createFromUrn reads the prefix of a map URN and builds one layer per server, each with a
 * MapServerTileRetriever that uses the cache named by the "cmapstorage" preference. Each layer is
 * one index that matches across the retriever, server and transparency lists, and those three are
 * always appended together. getSrcLevel caps a wanted zoom to what a layer can serve, and
 * isPaidFor decides from privileges whether a map source may be used.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.settings.Privileges;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.tile.TileRetriever;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**<pre>
     *
     *Provides tile layers and the source level for the needed zoom level
     * </pre>*/
public class TileSource {
    public static final int SUCCESSFUL_REQUEST = 0;
    public static final int NOT_AVAILABLE = 1;
    /**
     * Parallel lists: index i in retrievers, servers and transparencies describes the same layer.
     */
    ArrayList<TileRetriever> retrievers = new ArrayList<TileRetriever>();
    ArrayList<MapServer> servers = new ArrayList<>();
    /**
     * Alpha for each layer, where 1.0 is fully opaque and 0.5 is half transparent.
     */
    ArrayList<Float> transparencies = new ArrayList<>();
    TileResolver tileResolver;

    AtomicBoolean offline = new AtomicBoolean(false);

    public TileResolver getTileResolver() {
        return tileResolver;
    }

    public void setTileResolver(TileResolver resolver) {
        this.tileResolver = resolver;
    }

    /**
     * layer must be a valid index, or the list throws IndexOutOfBoundsException.
     */
    public boolean hasTile(TileID id, int layer) {
        return retrievers.get(layer).hasTile(id);
    }

    public int numberOfLayers() {
        return retrievers.size();
    }

    public float getAlpha(int index) {
        return transparencies.get(index);
    }

    /**
     * Sets the offline flag.
     *
     * @param new_offline is offline mode.
     */
    public void setOffline(boolean new_offline) {
        offline.set(new_offline);
    }

    interface TileListener {
        void onWantedTileReceived();
    }



    /**
     * Shifts the wanted level down by ExtraScaling, raises it to the server's minimum and caps it
     * at a limit. The limit is fallbackCompensation when positive, otherwise the server's max
     * zoom. Example: wanted 16, ExtraScaling 1 gives 15, and with max zoom 14 and no compensation
     * the result is 14.
     */
    public int getSrcLevel(int idx, int wantedLevel, int fallbackCompensation) {
         MapServer server =servers.get(idx);
         int level = wantedLevel - BCNSettings.ExtraScaling.get();
         int maxLevel=server.getMaxZoom();
         // Both branches below overwrite this.
         int requestedLevel = 1; //just a dummy
         server.getUrn();
        if (fallbackCompensation>0) {
            requestedLevel=fallbackCompensation;
        } else {
            //match compensation to map server
            requestedLevel=maxLevel;
        }

        // When the setting is on, this cap replaces the compensation and the max zoom for the
        // actdata layer.
        if (server.getShortName().equals("actdata") && BCNSettings.Showlevel14actdata.get() ) {
            requestedLevel=14;
        }

        // The minimum is applied before the cap, so if the minimum is above the cap, the cap wins.
        if (level<server.getMinZoom()) level=server.getMinZoom();

        if (level<=requestedLevel) {
            return level;
        } else {
            //If the requested level is out of range, then just use what is available.
            return requestedLevel;
        }
    }

    /**
     * Only createFromUrn uses this; it fills the three lists itself.
     */
    private TileSource() {
        //private constructor
    }

    /**
     * Builds one fully opaque layer that uses its server's own tile resolver.
     */
    public TileSource(TileRetriever r, MapServer server) { //simple basic single layer tile source
        retrievers.add(r);
        servers.add(server);
        transparencies.add(1.0f);
        this.tileResolver=server.getTileResolver();
    }

    /**
     * When map is non-null, its "shortname" entry replaces the argument, and a missing entry
     * returns false. Names containing "paid" go straight to the privilege check. Other names are
     * allowed unless a "subscription" entry is present.
     */
    public static boolean isPaidFor(HashMap<String, String> map, String shortname, Context context) {
        if (map!=null) {
            shortname=map.get("shortname");
        }
        if (shortname ==null) return false;

        if (shortname.contains("paid")) {
            return Privileges.canUseMapSource(shortname);
        } else if (shortname.startsWith("combo:")) {


            // For a combo with a subscription list such as "a,b", access is granted if any one
            // comma-separated entry is allowed.
            if(map!=null && map.containsKey("subscription") && map.get("subscription")!=null) {

                String[] components = map.get("subscription").split(",");

                for (String singleComponant : components) {
                    if (Privileges.canUseMapSource(singleComponant)) {
                        return true;
                    }
                }
                return false;
            }

            // Takes the text after the first colon, so "combo:hiking" gives "hiking".
            String comboName=shortname.substring(shortname.indexOf(":") + 1, shortname.length());
            MapServerResourceFactory ResourceFactory = MapServerResourceFactory.getInstance(context);
            ArrayList<String[]> combos = ResourceFactory.getComboWithTransparency(comboName);

            // The first layer whose name contains "paid" decides alone; a combo without such a
            // layer falls through to the checks below.
            for (String[] single: combos) {
                String name=single[0];
                if (name.contains("paid")){
                    return Privileges.canUseMapSource(name);
                }
            }
        }

        // Reached by names that are neither paid nor combos, and by combos whose layers include no
        // paid server.
        if(map!=null && map.containsKey("subscription") && map.get("subscription")!=null) {

            String[] components = map.get("subscription").split(",");

            for (String singleComponant : components) {
                if (Privileges.canUseMapSource(singleComponant)) {
                    return true;
                }
            }
            return false;
        }
        // No paid name and no subscription list means the source is free.
        return true;
    }

    /**
     * Picks the layer setup from the URN prefix and returns null for an unknown prefix or a
     * missing combo. server: and custom: sources take the tile resolver of their server.
     */
    public static TileSource createFromUrn(String urn, Context context) {
        // Leaves a breadcrumb in the crash report, so a failure here shows which URN was being
        // built.
        FirebaseCrashlytics.getInstance().log("mapurncreating:"+urn);

        MapServerResourceFactory ResourceFactory = MapServerResourceFactory.getInstance(context);
        // Every retriever below takes its cache name from "cmapstorage", which falls back to
        // "maintilecache".
        SharedPreferences prefs = context.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);

        if (urn.startsWith("server:") || urn.startsWith("custom:")) {
            MapServer server = ResourceFactory.getServer(urn);
            MapServerTileRetriever retreiver = new MapServerTileRetriever(server, prefs.getString("cmapstorage", "maintilecache"));
            TileSource tSource = new TileSource();
            tSource.retrievers.add(retreiver);
            tSource.servers.add(server);
            tSource.transparencies.add(1.0f);
            tSource.tileResolver = server.getTileResolver();
            return tSource;
        }

        // Without braces, this if governs only the inner if. Without the privilege, the URN falls
        // through and, because it starts with "paid:", becomes a single layer at the last branch.
        if (urn.equals("paid:accuterra"))
            if(Privileges.canUseMapSource(urn)) {
                MapServer base = ResourceFactory.getServer("paid:accuterra:actland");
                TileRetriever baseTiles = new MapServerTileRetriever(base, prefs.getString("cmapstorage", "maintilecache"));
                MapServer overlay = ResourceFactory.getServer("paid:accuterra:actterrain");
                TileRetriever overlayTiles = new MapServerTileRetriever(overlay, prefs.getString("cmapstorage", "maintilecache"));
                MapServer data = ResourceFactory.getServer("paid:accuterra:actdata");
                TileRetriever dataTiles = new MapServerTileRetriever(data, prefs.getString("cmapstorage", "maintilecache"));
                TileSource msTileSrc = new TileSource();
                msTileSrc.retrievers.add(baseTiles);
                msTileSrc.servers.add(base);
                msTileSrc.transparencies.add(1.0f);
                msTileSrc.retrievers.add(overlayTiles);
                msTileSrc.servers.add(overlay);
                // The terrain layer is half transparent; the land and data layers stay opaque.
                msTileSrc.transparencies.add(0.5f);
                msTileSrc.retrievers.add(dataTiles);
                msTileSrc.servers.add(data);
                msTileSrc.transparencies.add(1.0f);
                msTileSrc.tileResolver= new GMTileResolver();

                return msTileSrc;

            }

        if (urn.startsWith("combo:")) {

            String comboName=urn.substring(urn.indexOf(":") + 1, urn.length());
            ArrayList<String[]> combos = ResourceFactory.getComboWithTransparency(comboName);

            // An unknown combo name gives no source at all.
            if (combos==null) return null;

                TileSource tSource = new TileSource();

                // Each combo entry holds a server name at index 0 and an alpha at index 1; a
                // non-numeric alpha makes parseFloat throw NumberFormatException.
                Float alpha = 1.0f;
                for (String[] single: combos) {
                    String shortname = single[0];
                    MapServer server = ResourceFactory.getServer(shortname);
                    // Unknown servers add nothing to any of the three lists, so the lists stay
                    // aligned, but a combo whose servers are all unknown yields zero layers.
                    if (server!=null) { //skip unknown servers
                        MapServerTileRetriever retreiver = new MapServerTileRetriever(server, prefs.getString("cmapstorage", "maintilecache"));
                        alpha = Float.parseFloat(single[1]);
                        tSource.retrievers.add(retreiver);
                        tSource.servers.add(server);
                        tSource.transparencies.add(alpha);
                    }
                }
            // Combo and paid sources use GMTileResolver instead of the resolver of any one server.
            tSource.tileResolver= new GMTileResolver();

            return tSource;
        }

        if (urn.startsWith("paid:")) {
            MapServer server = ResourceFactory.getServer(urn);
            MapServerTileRetriever retreiver = new MapServerTileRetriever(server, prefs.getString("cmapstorage", "maintilecache"));
            TileSource tSource = new TileSource();
            tSource.retrievers.add(retreiver);
            tSource.servers.add(server);
            tSource.transparencies.add(1.0f);
            tSource.tileResolver= new GMTileResolver();

            return tSource;
        }

        // Any other prefix gives null.
        return null;
    }

    public String getMessage() {
        String msg="Multilayer:";
        for (MapServer s : servers) {
            msg=msg.concat("\n"+s.getCopyrightExplanation());
        }
        return msg;
    }

    public boolean canDoMassDownloads() {
        for (int i=0;i<servers.size();i++) {
            // Every layer must report exactly "Yes"; with no servers the loop is skipped and the
            // result is true.
            if (!servers.get(i).getBatchDownload().equals("Yes")) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the smallest minimum zoom over all layers, or 1 when there are none.
     */
    public int getMinLevel() {
        if (servers == null) return 1;
        if (servers.isEmpty()) return 1;

        int min = servers.get(0).getMinZoom();
        for (int i = 1; i < servers.size(); i++) {
            min = Math.min(min, servers.get(i).getMinZoom());
        }

        return min;
    }

    /**
     * Returns the largest max zoom over all layers; with no servers, get(0) throws.
     */
    public int getMaxLevel() {
        int max = servers.get(0).getMaxZoom();
        for (int i = 1; i < servers.size(); i++) {
            max = Math.max(max, servers.get(i).getMaxZoom());
        }

        return max;
    }

    /**
     * Returns the live list, so changes made by the caller alter this source and can break its
     * alignment with the retrievers and transparencies.
     */
    public List<MapServer> getServers() {
        return this.servers;
    }



}
