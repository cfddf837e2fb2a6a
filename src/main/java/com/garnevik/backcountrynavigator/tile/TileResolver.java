package com.garnevik.backcountrynavigator.tile;

import android.graphics.Path;
import android.graphics.Rect;

import com.garnevik.backcountrynavigator.nav.Position;

import java.nio.FloatBuffer;

public interface TileResolver {

    /**
     * Screen path of a line together with its label path.
     */
    public static class PathDescription {
        public static final float TEXTSPACE = 20;
        public Path path;
        public float textlength;    // Length of title text
        public Path labelPath;
        public float mx;
        public float my;
    }


    /**
     * Finds the tile and pixel offset for a latitude and longitude at a level.
     */
    public TileIDWithOffset findTileID(int level, double longitude, double latitude);

    /**
     * Finds the tiles covering a bounding box at a level.
     */
    public TileID[] findTileRange(CoordinateBoundingBox bb, int level);

    /**
     * Returns the bounding box of a tile.
     */
    public CoordinateBoundingBox boundingBox(TileID tile);

    /**
     * Bounding box of the screen area around center at a level, for the given screen width and
     * height.
     */
    public CoordinateBoundingBox screenBoundingBox(Position center, int level, int width, int height);

    /**
     * Returns the position found at the given position plus the given pixels.
     */
    public Position shift(Position position, int pixelsX, int pixelsY, int level);

    /**
     * Pixel rectangle of a bounding box relative to the current location, with width and height
     * added as a margin.
     */
    public Rect findPixelRange(CoordinateBoundingBox boundingBox, Position currentLocation, int width, int height, int level);

    /**
     * Set of tiles to draw around a latitude and longitude at a level.
     */
    public TileSet findTileSet(double longitude, double latitude, int zoom, int width, int height, int level);


    /**
     * Edge length of a tile in pixels; MobileAtlasTileRetriever reports its tile size from this.
     */
    public int getPixPerTile();

    /**
     * Horizontal pixel distance between two positions.
     */
    public int pixelDistanceX(Position currentLocation, Position newLocation, int level);

    /**
     * Vertical pixel distance between two positions.
     */
    public int pixelDistanceY(Position currentLocation, Position newLocation, int level);

    /**
     * Turns packed coordinates into screen points, relative to the top-left corner of the bounding
     * box.
     */
    public float[] transformToScreen(FloatBuffer coordinateArray, int level, int width, int height, CoordinateBoundingBox boundingbox);

    public float[] transformToScreen(float[] coordinateArray, int level, int width, int height, CoordinateBoundingBox boundingbox);

    /**
     * Like transformToScreen, but builds a path together with a label path.
     */
    public PathDescription transformToPath(FloatBuffer coordinateArray, int level, int width, int height, CoordinateBoundingBox boundingbox);

    /**
     * Width in pixels of a distance given in meters.
     */
    public float getPixelWidthForDistance(Position centerPoint, int level, float radiusm);
}
