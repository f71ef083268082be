/*
 * Stand-in for the Facebook SDK 3 sign-in and posting service, which is not rebuilt here: only the
 * members that FindActivity calls, doing the work in this process.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final JSONObject body;
    private final FacebookRequestError error;

    Response(JSONObject body, FacebookRequestError error) {
        this.body = body;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return body;
            }
        };
    }

    public FacebookRequestError getError() {
        return error;
    }
}
