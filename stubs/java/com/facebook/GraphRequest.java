// Stand-in for the Facebook SDK's GraphRequest (the Graph API is not rebuilt): the "me" request
// answers the account that LoginManager.setTestAccount signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "me" request. It answers the requested fields ("fields", comma-separated; id always, id and
 * name by default) that the token's account has, on the main thread after executeAsync. A token
 * that belongs to no signed-in account gets a null object, as the Graph API's error does.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here, where the SDK returns the GraphRequestAsyncTask it starts; the
     * callback still runs on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The response carries no error here, unlike the SDK, whose response tells why the
                // object is null.
                callback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        JSONObject account = LoginManager.getTestAccount();
        if (accessToken == null || account == null
                || !accessToken.getUserId().equals(account.optString("id"))) {
            return null;
        }
        JSONObject result = new JSONObject();
        String fields = "id," + parameters.getString("fields", "name");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (account.has(field)) {
                    result.put(field, account.get(field));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
