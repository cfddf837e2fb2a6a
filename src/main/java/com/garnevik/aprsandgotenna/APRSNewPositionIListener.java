/*
 * A single no-argument callback, fired when APRS locations should be redrawn.
 */
package com.garnevik.aprsandgotenna;

public interface APRSNewPositionIListener {
    void newLocationReceived();
}
