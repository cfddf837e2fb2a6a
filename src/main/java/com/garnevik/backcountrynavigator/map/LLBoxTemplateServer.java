/*
 * Builds a tile request URL from a template by replacing the first {BBOX} with the tile's bounds
 * as minlon,minlat,maxlon,maxlat. The bounds come from the tile resolver inherited from MapServer.
 */
package com.garnevik.backcountrynavigator.map;

import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.TileID;

import java.text.NumberFormat;
import java.util.Locale;

public class LLBoxTemplateServer extends MapServer {
    NumberFormat nf;

    public LLBoxTemplateServer() {
        nf = NumberFormat.getInstance(Locale.US);
        // US locale formatting gives a dot decimal separator; raising the limit from the default
        // three fraction digits keeps up to eight.
        nf.setMaximumFractionDigits(8);
    }

    @Override
    public String getURLforTileID(TileID tid) {
        CoordinateBoundingBox bb;
        bb = tileResolver.boundingBox(tid);
        StringBuilder sb = new StringBuilder(64);
        sb.append(nf.format(bb.minlon)).append(',');
        sb.append(nf.format(bb.minlat)).append(',');
        sb.append(nf.format(bb.maxlon)).append(',');
        sb.append(nf.format(bb.maxlat));
        String u = baseUrl;
        // The last alternate whose max zoom is at least the tile level wins, otherwise baseUrl is
        // used; for example, with limits 10 and 14 at level 12, the second alternate is chosen.
        for (int i = 0; i < alternateUrls.size(); ++i) {
            if (maxZoomAlternates.get(i) >= tid.level)
                u = alternateUrls.get(i);
        }
        u = u.replaceFirst("\\{BBOX\\}", sb.toString());
        return u;
    }


}
