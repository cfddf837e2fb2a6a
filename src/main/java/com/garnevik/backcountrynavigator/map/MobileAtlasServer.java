package com.garnevik.backcountrynavigator.map;

import android.net.Uri;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.TileID;

import java.io.File;

/**
 * A mobile atlas layer: a folder of tile files level/x/y + suffix (e.g. "12/656/1430.png.tile"),
 * identified by a "mobileatlas" URI whose scheme-specific part is the folder path. The folder name
 * is the layer's short name.
 */
public class MobileAtlasServer extends MapServer {
    public static final String MOBILEATLASSCHEME = "mobileatlas";

    String path;
    String suffix;
    Position center;

    private MobileAtlasServer(File dir, String suffix) {
        path = dir.getPath();
        this.suffix = suffix;
        shortName = dir.getName();
        displayName = shortName;
    }

    public static MobileAtlasServer createFromUri(Uri uri) {
        return create(uri.getSchemeSpecificPart());
    }

    /**
     * Returns null unless the folder holds numbered level folders with at least one tile file.
     * The zoom range comes from the level folders, and the center from the tiles of the lowest
     * level.
     */
    public static MobileAtlasServer create(String path) {
        File dir = new File(path);
        File[] levels = dir.listFiles();
        if (levels == null)
            return null;
        int minLevel = Integer.MAX_VALUE, maxLevel = -1;
        for (File level : levels) {
            if (level.isDirectory() && level.getName().matches("\\d+")) {
                minLevel = Math.min(minLevel, Integer.parseInt(level.getName()));
                maxLevel = Math.max(maxLevel, Integer.parseInt(level.getName()));
            }
        }
        if (maxLevel < 0)
            return null;
        // The tile range of the lowest level
        int minx = Integer.MAX_VALUE, maxx = -1, miny = Integer.MAX_VALUE, maxy = -1;
        String suffix = null;
        File[] columns = new File(dir, String.valueOf(minLevel)).listFiles();
        for (File column : columns) {
            File[] rows = column.listFiles();
            if (!column.getName().matches("\\d+") || rows == null)
                continue;
            for (File row : rows) {
                String name = row.getName();
                int dot = name.indexOf('.');
                if (dot < 1 || !name.substring(0, dot).matches("\\d+"))
                    continue;
                suffix = name.substring(dot);
                int x = Integer.parseInt(column.getName());
                int y = Integer.parseInt(name.substring(0, dot));
                minx = Math.min(minx, x);
                maxx = Math.max(maxx, x);
                miny = Math.min(miny, y);
                maxy = Math.max(maxy, y);
            }
        }
        if (suffix == null)
            return null;
        MobileAtlasServer server = new MobileAtlasServer(dir, suffix);
        server.minZoom = minLevel;
        server.maxZoom = maxLevel;
        CoordinateBoundingBox first = server.tileResolver.boundingBox(new TileID(minLevel, minx, miny));
        CoordinateBoundingBox last = server.tileResolver.boundingBox(new TileID(minLevel, maxx, maxy));
        server.center = new Position((first.minlon + last.maxlon) / 2, (first.maxlat + last.minlat) / 2);
        return server;
    }

    @Override
    public Uri getUri() {
        return Uri.fromParts(MOBILEATLASSCHEME, path, null);
    }

    public Position getCenter() {
        return center;
    }

    /**
     * The folder holding the layer folder.
     */
    public String getParentPath() {
        return new File(path).getParent();
    }

    /**
     * The ending of the tile file names after the row number, e.g. ".png.tile".
     */
    public String getSuffix() {
        return suffix;
    }
}
