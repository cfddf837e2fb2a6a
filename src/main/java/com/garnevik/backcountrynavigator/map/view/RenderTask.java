package com.garnevik.backcountrynavigator.map.view;

import android.os.Handler;

import java.util.concurrent.Callable;

public abstract class RenderTask implements Callable<Boolean> {
    RenderParams param;
    Handler handler;

    /**
     * Neither field is assigned here, so both stay null unless a subclass sets them.
     */
    public RenderTask(Handler handler, RenderParams param)
    {}


}
