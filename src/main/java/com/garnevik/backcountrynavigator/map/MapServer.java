package com.garnevik.backcountrynavigator.map;

import android.net.Uri;

import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.tile.TileResolverGeo;

import java.util.ArrayList;
import java.util.List;

/**
 * A map source: its names, zoom range, tile grid and, for online sources, the URL of each tile.
 * The short name also names the folder its tiles are cached under.
 */
public class MapServer {
    String displayName;
    String shortName;
    /**
     * How the source is named to MapServerResourceFactory.getServer, e.g. "server:topo".
     */
    String urn;
    int minZoom = 0;
    int maxZoom = 18;
    String tileResolverType = "GMT";
    TileResolver tileResolver = new GMTileResolver();
    String baseUrl;
    /**
     * Parallel lists: alternateUrls.get(i) serves levels up to maxZoomAlternates.get(i).
     */
    List<String> alternateUrls = new ArrayList<>();
    List<Integer> maxZoomAlternates = new ArrayList<>();
    /**
     * "Yes" allows mass downloads, "NoCache" keeps fetched tiles only in the temp folder.
     */
    String batchDownload = "No";
    boolean encoded = false;
    String copyrightExplanation = "";
    String copyrightUrl = null;

    /**
     * Sources read from local files have no tile URL.
     */
    public String getURLforTileID(TileID tid) {
        return null;
    }

    public Uri getUri() {
        return urn == null ? null : Uri.parse(urn);
    }

    public String getUrn() {
        return urn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public TileResolver getTileResolver() {
        return tileResolver;
    }

    public String getTileResolverType() {
        return tileResolverType;
    }

    /**
     * "GMT" is the spherical Mercator grid of web maps; any other type is the geographic grid of
     * TileResolverGeo.
     */
    public void setTileResolverType(String type) {
        tileResolverType = type;
        tileResolver = "GMT".equals(type) ? new GMTileResolver() : new TileResolverGeo();
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBatchDownload() {
        return batchDownload;
    }

    public void setBatchDownload(String batchDownload) {
        this.batchDownload = batchDownload;
    }

    public boolean isEncoded() {
        return encoded;
    }

    public String getCopyrightExplanation() {
        return copyrightExplanation;
    }

    public String getCopyrightUrl() {
        return copyrightUrl;
    }
}
