/*
 * Walks each bounding box level by level, asking the resolver for a two-tile range and probing
 * only the tiles strictly between its ends. A missing level or column folder skips that branch
 * without probing any tile. The count reaches the listener in onPostExecute, and a cancelled run
 * returns the count so far.
 */
package com.garnevik.backcountrynavigator.data;

import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.os.AsyncTask;

/**
 * Removes stored tiles of a layer that lie strictly inside the given bounding
 * boxes, for every level from 0 to 20, and reports how many were deleted.
 */
public class CleanupTask extends AsyncTask<CoordinateBoundingBox,Integer,Integer> {

	@Override
	protected void onPostExecute(Integer result) {
		// Without a listener the count is dropped.
		if (mListener != null)
			mListener.reportDeletions(result);
	}
	
	public interface Listener{
		void reportDeletions(Integer result);
	}

	private Listener mListener;
	public void setListener(Listener listen)
	{
		mListener = listen;
	}
	TileResolver mResolver;
	String mLayer;
	
	public CleanupTask(TileResolver res, String layer)
	{
		mResolver = res;
		mLayer = layer;
	}
	
	@Override
	protected Integer doInBackground(CoordinateBoundingBox... params) {
		TileRepository rep = new TileRepository();
		int zcounter = 0;
		for (CoordinateBoundingBox bounds : params){
			for (int level=0; level <= 20; level++) {
				TileID[] range = mResolver.findTileRange(bounds,level);
				if (rep.hasFolder(mLayer,level) ) {
					// Both ends are excluded: with range[0].x = 3 and range[1].x = 7, only columns
					// 4, 5 and 6 are visited, and rows work the same way.
					for (int x = range[0].x + 1; x < range[1].x; x++ ){
						if (rep.hasFolder(mLayer,level,x) ){
							for (int y = range[0].y + 1; y < range[1].y; y++){
								/*
								 * detect the cancel 
								 */
								if (this.isCancelled() )
									return zcounter;
								TileID tile = new TileID(level, x, y);
								if (rep.hasTile(mLayer, tile)){
									// Counts only removals that the repository reports as
									// successful.
									if (rep.removeTile(mLayer, tile))
										zcounter++;			
								}
							}
						}
					}
					
				}
			}		
		}
		return zcounter;
	}

}
