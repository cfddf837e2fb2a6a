package com.garnevik.backcountrynavigator.tile;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The tiles that cover a screen of width x height pixels, each with the screen rectangle it is
 * drawn into.
 */
public class TileSet extends HashMap<TileID, Rect> {
    final int width;
    final int height;

    public TileSet(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<TileID> getPrioritizedList() {
        return getPrioritizedList(null);
    }

    /**
     * Tiles ordered by the distance of their centre from the screen centre, nearest first. Tiles
     * lying wholly inside alreadyDrawn (a part of the screen kept from the last image) come last.
     */
    public List<TileID> getPrioritizedList(final Rect alreadyDrawn) {
        List<TileID> list = new ArrayList<>(keySet());
        Collections.sort(list, new Comparator<TileID>() {
            @Override
            public int compare(TileID a, TileID b) {
                return Long.compare(rank(get(a), alreadyDrawn), rank(get(b), alreadyDrawn));
            }
        });
        return list;
    }

    private long rank(Rect r, Rect alreadyDrawn) {
        long dx = r.centerX() - width / 2;
        long dy = r.centerY() - height / 2;
        long rank = dx * dx + dy * dy;
        if (alreadyDrawn != null && alreadyDrawn.contains(r))
            rank += Integer.MAX_VALUE;
        return rank;
    }
}
