/*
 * Callback through which render progress is reported for a request.
 */
package com.garnevik.backcountrynavigator.map.view;

public interface RenderSignaler {
    void signal(RenderParams params, boolean forced);
}
