package org.mapsforge.map.layer.renderer;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;

/**
 * The app's DatabaseRenderer. It lives in mapsforge's package so that MapsForgeTileRetriever,
 * which renders tiles itself instead of through a mapsforge layer, can clear a rendered tile's
 * in-progress mark (package-private in DatabaseRenderer).
 */
public class CMDatabaseRenderer extends DatabaseRenderer {

    public CMDatabaseRenderer(MapDataStore mapDataStore, GraphicFactory graphicFactory, TileCache tileCache,
                              TileBasedLabelStore tileBasedLabelStore, boolean renderLabels, boolean cacheLabels,
                              HillsRenderConfig hillsRenderConfig) {
        super(mapDataStore, graphicFactory, tileCache, tileBasedLabelStore, renderLabels, cacheLabels, hillsRenderConfig);
    }

    public void removeTileFromInProgress(Tile tile) {
        removeTileInProgress(tile);
    }
}
