package org.pelvatra.sdk.restapi.model;

/**
 * Answer of /v3/user/token: the renewed pair of tokens.
 */
public class TokenApiResponse {
    public boolean error;
    public Data data;

    public static class Data {
        public String accesstoken;
        public String refreshtoken;
    }
}
