package com.garnevik.backcountrynavigator.map;

import android.content.Context;

import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.Combo;
import com.garnevik.firebase.data.ComboInfo;
import com.garnevik.firebase.data.MapSource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds map servers from their urns: "server:<key>" (or a bare key) from the catalogue's map
 * sources, "paid:<a>:<b>" from its paid maps (key "a_b"), "custom:<name>" from a custom source
 * file. Combos list their layers with transparency.
 */
public class MapServerResourceFactory {
    private static MapServerResourceFactory INSTANCE = null;
    private final RealTimDatabaseByChild mCatalogue;

    private MapServerResourceFactory() {
        mCatalogue = RealTimDatabaseByChild.getInstance();
    }

    public static synchronized MapServerResourceFactory getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new MapServerResourceFactory();
        return INSTANCE;
    }

    /**
     * Reads the catalogue again; its entries arrive through the database callbacks.
     */
    public void reload() {
        mCatalogue.init();
    }

    public ArrayList<MapServer> getServerList() {
        ArrayList<MapServer> list = new ArrayList<>();
        for (String key : mCatalogue.getHashMapSources().keySet()) {
            MapServer server = getServer("server:" + key);
            if (server != null)
                list.add(server);
        }
        return list;
    }

    /**
     * Null when the urn names no known source (or the catalogue has not arrived yet).
     */
    public MapServer getServer(String urn) {
        if (urn.startsWith("custom:")) {
            String name = urn.substring("custom:".length());
            MapServer server = CustomMapSource.loadMapServer(name);
            if (server == null) {
                server = CustomMapSource.defaultMapServer();
                return urn.equals(server.getUrn()) ? server : null;
            }
            server.urn = urn;
            return server;
        }
        if (urn.startsWith("paid:")) {
            return fromCatalogue(urn, mCatalogue.getPaidMapDetail(urn.substring(5).replace(":", "_")), null);
        }
        String key = urn.startsWith("server:") ? urn.substring("server:".length()) : urn;
        MapSource source = mCatalogue.getMapSource(key);
        if (source == null)
            return null;
        return fromCatalogue("server:" + key, source.getHashMapSource(), mCatalogue.getAltURL(key));
    }

    /**
     * Catalogue keys: name, shortname, url (with {z}/{x}/{y}, or {BBOX} for a bounding box
     * server), minzoom, maxzoom, resolver, batchdownload, encoded, desc, copyrighturl; alternate
     * urls each have url and maxzoom.
     */
    private MapServer fromCatalogue(String urn, HashMap<String, String> map, ArrayList<HashMap<String, String>> altUrls) {
        if (map == null || map.get("url") == null)
            return null;
        MapServer server = map.get("url").contains("{BBOX}") ? new LLBoxTemplateServer() : new TTemplateServer();
        server.urn = urn;
        server.setBaseUrl(map.get("url"));
        server.setDisplayName(map.get("name"));
        server.setShortName(map.containsKey("shortname") ? map.get("shortname") : urn.substring(urn.indexOf(':') + 1));
        if (map.containsKey("minzoom"))
            server.setMinZoom(Integer.parseInt(map.get("minzoom")));
        if (map.containsKey("maxzoom"))
            server.setMaxZoom(Integer.parseInt(map.get("maxzoom")));
        if (map.containsKey("resolver"))
            server.setTileResolverType(map.get("resolver"));
        if (map.containsKey("batchdownload"))
            server.setBatchDownload(map.get("batchdownload"));
        server.encoded = Boolean.parseBoolean(map.get("encoded"));
        if (map.containsKey("desc"))
            server.copyrightExplanation = map.get("desc");
        server.copyrightUrl = map.get("copyrighturl");
        if (altUrls != null) {
            for (HashMap<String, String> alt : altUrls) {
                server.alternateUrls.add(alt.get("url"));
                server.maxZoomAlternates.add(Integer.parseInt(alt.get("maxzoom")));
            }
        }
        return server;
    }

    /**
     * Each row is {layer urn, alpha}. Null for an unknown combo.
     */
    public ArrayList<String[]> getComboWithTransparency(String comboName) {
        ComboInfo info = mCatalogue.getCombo(comboName);
        if (info == null || info.getCombo() == null)
            return null;
        ArrayList<String[]> rows = new ArrayList<>();
        for (Combo layer : info.getCombo())
            rows.add(new String[]{layer.getLayer(), String.valueOf(layer.getAlpha())});
        return rows;
    }

    /**
     * The layer urns of a combo, each "<prefix>:<shortName>"; empty for an unknown combo.
     */
    public String[] getComboLayer(String comboName) {
        ArrayList<String[]> rows = getComboWithTransparency(comboName);
        if (rows == null)
            return new String[0];
        String[] layers = new String[rows.size()];
        for (int i = 0; i < layers.length; i++)
            layers[i] = rows.get(i)[0];
        return layers;
    }
}
