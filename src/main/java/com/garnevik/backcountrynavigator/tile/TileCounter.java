package com.garnevik.backcountrynavigator.tile;

import java.util.HashSet;
import java.util.Set;

public class  TileCounter {

    /**
     * Counts tiles in
     * @param t starting tile
     * @param last ending level
     * @param retriever tile source
     * @return number of descendant tiles the retriever has
     */
    public static int tileCount(TileID t, int last, TileRetriever retriever) {
        // Counts every descendant from the level below t down to last; returns 0 when last is not
        // deeper than t. For t at level 3 and last 5 that is 4 + 16 = 20 tiles checked.
        int first=t.level + 1;
        Set<TileID> map = new HashSet<TileID>();
        int depth= 1;
        int x0 = t.x;
        int y0 = t.y;
        for (int i = first; i <= last; i++) {
            x0 *= 2;
            y0 *= 2;
            depth *= 2;
            for (int xi = 0; xi < depth; xi++) {
                for (int yi = 0; yi < depth; yi++) {
                    TileID ti = new TileID(i, xi + x0, yi + y0);
                    map.add(ti);
                }
            }
        }
        int count = 0;
        for (TileID ti : map) {
            if (retriever.hasTile(ti)) count++;
        }
        return count;
    }
}
