/*
 * Holds two android Point values in public, mutable fields named x and y.
 */
package org.pelvatra.sdk.opencv;

import android.graphics.Point;

public class OpenCVPoints {
    public Point x;
    public Point y;
}
