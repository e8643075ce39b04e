/*
 * Runs a Facebook sign-in through Parse, reads the user's profile from the Graph API, then asks a
 * Parse cloud function about that user, reporting the outcome to a required listener.
 * loginAndValidate starts the chain: on success the listener first gets onAuthenticated, then the
 * profile request runs. If email, name and id are all present, checkFacebookUser makes the cloud
 * call whose status reaches onUserChecked. Each failure path (auth error, cancel, missing profile,
 * cloud error) logs out of the Parse Facebook session before calling the matching listener method.
 * Every step finishes in an asynchronous callback, so the listener hears results later.
 */
package com.callazo.carimbaai.b;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.util.FacebookConfig;
import com.callazo.carimbaai.util.FormUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inicia e valida a autenticação utilizando a API do Facebook
 */
public class FacebookLogin {
    private LoginValidationListener listener;

    /**
     * Rejecting null here lets every callback below call the listener without a null check.
     */
    public FacebookLogin(LoginValidationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("LoginValidationListener cannot be null!!");
        }
        this.listener = listener;
    }

    /**
     * Each of these failure helpers ends the Parse Facebook session before telling the listener,
     * so a login that stopped partway does not leave that session open.
     */
    private void onCheckFailed() {
        ParseFacebookUtils.logout();
        listener.onCheckFailed();
    }

    private void onAuthFailed() {
        ParseFacebookUtils.logout();
        listener.onAuthFailed();
    }


    private void onCanceled() {
        ParseFacebookUtils.logout();
        listener.onCanceled();
    }

    private void onNoProfile() {
        ParseFacebookUtils.logout();
        listener.onNoProfile();
    }

    /**
     * Calls the checkFacebookUser cloud function with the email and Facebook id. The returned
     * status is passed to the listener unchanged. A cloud error ends the session through
     * onCheckFailed instead.
     */
    private void checkFacebookUser(final String name, final String email, String facebookId, final Map<String, String> authData) {
        Logger.verbose(this, "[FB] validate");
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("facebookId", facebookId);
        ParseCloud.callFunctionInBackground("checkFacebookUser", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    Logger.warn(this, e, "Error while calling CHECK_FACEBOOK_USER");
                    onCheckFailed();
                }
                else {
                    // The cloud result is cast to a HashMap, and FormUtils.getValue reads an
                    // Integer from it that is unboxed to int. What each status value means is left
                    // to the listener.
                    HashMap resultMap = (HashMap) result;
                    int status = FormUtils.getValue(resultMap, Integer.class);
                    Logger.verbose(this, "[FB] CHECK_FACEBOOK_USER returned %d", status);
                    listener.onUserChecked(authData, name, email, status);
                }
            }
        });
    }

    /**
     * The auth callback has three outcomes: an exception goes to onAuthFailed, null authData is
     * treated as a user cancel, and anything else moves on to fetching the profile.
     */
    public void loginAndValidate(Activity activity) {
        Logger.verbose(this, "loginAndValidate");
        ParseFacebookUtils.facebookAuthWithReadAsync(activity, FacebookConfig.permissions, new ParseFacebookUtils.FacebookAuthCallback() {
            @Override
            public void done(final Map<String, String> authData, ParseException e) {
                if (e != null) {
                    Logger.warn(this, e, "[FB] failed to authenticate with facebook");
                    onAuthFailed();

                }
                else if (authData == null) {
                    Logger.verbose(this, "[FB] Login was canceled");
                    onCanceled();
                }
                else {
                    Logger.verbose(this, "[FB] Login succeeded, Fetching profile info");
                    // onAuthenticated fires before the profile is known, so the same listener may
                    // still get onNoProfile or onCheckFailed afterwards.
                    listener.onAuthenticated(authData);
                    // Uses the access token made current by the Facebook sign-in that just
                    // succeeded.
                    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                            String userEmail = null;
                            String name = null;
                            String facebookId = null;
                            // A failed request gives no object, and a JSONException stops reading
                            // at the failing field. The remaining values stay null, so the check
                            // below goes to onNoProfile.
                            if (jsonObject != null) {
                                try {
                                    if (jsonObject.has("email"))
                                        userEmail = jsonObject.getString("email");
                                    if (jsonObject.has("name"))
                                        name = jsonObject.getString("name");
                                    if (jsonObject.has("id"))
                                        facebookId = jsonObject.getString("id");
                                }
                                catch (JSONException e) {
                                    Logger.error(this, e, "[FB] error getting email");
                                }
                            }
                            // All three values must be non-empty. An account that shares no email,
                            // for example, ends here even though authentication succeeded.
                            if (TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(name) || TextUtils.isEmpty(facebookId)) {
                                Logger.verbose(this, "[FB] not able to get profile info");
                                onNoProfile();
                            }
                            else {
                                Logger.verbose(this, "[FB] profile info retrieved: userEmail: %s name: %s facebookId: %s", userEmail, name, facebookId);
                                checkFacebookUser(name, userEmail, facebookId, authData);
                            }
                        }
                    });
                    // The fields are set after the callback is built but before executeAsync,
                    // which is the call that sends the request.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email, name");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        });
    }

    /**
     * Eventos do login
     */
    public interface LoginValidationListener {
        public void onAuthenticated(Map<String, String> authData);
        /**
         * status is the value returned by the cloud function, passed on without interpretation.
         */
        public void onUserChecked(Map<String, String> authData, String name, String email, int status);
        public void onCheckFailed();
        public void onAuthFailed();
        public void onCanceled();
        public void onNoProfile();
    }

}
