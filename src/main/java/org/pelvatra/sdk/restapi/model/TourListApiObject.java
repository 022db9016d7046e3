package org.pelvatra.sdk.restapi.model;

import java.util.List;

/**
 * Answer of /v3/tour/list: one page of the organization's tours.
 */
public class TourListApiObject {
    public Data data;

    public static class Data {
        public List<TourListItem> tours;
    }
}
