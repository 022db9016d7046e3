package org.pelvatra.sdk.restapi.model;

import java.io.Serializable;

/**
 * One step of a tour; step_settings is a JSON string that parses as a StepSetting.
 */
public class TourSteps implements Serializable {
    public String step_id;
    public String step_title;
    public String step_type;
    public String step_settings;
    public String screen_url;
    public String step_audio;
}
