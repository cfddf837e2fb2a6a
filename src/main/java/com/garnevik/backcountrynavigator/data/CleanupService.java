package com.garnevik.backcountrynavigator.data;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.garnevik.backcountrynavigator.tile.ArchiveTileRepository;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.tile.TileResolverGeo;

/**
 * Removes the tiles of a logged download: every tile of the layer that covers the boxes, from
 * minLevel to maxLevel. Extras: boxes (minlat, minlon, maxlat, maxlon per box), layer (server
 * short name), resolverType ("GMT" or the geographic grid), minLevel, maxLevel and path, either
 * "maintilecache" (the tiles folder) or the .db archive of a map package.
 */
public class CleanupService extends IntentService {
	private static final String LOG_TAG = CleanupService.class.getSimpleName();

	public CleanupService() {
		super("CleanupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		double[] dboxes = intent.getDoubleArrayExtra("boxes");
		String layer = intent.getStringExtra("layer");
		String path = intent.getStringExtra("path");
		if (dboxes == null || layer == null || path == null)
			return;
		int minLevel = intent.getIntExtra("minLevel", 0);
		int maxLevel = intent.getIntExtra("maxLevel", 20);
		TileResolver resolver = "GMT".equals(intent.getStringExtra("resolverType")) ? new GMTileResolver() : new TileResolverGeo();
		ITileRepository rep = path.equals("maintilecache") ? new TileRepository() : new ArchiveTileRepository(path);

		int removed = 0;
		for (CoordinateBoundingBox bounds : CoordinateBoundingBox.fromArray(dboxes)) {
			for (int level = minLevel; level <= maxLevel; level++) {
				TileID[] range = resolver.findTileRange(bounds, level);
				for (int x = range[0].x; x <= range[1].x; x++)
					for (int y = range[0].y; y <= range[1].y; y++) {
						TileID tile = new TileID(level, x, y);
						if (rep.hasTile(layer, tile) && rep.removeTile(layer, tile))
							removed++;
					}
			}
		}
		Log.i(LOG_TAG, "removed " + removed + " tiles of " + layer + " from " + path);
	}
}
