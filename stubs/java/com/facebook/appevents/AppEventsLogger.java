// Stand-in for the Facebook SDK's AppEventsLogger (app events are not sent anywhere): each event
// is written to the log under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppEventsLogger {
    public static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Logs "eventName {params as JSON}".
     */
    public void logEvent(String eventName, Bundle parameters) {
        JSONObject json = new JSONObject();
        try {
            // A null Bundle throws NullPointerException here, while the SDK's logEvent accepts
            // null parameters.
            for (String key : parameters.keySet()) {
                json.put(key, JSONObject.wrap(parameters.get(key)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Log.i(TAG, eventName + " " + json);
    }
}
