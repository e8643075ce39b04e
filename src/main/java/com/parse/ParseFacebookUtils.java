/*
 * Bridges the Facebook SDK's login to Parse's third-party auth under the "facebook" type. A
 * sign-in stores one pending FacebookAuthCallback, and the SDK result reaches the registered
 * FacebookCallback through onActivityResult. finishAuth then hands the built authData to that
 * pending callback once, and the caller passes the authData on to continueFacebookLogin or
 * continueFacebookLink. All state is static and shared across the app.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Facebook authentication for ParseUser: gets Facebook's authData, then logs in, links or unlinks
 * with it. Callbacks run on the main thread.
 */
public class ParseFacebookUtils {
    private static final String AUTH_TYPE = "facebook";

    /**
     * Set by initialize. onActivityResult forwards results into it, so the hosting activity must
     * call onActivityResult for a sign-in to finish.
     */
    private static CallbackManager callbackManager;

    /**
     * The one pending sign-in; only the latest facebookAuthWithReadAsync call is answered.
     */
    private static FacebookAuthCallback authCallback;

    private ParseFacebookUtils() {
    }

    /**
     * Must be called once, before any other method (the Application does it). It registers for the
     * Facebook login results; the context is there for the Facebook SDK's own set-up, which its
     * stand-in does not need.
     */
    public static void initialize(Context context) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                // Builds authData with the keys id, access_token and expiration_date, the expiry
                // formatted by ParseDateFormat.
                Map<String, String> authData = new HashMap<>();
                authData.put("id", token.getUserId());
                authData.put("access_token", token.getToken());
                authData.put("expiration_date", ParseDateFormat.getInstance().format(token.getExpires()));
                finishAuth(authData, null);
            }

            @Override
            public void onCancel() {
                finishAuth(null, null);
            }

            @Override
            public void onError(FacebookException error) {
                finishAuth(null, new ParseException(error));
            }
        });
    }

    /**
     * Clears the pending callback before calling it, so each sign-in is answered at most once and
     * the callback may start a new one. A cancel gives (null, null) and an error gives (null,
     * exception).
     */
    private static void finishAuth(Map<String, String> authData, ParseException e) {
        FacebookAuthCallback callback = authCallback;
        authCallback = null;
        if (callback != null) {
            callback.done(authData, e);
        }
    }

    /**
     * Signs in to Facebook. The callback gets the authData, or null authData and no error when the
     * user cancels.
     */
    public static void facebookAuthWithReadAsync(Activity activity, Collection<String> permissions,
            FacebookAuthCallback callback) {
        // Replaces any pending callback; an earlier sign-in that has not finished then gets no
        // answer.
        authCallback = callback;
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void continueFacebookLogin(Map<String, String> authData, LogInCallback callback) {
        // Logs in with the facebook type, and the result or error reaches the callback on the main
        // thread.
        ParseTaskUtils.callbackOnMainThreadAsync(ParseUser.logInWithInBackground(AUTH_TYPE, authData), callback);
    }

    public static void continueFacebookLink(final ParseUser user, Map<String, String> authData,
            LogInCallback callback) {
        // linkWithInBackground yields no value, so onSuccess maps it to the same user to fit the
        // LogInCallback. A failed link skips that mapping and passes its error on.
        ParseTaskUtils.callbackOnMainThreadAsync(
                user.linkWithInBackground(AUTH_TYPE, authData).onSuccess(new Continuation<Void, ParseUser>() {
                    @Override
                    public ParseUser then(Task<Void> task) {
                        return user;
                    }
                }), callback);
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void unlinkInBackground(ParseUser user, SaveCallback callback) {
        ParseTaskUtils.callbackOnMainThreadAsync(user.unlinkFromInBackground(AUTH_TYPE), callback);
    }

    /**
     * Ends the Facebook session only; the Parse user stays logged in.
     */
    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public interface FacebookAuthCallback {
        void done(Map<String, String> authData, ParseException e);
    }
}
