package com.garnevik.backcountrynavigator.map;

import com.garnevik.backcountrynavigator.tile.TileID;

/**
 * An online source whose tile URL is a template with {z}, {x} and {y} for the tile's level,
 * column and row, e.g. "http://tile.example/{z}/{x}/{y}.png".
 */
public class TTemplateServer extends MapServer {

    @Override
    public String getURLforTileID(TileID tid) {
        String u = baseUrl;
        // As in LLBoxTemplateServer, the last alternate whose max zoom reaches the level wins.
        for (int i = 0; i < alternateUrls.size(); ++i) {
            if (maxZoomAlternates.get(i) >= tid.level)
                u = alternateUrls.get(i);
        }
        return u.replace("{z}", String.valueOf(tid.level))
                .replace("{x}", String.valueOf(tid.x))
                .replace("{y}", String.valueOf(tid.y));
    }
}
