/*
 * Stand-in for the Facebook SDK 3 sign-in and posting service, which is not rebuilt here: only the
 * members that FindActivity calls, doing the work in this process.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
    /** The stand-in's own feed: every post made to "me/feed", with its parameters and its "id". */
    public static final List<Bundle> FEED = Collections.synchronizedList(new ArrayList<Bundle>());

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    Callback getCallback() {
        return callback;
    }

    /**
     * A POST to "me/feed" from an open session is kept in FEED and answered with the new post's
     * id; anything else is answered with an error and no id.
     */
    Response executeAndWait() {
        try {
            if (session == null || !session.isOpened()) {
                return error("Session provided to a Request in un-opened state.");
            }
            if (httpMethod != HttpMethod.POST || !"me/feed".equals(graphPath)) {
                return error("Unsupported request: " + httpMethod + " " + graphPath);
            }
            Bundle post = new Bundle(parameters);
            String id = "me_" + (FEED.size() + 1);
            post.putString("id", id);
            FEED.add(post);
            return new Response(new JSONObject().put("id", id), null);
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    private static Response error(String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", new JSONObject().put("message", message));
        } catch (Exception ignore) {
        }
        return new Response(body, new FacebookRequestError(message));
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
