package com.garnevik.backcountrynavigator.map;

import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.TileID;

/**
 * Spherical Mercator (EPSG:3857) conversions for 256-pixel tiles.
 */
public class GlobalMapTiles {

    /*
    * Meters per pixel at zoom level 0 for 256 pixel tiles (2 * PI * 6378137 / 256)
    */
    static final double INITIALRESOLUTION = 156543.03392804097;
    /*
    * Half the equator length in meters (PI * 6378137)
    */
    static final double ORIGINSHIFT = 20037508.342789244;
    /**
     * Same value as ORIGINSHIFT; the methods below use this name.
     */
    static final double ORIGIN_SHIFT = 20037508.342789244;
    static final int TILESIZE = 256;

    /*
    * Meters per pixel at the given zoom level
    */
    static double resolution(int z) {
        return INITIALRESOLUTION / Math.pow(2, z);
    }

    /*
    * Returns bounds of the given tile in EPSG:3857 coordinates
    */
    static public CoordinateBoundingBox tileBounds(TileID tid) {
        double minx, miny, maxx, maxy;
        minx = pixelToMeters(tid.x * TILESIZE, tid.level);
        // Rows count down from the top, so y is negated. At level 0, tile (0,0) spans ±20037508.34
        // on both axes.
        miny = -pixelToMeters((tid.y + 1) * TILESIZE, tid.level);
        maxx = pixelToMeters((tid.x + 1) * TILESIZE, tid.level);
        maxy = -pixelToMeters(tid.y * TILESIZE, tid.level);
        return new CoordinateBoundingBox(minx, miny, maxx, maxy);
    }

    /*
    * Converts pixel coordinates in given zoom level of pyramid to EPSG:3857
    */
    static double pixelToMeters(int px, int zoom) {
        double res = resolution(zoom);
        double meters = res * px - ORIGIN_SHIFT;

        return meters;
    }

    static public long[] tileToMeters(int zoom, int x, int y) {

        // equator length in meters divided by 2^zoom
        double resolution = 40075016.68557849 / (1 << zoom);
        System.out.println(resolution);

        double minx = x * resolution - ORIGIN_SHIFT;
        double maxx = (x + 1) * resolution - ORIGIN_SHIFT;
        // Here y = 0 is the southernmost row, unlike tileBounds.
        double miny = y * resolution - ORIGIN_SHIFT;
        double maxy = (y + 1) * resolution - ORIGIN_SHIFT;
        // The casts truncate toward zero.
        long[] bbox = {(long) minx, (long) miny, (long) maxx, (long) maxy};
        return bbox;
    }

    static public CoordinateBoundingBox tileToBBox(int zoom, int x, int y) {

        // equator length in meters divided by 2^zoom
        double resolution = 40075016.68557849 / (1 << zoom);
        System.out.println(resolution);

        double minx = x * resolution - ORIGIN_SHIFT;
        double maxx = (x + 1) * resolution - ORIGIN_SHIFT;
        double miny = y * resolution - ORIGIN_SHIFT;
        double maxy = (y + 1) * resolution - ORIGIN_SHIFT;
        CoordinateBoundingBox bbox = new CoordinateBoundingBox(minx, miny, maxx, maxy);
        return bbox;
    }

}
