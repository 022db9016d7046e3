package org.pelvatra.sdk.restapi.model;

/**
 * The found element (x, y, w, h) in the pixels of the uploaded screenshot (screen_w x screen_h);
 * a size of 0 means nothing matched.
 */
public class Detected {
    public Double x;
    public Double y;
    public Double w;
    public Double h;
    public Double screen_w;
    public Double screen_h;

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getW() {
        return w;
    }

    public Double getH() {
        return h;
    }

    public Double getScreenW() {
        return screen_w;
    }

    public Double getScreenH() {
        return screen_h;
    }
}
