package com.garnevik.backcountrynavigator.map.view;

import android.os.Handler;

import java.util.concurrent.Callable;

public abstract class RenderTask implements Callable<Boolean> {
    RenderParams param;
    Handler handler;

    /**
     * Both fields are assigned here from the constructor arguments.
     */
    public RenderTask(Handler handler, RenderParams param)
    {
        this.handler = handler;
        this.param = param;
    }


}
