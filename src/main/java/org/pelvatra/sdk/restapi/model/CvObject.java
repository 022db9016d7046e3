package org.pelvatra.sdk.restapi.model;

/**
 * Answer of the CV API: where the step's element was found in the uploaded screenshot.
 */
public class CvObject {
    public Boolean error;
    public Data data;

    public Boolean getError() {
        return error;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public Detected detected;

        public Detected getDetected() {
            return detected;
        }
    }
}
