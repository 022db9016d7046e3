package org.pelvatra.sdk.restapi.model;

/**
 * One row of the tour list; type "progress" marks the adapter's load-more row.
 */
public class TourListItem {
    public int tour_id;
    public String tour_title;
    public String is_locked;
    public String is_published;
    public String step_count;
    public String type;
}
