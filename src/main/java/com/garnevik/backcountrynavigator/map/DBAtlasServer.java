/*
 * Wraps a tile database file as a map server. create opens the file through TileDataBase and
 * copies the file's zoom range, plus a center position taken at the highest zoom. getUri and
 * createFromUri carry the file path through a dbatlas URI and back. The file name serves as the
 * layer, display and short name, and tiles are addressed with a GMTileResolver.
 */
package com.garnevik.backcountrynavigator.map;

import android.net.Uri;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tiledb.TileDataBase;

import java.io.File;

public class DBAtlasServer extends TTemplateServer {
    public static final String DBMOBILEATLASSCHEME = "dbatlas";
    /**
     * Name of the database file, also used as display name
     */
    String layer;

    String root;

    private String dbpath;

    Position center = null;

    public Position getCenter() {
        return center;
    }

    @Override
    public Uri getUri() {
        Uri dburi = Uri.fromParts(DBMOBILEATLASSCHEME, dbpath, null);
        return dburi;
    }

    /**
     * Takes the path from the URI's scheme-specific part, the reverse of getUri.
     */
    public static DBAtlasServer createFromUri(Uri uri) {
        String ssp = uri.getSchemeSpecificPart();
        return create(ssp);
    }

    /**
     * Returns null when the file does not exist, when TileDataBase gives no instance, or when
     * reading it throws; a thrown exception is logged first.
     */
    public static DBAtlasServer create(String fn) {
        if (!new File(fn).exists())
            return null;
        try {
            DBAtlasServer dbas = new DBAtlasServer(fn);
            TileDataBase tdb = TileDataBase.getInstance(fn);
            if (tdb == null) return null;
            // The array holds the minimum zoom at index 0 and the maximum at index 1.
            int z[] = tdb.getMinMaxZoom();
            dbas.minZoom = z[0];
            dbas.maxZoom = z[1];
            dbas.center = tdb.getCenter(dbas.maxZoom);
            return dbas;
        } catch (Exception ex) {
            Log.e("DBAtlasServer", "testing database", ex);
        }
        return null;
    }

    private DBAtlasServer(String path) {
        dbpath = path;
        layer = new File(dbpath).getName();
        displayName = layer;
        shortName = layer;
        tileResolver = new GMTileResolver();

    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String r) {
        root = r;
    }

    public String getDBPath() {
        return dbpath;
    }
}
