/*
 * Stand-in for the Facebook SDK's GraphResponse (sign-in is a service that is not rebuilt): the answer's JSON, or
 * its error.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /** The answer's body as text; null with an error. */
    public String getRawResponse() {
        return json == null ? null : json.toString();
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + json + ", error: " + error + "}";
    }
}
