package org.pelvatra.sdk.restapi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, because the guide list hands it to OverlayViewService in an Intent.
 */
public class Tour implements Serializable {
    public List<TourSteps> steps;
    public List<MediaFile> media_files;

    public static class MediaFile implements Serializable {
        public String video;
        public String gify;
        public String pdf;
    }
}
