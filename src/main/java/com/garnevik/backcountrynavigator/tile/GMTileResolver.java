/*
 * Converts between degrees and pixel or tile positions on a spherical Mercator grid whose world is
 * PIXPERTILE·2^level pixels wide at each level. LonToX/LatToY and their inverses XToLon/YToLat are
 * the core. Tile lookup, position shifting, tile bounding boxes, screen tile sets and the
 * conversion of coordinate buffers into screen arrays or Paths all convert to global pixels, do
 * integer pixel arithmetic and, where needed, convert back. Latitudes are clamped to ±MAX_LAT, and
 * forward pixel results are capped at the world size minus one.
 */
package com.garnevik.backcountrynavigator.tile;

import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;

import com.garnevik.backcountrynavigator.nav.Position;

import java.nio.FloatBuffer;

public class GMTileResolver implements TileResolver {

    /**
     * Edge length of a square tile in pixels; the no-argument constructor uses 256.
     */
    final int PIXPERTILE;
    /**
     * Latitude at which Mercator y reaches the top edge of a square world map; beyond it y grows
     * without bound.
     */
    public static final double MAX_LAT = 85.05112877980659;
    public static final double MIN_LAT = -85.05112877980659;

    public GMTileResolver(int PIXPERTILE) {
        this.PIXPERTILE = PIXPERTILE;
    }

    public GMTileResolver() {
        PIXPERTILE = 256;
    }


    /**
     * Splits global pixel coordinates into a tile index by division and an in-tile offset by
     * remainder. For example, at level 1 with 256-pixel tiles, longitude 0 is pixel x 256, which
     * gives tile x 1 and offset 0.
     */
    @Override
    public TileIDWithOffset findTileID(int level, double x, double y) {
        int pixx = pixFromLon(level, x);
        int pixy = pixFromLat(level, y);
        int xpix = pixx % PIXPERTILE;
        int ypix = pixy % PIXPERTILE;
        int tx = pixx / PIXPERTILE;
        int ty = pixy / PIXPERTILE;
        return new TileIDWithOffset(level, tx, ty, xpix, ypix);
    }

    private int pixFromLat(int level, double y) {
        return LatToY(y, level);
    }

    private int pixFromLon(int level, double x) {

        return LonToX(x, level);
    }

    /**
     * Round-trips through integer pixels, so the result snaps to the pixel grid of the given
     * level. A positive ypixels moves south because pixel y grows downward.
     */
    @Override
    public Position shift(Position pos, int xpixels, int ypixels, int level) {
        int x = LonToX(pos.lon, level);
        int y = LatToY(pos.lat, level);
        double newx = XToLon((x + xpixels), level);
        double newy = YToLat((y + ypixels), level);
        return new Position(newx, newy);
    }

    /**
     * Measures one degree of longitude east of p both in pixels at zoom and in metres via
     * Location.distanceBetween, then divides distance by metres per pixel. For example, 100 px and
     * 50000 m per degree give 500 m/px, so 1000 m returns 2 pixels.
     */
    @Override
    public float getPixelWidthForDistance(Position p, int zoom, float distance) {
        Position p1 = p;
        Position p2 = new Position(p.lon + 1.0, p.lat);
        double pixperdeg;
        pixperdeg = pixelDistanceX(p, p2, zoom);
        float[] results = new float[2];
        Location.distanceBetween(p1.lat, p1.lon, p2.lat, p2.lon, results);
        double mperdeg = results[0];

        return (float) (distance / (mperdeg / pixperdeg));

    }

    /**
     * The tile's top pixel row tilay1 converts to the larger latitude, so miny actually holds the
     * north edge and maxy the south edge. They are therefore passed swapped, and the box gets
     * minlat from maxy.
     */
    @Override
    public CoordinateBoundingBox boundingBox(TileID tid) {
        int tilay1 = tid.y * PIXPERTILE;
        int tilay2 = (tid.y + 1) * PIXPERTILE;
        int tilax1 = tid.x * PIXPERTILE;
        int tilax2 = (tid.x + 1) * PIXPERTILE;
        double miny = YToLat(tilay1, tid.level);
        double maxy = YToLat(tilay2, tid.level);
        double minx = XToLon(tilax1, tid.level);
        double maxx = XToLon(tilax2, tid.level);
        return new CoordinateBoundingBox(minx, maxy, maxx, miny);

    }

