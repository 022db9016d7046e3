package org.pelvatra.sdk.restapi.model;

/**
 * Named by GuidemeAPI only as a type; this player sends and reads none of its fields.
 */
public class TourDeleteApiResponse {
}
