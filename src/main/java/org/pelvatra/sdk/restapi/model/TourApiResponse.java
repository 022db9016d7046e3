package org.pelvatra.sdk.restapi.model;

/**
 * Answer of /v3/tour: one tour with its steps and media.
 */
public class TourApiResponse {
    public Data data;

    public static class Data {
        public Tour tour;
    }
}
