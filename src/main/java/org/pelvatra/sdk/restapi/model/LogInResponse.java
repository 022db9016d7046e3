package org.pelvatra.sdk.restapi.model;

/**
 * Answer of both sign-in calls; code 1000 or 1015 with data means the user is signed in.
 */
public class LogInResponse {
    public int code;
    public String message;
    public LogInData data;
}
