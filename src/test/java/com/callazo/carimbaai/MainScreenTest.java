/*
 * Checks the ways off the main screen: logout from the menu, a session the backend no longer
 * accepts, and the licences dialog. Each test signs a fresh user up, opens CarimbaAiActivity,
 * drives its menu through Robolectric and reads the next started intent.
 */
package com.callazo.carimbaai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.callazo.carimbaai.card.CardPresenter;
import com.callazo.carimbaai.login.PreLoginActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

public class MainScreenTest extends AppCase {

    /** The next screen started, past the store list's request for location permission. */
    static String nextScreen() {
        Intent next = nextStarted();
        // A started intent without a component is skipped by recursing; the first intent with a
        // component is the screen that was opened.
        return next.getComponent() != null ? next.getComponent().getClassName() : nextScreen();
    }

    @Test
    public void logoutClearsCachesAndUserAndOpensPreLogin() throws Exception {
        loggedInUser(uniqueEmail(), "secret1");
        CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
        // A CACHE_ELSE_NETWORK find stores its result in Parse's query cache, so the test can show
        // that logout empties that cache.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Customer")
                .setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.find();
        assertTrue(query.hasCachedResult());
        CardPresenter cards = PresenterCache.getInstance().getCard();
        // The cache answers the same presenter until it is cleared; after logout a new instance
        // must come back.
        assertSame(cards, PresenterCache.getInstance().getCard());

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertFalse(query.hasCachedResult());
        assertNotSame(cards, PresenterCache.getInstance().getCard());
        // Logout completes in the background, so the current user is gone only after waiting.
        waitUntil(() -> ParseUser.getCurrentUser() == null);
        assertEquals(PreLoginActivity.class.getName(), nextScreen());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidSessionOpensPreLogin() throws Exception {
        ParseUser user = loggedInUser(uniqueEmail(), "secret1");
        String where = new JSONObject().put("sessionToken", user.getSessionToken()).toString();
        // Deleting the session row with the master key leaves the SDK holding a token the backend
        // rejects, and the activity must notice this and leave.
        String session = rest("GET", "classes/_Session?where=" + URLEncoder.encode(where, "UTF-8"),
                null).getJSONArray("results").getJSONObject(0).getString("objectId");
        rest("DELETE", "classes/_Session/" + session, null);

        CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
        waitUntil(activity::isFinishing);
        assertEquals(PreLoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void licencesDialogLoadsTheBundledPage() throws Exception {
        loggedInUser(uniqueEmail(), "secret1");
        CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
        shadowOf(activity).clickMenuItem(R.id.action_licenses);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("licenses");
        ViewGroup custom = dialog.getDialog().findViewById(R.id.custom);
        WebView page = (WebView) custom.getChildAt(0);
        assertEquals("file:///android_asset/open_source_licenses.html",
                shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if it is not bundled, so this proves the loaded URL points at a
        // page that exists.
        RuntimeEnvironment.getApplication().getAssets().open("open_source_licenses.html").close();
    }
}
