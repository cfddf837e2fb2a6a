package com.garnevik.aprsandgotenna;

/**
 * One logged radio position: a call sign, where it was and when (milliseconds since the epoch).
 */
public class APRSData {
    private String callSign;
    private double latitude;
    private double longitude;
    private long time;

    public APRSData(String callSign, double latitude, double longitude, long time) {
        this.callSign = callSign;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public String getCallSign() {
        return callSign;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }
}
