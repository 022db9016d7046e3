package org.pelvatra.sdk.restapi.model;

/**
 * Body of both sign-in calls.
 */
public class LogInBody {
    public String email_id;
    public String password;
    public String keep_login;
    public String token;
}
