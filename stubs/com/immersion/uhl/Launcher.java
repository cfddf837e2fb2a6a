/*
 * Plain stand-in for the Immersion haptics SDK (com.immersion.uhl), which is not served: it lets
 * haptics/TouchFeedback compile and run. It plays nothing.
 */
package com.immersion.uhl;

public class Launcher {
    public void play(int effectIndex) {
    }

    public void stop() {
    }
}
