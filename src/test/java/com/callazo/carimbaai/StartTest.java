/*
 * Follows app start. With nobody logged in, the splash screen leads to the main screen, which
 * moves on to PreLogin. With a user logged in, the main screen holds three pages and shows the
 * upgrade dialog only once the backend's dbVersion rises above 1.
 */
package com.callazo.carimbaai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.callazo.carimbaai.login.PreLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppCase {

    @Test
    public void splashWithNobodyLoggedInEndsOnPreLogin() {
        open(SplashActivity.class, null);
        // The splash screen hands off to the main screen, and it is the main screen that sends a
        // logged-out user to PreLogin.
        Intent main = nextStarted();
        assertEquals(CarimbaAiActivity.class.getName(), main.getComponent().getClassName());
        open(CarimbaAiActivity.class, main);
        assertEquals(PreLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInUserSeesTheThreeListsAndTheUpgradeDialogOnlyAboveVersionOne() throws Exception {
        loggedInUser(uniqueEmail(), "secret1");
        // The backend holds one BackendInfo row: drop any that an earlier run left.
        JSONArray left = rest("GET", "classes/BackendInfo", null).getJSONArray("results");
        for (int i = 0; i < left.length(); i++) {
            rest("DELETE", "classes/BackendInfo/" + left.getJSONObject(i).getString("objectId"), null);
        }
        String info = create("BackendInfo", new JSONObject().put("dbVersion", 1));
        try {
            CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
            ViewPager pager = activity.findViewById(R.id.pager);
            assertEquals(3, pager.getAdapter().getCount());
            // Waits long enough for the version check to answer, because here the test checks that
            // no dialog appears.
            idleFor(1500);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("upgrade_dialog"));

            rest("PUT", "classes/BackendInfo/" + info, new JSONObject().put("dbVersion", 2));
            // Only a screen opened after the version was raised to 2 reads the new value.
            CarimbaAiActivity upgraded = open(CarimbaAiActivity.class, null).get();
            waitUntil(() -> upgraded.getSupportFragmentManager().findFragmentByTag("upgrade_dialog") != null);
        } finally {
            // Deleted in finally so a failed run leaves no extra row for later runs.
            rest("DELETE", "classes/BackendInfo/" + info, null);
        }
    }
}
