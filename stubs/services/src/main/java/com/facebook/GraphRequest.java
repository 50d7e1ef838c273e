/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Answers the graph path "me" with a user taken from settings (System properties facebook.id,
 * facebook.first_name, facebook.email, facebook.birthday (MM/DD/YYYY), facebook.gender,
 * facebook.picture (url), facebook.verified), keeping only the fields asked for in "fields".
 * Other paths fail. The callback runs on the main looper.
 */
public class GraphRequest {
    public static final String ACCESS_TOKEN_PARAM = "access_token";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        if (!"me".equals(graphPath)) {
            return new GraphResponse(null, new FacebookRequestError("Unsupported graph path: " + graphPath));
        }
        try {
            JSONObject me = new JSONObject()
                    .put("id", System.getProperty("facebook.id", "100000000000001"))
                    .put("first_name", System.getProperty("facebook.first_name", "Alex"))
                    .put("email", System.getProperty("facebook.email", "alex@example.com"))
                    .put("birthday", System.getProperty("facebook.birthday", "01/01/1990"))
                    .put("gender", System.getProperty("facebook.gender", "male"))
                    .put("picture", new JSONObject().put("data", new JSONObject()
                            .put("url", System.getProperty("facebook.picture", ""))))
                    .put("verified", Boolean.parseBoolean(System.getProperty("facebook.verified", "true")));
            String fields = parameters.getString("fields");
            if (fields != null) {
                List<String> asked = Arrays.asList(fields.split(","));
                List<String> unasked = new ArrayList<>();
                for (Iterator<String> keys = me.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("id") && !asked.contains(key)) unasked.add(key);
                }
                for (String key : unasked) me.remove(key);
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