    /**
     * Mercator y as a fraction of the world height: 0 at the top, 0.5 at the equator.
     */
    double getNormalizedLat(double lat) {
        double radLat = Math.toRadians(lat);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + .5 * radLat)) / Math.PI / 2;
    }

    /**
     * Longitude as a fraction of the world width: 0 at -180 and 0.5 at 0. Values above 180 wrap by
     * subtracting 360.
     */
    double getNormalizedLon(double lon) {
        if (lon > 180.0) {
            lon -= 360.;
        }
        double lonDeg = (lon) / 360.;
        return .5 + lonDeg;
    }


    /**
     * Finds the screen's northwest corner by shifting half the screen at the display zoom, then
     * locates that corner's tile at the tile level. When the tile level is lower than the zoom,
     * tile offsets and sizes are scaled by zoomfactor into screen pixels.
     */
    @Override
    public TileSet findTileSet(double lon, double lat, int zoom, int screenwidth, int screenheight, int level) {
        TileSet tset = new TileSet(screenwidth, screenheight);
        Position northwest = shift(new Position(lon, lat), -screenwidth / 2, -screenheight / 2, zoom);
        TileIDWithOffset tl = findTileID(level, northwest.lon, northwest.lat);


        int zoomfactor = 1; // number of reference tiles to a destination tile
        if (level < zoom) {
            zoomfactor = (int) Math.pow(2, zoom - level); //this should always be even power of 2
        }

        // Counts columns as the screen width plus the part of the first tile hidden left of the
        // screen, over the scaled tile size, plus one for the partial last tile. For example,
        // width 480, xpix 100, factor 1 and 256-pixel tiles give (580/256)+1 = 3 columns.
        int numX = ((screenwidth + tl.xpix * zoomfactor) / (PIXPERTILE * zoomfactor)) + 1;
        int numY = ((screenheight + tl.ypix * zoomfactor) / (PIXPERTILE * zoomfactor)) + 1;


        for (int x = 0; x < numX; x++) {
            for (int y = 0; y < numY; y++) {
                // Rectangles start at minus the in-tile offset, so the first tile hangs off the
                // left and top edges. Everything is multiplied by zoomfactor, so lower-level tiles
                // are drawn enlarged.
                int left = (-tl.xpix + x * PIXPERTILE) * zoomfactor;
                int top = (-tl.ypix + y * PIXPERTILE) * zoomfactor;
                int right = left + PIXPERTILE * zoomfactor;
                int bottom = top + PIXPERTILE * zoomfactor;
                Rect pos = new Rect(left, top, right, bottom);
                TileID thistid = new TileID(level, tl.x + x, tl.y + y);
                tset.put(thistid, pos);

            }
        }

        return tset;

    }

    /**
     * Signed difference in global pixels at the level; it is positive when p1 lies east of p0.
     */
    @Override
    public int pixelDistanceX(Position p0, Position p1, int level) {
        return pixFromLon(level, p1.lon) - pixFromLon(level, p0.lon);
    }

    @Override
    public int pixelDistanceY(Position p0, Position p1, int level) {
        return pixFromLat(level, p1.lat) - pixFromLat(level, p0.lat);
    }

    /**
     * The north edge maxlat gives the top because pixel y grows southward. All four edges are
     * moved by the center's pixel position minus width and height.
     */
    @Override
    public Rect findPixelRange(CoordinateBoundingBox bounds, Position center, int width, int height, int level) {
        int l0 = pixFromLon(level, bounds.minlon);
        int b0 = pixFromLat(level, bounds.minlat);
        int t0 = pixFromLat(level, bounds.maxlat);
        int r0 = pixFromLon(level, bounds.maxlon);

        int clon = pixFromLon(level, center.lon);
        int clat = pixFromLat(level, center.lat);

        int offsetX = clon - width;
        int offsetY = clat - height;
        return new Rect(l0 - offsetX, t0 - offsetY, r0 - offsetX, b0 - offsetY);
    }

    /**
     * Returns the tiles under the northwest corner (minlon, maxlat) and the southeast corner
     * (maxlon, minlat), in that order.
     */
    @Override
    public TileID[] findTileRange(CoordinateBoundingBox boxSource, int matchingLevel) {
        return new TileID[]{
                findTileID(matchingLevel, boxSource.minlon, boxSource.maxlat),
                findTileID(matchingLevel, boxSource.maxlon, boxSource.minlat)};
    }

    // For google coordinate system:

    // At zoom level=0,
    // you divide the whole width of the earth in 256 horizontal pixels
    // LatLong - (-180 to +180)*

    public double radius(int level) {
        // Pixel radius of a sphere whose circumference equals the world width, so 2π·radius =
        // PIXPERTILE·2^level; this is 256/(2π) ≈ 40.74 at level 0.
        return ((double) (PIXPERTILE * (1 << level))) / (2.0 * Math.PI);
    }

    public int getMaxPixels(int level) {
        return PIXPERTILE * (1 << level);
    }

    public int falseEasting(int level) {
        return getMaxPixels(level) / 2;
    }

    /**
     * Negative half world height; LatToY subtracts it so the equator lands at mid-height and
     * YToLat adds it to re-center y on the equator.
     */
    public int falseNorthing(int level) {
        return -1 * getMaxPixels(level) / 2;
    }

    /**
     * Computes x = radius·lon in radians + half width, so at level 0 longitude -180 is 0 and
     * longitude 0 is 128. Longitude 180 would equal the full width, so the result is capped at
     * width-1 to stay inside the last tile.
     */
    public int LonToX(double longitude, int level) {
        // Spherical Mercator projection
        double longitudeRadians = Math.toRadians(longitude);
        return Math.min((int) (radius(level) * longitudeRadians
                + falseEasting(level)), getMaxPixels(level) - 1);
    }

    /**
     * Computes y = -R/2·ln((1+sinφ)/(1-sinφ)) + half height, so the north maps to the top.
     * Clamping keeps the logarithm finite: MAX_LAT gives about 0, and MIN_LAT gives the full
     * height, which the cap turns into height-1.
     */
    public int LatToY(double latitude, int level) {
        if (latitude < MIN_LAT) {
            latitude = MIN_LAT;
        } else if (latitude > MAX_LAT) {
            latitude = MAX_LAT;
        }
        double latitudeRadians = Math.toRadians(latitude);
        return Math.min((int) (radius(level) / 2.0
                * Math
                .log((1.0 + Math.sin(latitudeRadians))
                        / (1.0 - Math.sin(latitudeRadians)))
                * -1.0 - falseNorthing(level)), getMaxPixels(level) - 1);
    }

    /**
     * Inverse of LonToX with no cap; at level 0, pixel 0 gives -180 and pixel 128 gives 0.
     */
    public double XToLon(int x, int level) {
        return Math.toDegrees((x - falseEasting(level)) / radius(level));
    }

    /**
     * Re-centers y on the equator, then applies the inverse Mercator formula 2·atan(exp(-y/R)) -
     * 90°. The equator, y 0, gives exp 1, atan π/4 and latitude 0; negative y, toward the north,
     * gives positive latitude.
     */
    public double YToLat(int y, int n) {
        y += falseNorthing(n);
        return Math.toDegrees(Math.PI / 2.0 - 2.0 * Math.atan(Math
                .exp((-1.0 * y) / radius(n))))
                * -1;
    }

    /**
     * Reads mapCoords as lon, lat pairs and makes each pixel position relative to the source box's
     * northwest corner, so that corner becomes (0, 0).
     */
    @Override
    public float[] transformToScreen(float[] mapCoords, int level, int w, int h, CoordinateBoundingBox sourcebbox) {
        float[] screencoords = new float[mapCoords.length];
        float offsetx = pixFromLon(level, sourcebbox.minlon);
        float offsety = pixFromLat(level, sourcebbox.maxlat);
        for (int i = 0; i < mapCoords.length; i += 2) {
            float x = pixFromLon(level, mapCoords[i]);
            float y = pixFromLat(level, mapCoords[i + 1]);
            screencoords[i] = x - offsetx;
            screencoords[i + 1] = y - offsety;
        }
        return screencoords;
    }

    @Override
    public float[] transformToScreen(FloatBuffer mapCoords, int level, int w, int h, CoordinateBoundingBox sourcebbox) {
        // Reads the whole buffer by absolute index up to its capacity. For n points the output
        // holds 2n-2 points, so 4 points become 6 points, or 12 floats. A single point stays 1,
        // and an empty buffer gives -2, which makes the array allocation throw
        // NegativeArraySizeException.
        int bufferLen = mapCoords.capacity();
        int coordcount = bufferLen / 2;
        // interior points are emitted twice so each pair forms a line segment
        if (coordcount != 1) {
            coordcount = coordcount + coordcount - 2;
        }
        float[] screencoords = new float[coordcount * 2];
        float offsetx = pixFromLon(level, sourcebbox.minlon);
        float offsety = pixFromLat(level, sourcebbox.maxlat);
        int oi = 0;
        for (int i = 0; i < bufferLen; i += 2) {
            float x = pixFromLon(level, mapCoords.get(i));
            float y = pixFromLat(level, mapCoords.get(i + 1));
            float tx, ty;
            screencoords[oi++] = tx = x - offsetx;
            screencoords[oi++] = ty = y - offsety;
            if (i != 0 && i != (bufferLen - 2)) {
                screencoords[oi++] = tx;
                screencoords[oi++] = ty;
            }

        }
        return screencoords;
    }

    /**
     * Builds path through every vertex and a sparser labelPath. labelPath keeps the first vertex,
     * the last vertex and each vertex more than 20 pixels past the previously kept one. textlength
     * sums the lengths of the kept segments. Distances are measured in global pixels, which gives
     * the same lengths as offset pixels.
     */
    @Override
    public PathDescription transformToPath(FloatBuffer mapCoords, int level, int w, int h, CoordinateBoundingBox sourcebbox) {
        PathDescription pd = new PathDescription();
        int bufferLen = mapCoords.capacity();
        pd.path = new Path();
        pd.labelPath = new Path();
        float offsetx = pixFromLon(level, sourcebbox.minlon);
        float offsety = pixFromLat(level, sourcebbox.maxlat);
        float tx, ty;
        // last point added to the label path
        float prevtx = 0;
        float prevty = 0;
        float length = 0;
        for (int i = 0; i < bufferLen; i += 2) {
            float x = pixFromLon(level, mapCoords.get(i));
            float y = pixFromLat(level, mapCoords.get(i + 1));
            // Selects a middle vertex as the label anchor: buffer index half the length rounded
            // down to even. With 5 points, the length is 10, half is 5 and rounding gives index 4,
            // the third point.
            if (i == ((bufferLen / 2) & ~(0x1))) {
                pd.mx = x - offsetx;
                pd.my = y - offsety;
            }
            if (i == 0) {
                pd.path.moveTo(tx = (x - offsetx), ty = (y - offsety));
                pd.labelPath.moveTo(tx, ty);
                prevtx = x;
                prevty = y;
            } else if (i == bufferLen - 2) {//last
                tx = (x - offsetx);
                ty = (y - offsety);
                length += Math.sqrt((x - prevtx) * (x - prevtx) + (y - prevty) * (y - prevty));
                pd.path.lineTo(tx, ty);
                pd.labelPath.lineTo(tx, ty);
                prevtx = x;
                prevty = y;
            } else {
                double segment = Math.sqrt((x - prevtx) * (x - prevtx) + (y - prevty) * (y - prevty));
                pd.path.lineTo(tx = (x - offsetx), ty = (y - offsety));
                if (segment > 20) {
                    length += segment;
                    pd.labelPath.lineTo(tx, ty);
                    prevtx = x;
                    prevty = y;
                }

            }
        }
        pd.textlength = length;
        return pd;
    }

    @Override
    public CoordinateBoundingBox screenBoundingBox(Position center,
                                                   int level, int width, int height) {
        // Both offsets are negative, so the first position is actually the northwest corner. The
        // two-position constructor sorts the edges, so the corner labels don't affect the box.
        Position southwest = shift(center, -width / 2, -height / 2,
                level);
        Position northeast = shift(center, width / 2, height / 2, level);
        CoordinateBoundingBox outbox = new CoordinateBoundingBox(southwest,
                northeast);
        return outbox;
    }

    @Override
    public int getPixPerTile() {
        return PIXPERTILE;
    }

}
