/*
 * RenderTask subclass whose call returns null; the handler and params go to the base constructor.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.os.Handler;

public class TileCollectionTask extends RenderTask {
    public TileCollectionTask(Handler handler, RenderParams param) {
        super(handler, param);
    }

    @Override
    public Boolean call() throws Exception {
        return null;
    }
}
