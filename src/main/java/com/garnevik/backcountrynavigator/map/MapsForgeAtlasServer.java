package com.garnevik.backcountrynavigator.map;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;

import java.io.File;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.reader.MapFile;

/**
 * A mapsforge vector map file, rendered into tiles on the device. Identified by a "mapsforge" URI
 * whose scheme-specific part is the file path; the file name is the short name.
 */
public class MapsForgeAtlasServer extends MapServer {
    public static final String MAPSFORGESCHEME = "mapsforge";

    String filePath;
    Position center;

    private MapsForgeAtlasServer(String path) {
        filePath = path;
        shortName = new File(path).getName();
        displayName = shortName;
    }

    public static MapsForgeAtlasServer createFromUri(Uri uri, Context context) {
        return create(uri.getSchemeSpecificPart(), context);
    }

    /**
     * Returns null when the file is missing or is not a readable map file. The zoom range and the
     * center (the file's start position, else the middle of its area) come from its header.
     */
    public static MapsForgeAtlasServer create(String path, Context context) {
        if (!new File(path).isFile())
            return null;
        try {
            MapFile mapFile = new MapFile(new File(path));
            try {
                MapsForgeAtlasServer server = new MapsForgeAtlasServer(path);
                server.minZoom = mapFile.getMapFileInfo().zoomLevelMin;
                server.maxZoom = mapFile.getMapFileInfo().zoomLevelMax;
                LatLong start = mapFile.startPosition();
                server.center = new Position(start.longitude, start.latitude);
                return server;
            } finally {
                mapFile.close();
            }
        } catch (Exception ex) {
            Log.e("MapsForgeAtlasServer", "opening map file " + path, ex);
        }
        return null;
    }

    @Override
    public Uri getUri() {
        return Uri.fromParts(MAPSFORGESCHEME, filePath, null);
    }

    public Position getCenter() {
        return center;
    }

    public String getFilePath() {
        return filePath;
    }
}
