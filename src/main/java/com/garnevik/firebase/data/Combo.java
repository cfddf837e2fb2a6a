/*
 * Holds one layer name paired with an alpha value; the no-argument constructor leaves layer null
 * and alpha 0.
 */
package com.garnevik.firebase.data;

public class Combo {

    private String layer;
    private double alpha;

    public Combo() {

    }

    public Combo(double alpha, String layer) {
        this.alpha = alpha;
        this.layer = layer;
    }

    public double getAlpha() {
        return alpha;
    }

    public String getLayer() {
        return layer;
    }
}
