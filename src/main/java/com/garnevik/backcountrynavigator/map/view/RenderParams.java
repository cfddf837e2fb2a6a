/*
 * Holds the settings of one render request. requestRendering fills the view geometry, levels,
 * token, tile source and database; the render loop reads them; signal sets forced before the
 * params reach the view handler.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.graphics.Picture;
import android.graphics.Rect;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.TileCache;
import com.garnevik.backcountrynavigator.tile.TileSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RenderParams {
    public Position center;
    public int width;
    public int height;
    public int level;
    public int step;
    public int srclevel;
    public int token;
    public TileSource source;
    public TileCache cache;
    public AtomicReference<TileSet> tset = new AtomicReference<>();
    public BCNMapDatabase bdb = null;
    List<TrackSegment> paths = null;
    public float[] points = null;
    public String[] symbols = null;
    public String[] names = null;
    /**
     * Set by the render loop when a newer request begins rendering.
     */
    AtomicBoolean isCancelled = new AtomicBoolean(false);
    List<Picture> pictureList= Collections.synchronizedList(new ArrayList<Picture>());
    Rect overlapRect =null;
    int overlapShiftX =0;
    int overlapShiftY =0;
    public boolean forced;
}
