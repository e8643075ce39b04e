/*
 * Shared base for the Robolectric tests. It seeds the backend over plain HTTP with the master key,
 * signs users up there and logs them in through the Parse SDK, then opens activities and drives
 * the main looper until background Parse work shows up on screen. A test usually calls
 * loggedInUser first, then creates rows with create and the pointer, date and geo encoders, then
 * opens a screen and calls waitUntil until a view changes. resetStatics runs after every test, so
 * the presenter cache and Parse's static state never carry over to the next test.
 */
package com.callazo.carimbaai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: they run in Robolectric against the backend stand-in
 * (stubs/backend/start.sh), which they seed through its REST API with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String SERVER = "http://localhost:1337/parse/";

    /**
     * Runs after each test so a presenter or current user held in static state by one test cannot
     * leak into the next.
     */
    @After
    public void resetStatics() {
        PresenterCache.getInstance().clear();
        ParseReset.reset();
    }

    /** Runs main-thread work until the condition holds, while Parse works in the background. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass idles the main looper to run callbacks that Parse posted, then sleeps
            // briefly so its background threads can answer; the condition is checked again before
            // the twenty-second limit ends the test.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs the callbacks posted by the same answer that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background answers arrive for a while, for checks that something did not happen. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Always waits the whole span, which must stay under waitUntil's twenty-second limit or
        // the call fails.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    public static Intent nextStarted() {
        // Takes the next recorded activity intent off Robolectric's list and answers null when
        // none is left, so each start is seen once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static String uniqueEmail() {
        // The first eight characters of a random UUID, so repeated runs against the same backend
        // do not sign up the same username twice.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs a new user up on the backend and logs it in here; the backend adds its Customer. */
    public static ParseUser loggedInUser(String email, String password) throws Exception {
        JSONObject user = new JSONObject().put("username", email).put("password", password)
                .put("email", email).put("fullName", "Test User");
        // The REST sign-up fails with an AssertionError if the username already exists; the SDK
        // login then makes this user the app's current one.
        rest("POST", "users", user);
        return ParseUser.logIn(email, password);
    }

    /** A pointer for REST bodies. */
    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className)
                .put("objectId", objectId);
    }

    public static JSONObject date(String iso) throws Exception {
        return new JSONObject().put("__type", "Date").put("iso", iso);
    }

    public static JSONObject geo(double latitude, double longitude) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude)
                .put("longitude", longitude);
    }

    public static String create(String className, JSONObject body) throws Exception {
        return rest("POST", "classes/" + className, body).getString("objectId");
    }

    public static String customerOf(ParseUser user) throws Exception {
        // Finds the Customer whose belongsTo points at the user; the JSON where clause must be
        // URL-encoded into the query string.
        String where = new JSONObject().put("belongsTo", pointer("_User", user.getObjectId())).toString();
        JSONArray results = rest("GET", "classes/Customer?where="
                + java.net.URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        // Takes the first match; with no match, getJSONObject(0) throws a JSONException.
        return results.getJSONObject(0).getString("objectId");
    }

    /** One REST call with the master key; answers the JSON body, or fails on an error status. */
    public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "carimbaai");
        connection.setRequestProperty("X-Parse-Master-Key", "carimbaai-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sends the request and reads the status; error answers come through the error stream, so
        // the status decides which stream is read.
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status >= 400) {
            // An AssertionError fails the calling test and reports the method, the path and the
            // backend's error text.
            throw new AssertionError(method + " " + path + ": " + text);
        }
        return new JSONObject(text);
    }
}
