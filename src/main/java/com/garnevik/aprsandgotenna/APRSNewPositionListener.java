package com.garnevik.aprsandgotenna;

public class APRSNewPositionListener implements APRSNewPositionIListener {
    @Override
    public void newLocationReceived() {
        //override this to be notified when a new position is received, usefull to notify the UI to refresh
    }
}
