package org.pelvatra.sdk.restapi.model;

/**
 * The element of a step's screenshot, in the pixels of a window of mWindowWidth x mWindowHeight;
 * sourceToken names it to the CV API.
 */
public class HighlightedArea {
    public String sourceToken;
    public double mLeft;
    public double mTop;
    public double mWidth;
    public double mHeight;
    public double mWindowWidth;
    public double mWindowHeight;
}
