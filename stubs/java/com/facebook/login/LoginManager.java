// Stand-in for the Facebook SDK's LoginManager: Facebook sign-in is not rebuilt. No account is
// signed in on the device until a test calls setTestAccount.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the device's Facebook account. Without one, the login is canceled; with one, it
 * succeeds with a new token for that account, which becomes the current AccessToken. The result
 * reaches the registered callback on the main thread after the call.
 */
public final class LoginManager {
    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager instance;

    private static JSONObject testAccount;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Signs the given account in on the device; name and email may be null (the account does not
     * share them).
     */
    public static void setTestAccount(String id, String name, String email) {
        try {
            testAccount = new JSONObject().put("id", id).putOpt("name", name).putOpt("email", email);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Signs the device's account out and drops the current token.
     */
    public static void clearTestAccount() {
        testAccount = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The signed-in account's profile (id, and name and email when it has them), or null.
     */
    public static JSONObject getTestAccount() {
        return testAccount;
    }

    /**
     * The CallbackManager is ignored here, whereas the SDK routes the login result through it from
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity and permissions are ignored: no login screen opens and the token records no
     * granted permissions, unlike the SDK.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (testAccount == null) {
                    callback.onCancel();
                } else {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                            testAccount.optString("id"),
                            new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * Only drops the token; the SDK's logOut also clears the current Profile, and the test account
     * stays signed in here.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
