/*
 * Holds the signed-in user under the data field of a login answer.
 */
package org.pelvatra.sdk.restapi.model;

public class LogInData {
    public User user;
}
