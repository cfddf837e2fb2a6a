/*
 * Plain stand-in for the Immersion haptics SDK (com.immersion.uhl), which is not served: it lets
 * haptics/TouchFeedback compile and run. It plays nothing.
 */
package com.immersion.uhl;

import android.content.Context;

public class Launcher {
    public Launcher(Context context) {
    }

    public void play(int effectIndex) {
    }

    public void stop() {
    }
}
