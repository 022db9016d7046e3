package org.pelvatra.sdk.restapi.model;

import java.io.Serializable;

/**
 * The user's organization as login returns it.
 */
public class Organization implements Serializable {
}
