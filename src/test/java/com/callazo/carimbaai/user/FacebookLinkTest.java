/*
 * Drives the link and unlink buttons on UserProfileActivity for a user who signed up by email,
 * checking both the screen and the backend. Each test logs in a fresh email user and waits for the
 * profile to load. It then sets a Facebook test account and clicks. It then checks
 * ParseFacebookUtils.isLinked, the button visibility, any alert text, and the backend's
 * checkFacebookUser status or stored fullName.
 */
package com.callazo.carimbaai.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.CarimbaAiApplication;
import com.callazo.carimbaai.R;
import com.facebook.login.LoginManager;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.UUID;

/** Linking and unlinking Facebook from the profile of an email user. */
public class FacebookLinkTest extends AppCase {

    /**
     * Clears the Facebook test account so it does not carry over to the next test.
     */
    @After
    public void signOutOfFacebook() {
        LoginManager.clearTestAccount();
    }

    private static UserProfileActivity openProfile(String email) {
        UserProfileActivity activity = open(UserProfileActivity.class, null).get();
        // The email field fills asynchronously, so the test waits until it shows this user's
        // email, which means the profile has loaded.
        waitUntil(() -> email.equals(((EditText) activity.findViewById(R.id.email)).getText().toString()));
        return activity;
    }

    /**
     * Linked and unlinked states must agree in three places: the Parse user, and the two buttons,
     * which are never both visible.
     */
    private static void assertLinked(UserProfileActivity activity, boolean linked) {
        assertEquals(linked, ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals(linked ? View.GONE : View.VISIBLE, activity.findViewById(R.id.link_fb_button).getVisibility());
        assertEquals(linked ? View.VISIBLE : View.GONE, activity.findViewById(R.id.unlink_fb_button).getVisibility());
    }

    private static void click(UserProfileActivity activity, int id, int awaitedId) {
        activity.findViewById(id).performClick();
        // A click counts as done when the opposite button becomes visible.
        waitUntil(() -> activity.findViewById(awaitedId).getVisibility() == View.VISIBLE);
    }

    /** Waits for the alert dialog, removes it and answers its message. */
    private static String alertMessage(UserProfileActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        waitUntil(() -> fm.findFragmentByTag("alert_dialog") != null);
        Fragment alert = fm.findFragmentByTag("alert_dialog");
        // The dialog is removed at once with commitNow, so the next alertMessage call in the same
        // test waits for a new dialog instead of reading the old one.
        fm.beginTransaction().remove(alert).commitNow();
        return alert.getArguments().getString("message");
    }

    /** The backend's own answer for that Facebook id: 2 while a user is linked to it. */
    private static int backendStatus(String facebookId) throws Exception {
        return rest("POST", "functions/checkFacebookUser", new JSONObject().put("facebookId", facebookId))
                .getJSONObject("result").getInt("status");
    }

    private static String backendName(ParseUser user) {
        try {
            // Checked exceptions are rethrown unchecked so the call can sit inside a waitUntil
            // condition.
            return rest("GET", "users/" + user.getObjectId(), null).optString("fullName");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void linkingANewAccountSavesItsNameAndUnlinkUndoesTheLink() throws Exception {
        String email = uniqueEmail();
        ParseUser user = loggedInUser(email, "secret1");
        String facebookId = "fb" + UUID.randomUUID();
        // The Facebook email differs from the user's own but belongs to nobody, so the link is
        // allowed.
        LoginManager.setTestAccount(facebookId, "Face Book", uniqueEmail());
        UserProfileActivity activity = openProfile(email);
        assertLinked(activity, false);

        click(activity, R.id.link_fb_button, R.id.unlink_fb_button);
        assertLinked(activity, true);
        assertEquals("Face Book", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        // The backend write trails the screen update, so the test polls until fullName is stored.
        waitUntil(() -> "Face Book".equals(backendName(user)));
        assertEquals(2, backendStatus(facebookId));

        click(activity, R.id.unlink_fb_button, R.id.link_fb_button);
        assertLinked(activity, false);
        // After unlinking, the backend no longer maps that Facebook id to a user.
        assertEquals(0, backendStatus(facebookId));
    }

    @Test
    public void linkRefusesAnotherUsersEmailOrFacebookAccountAndTakesTheOwnEmail() throws Exception {
        String email = uniqueEmail();
        loggedInUser(email, "secret1");
        UserProfileActivity activity = openProfile(email);

        String otherEmail = uniqueEmail();
        rest("POST", "users", new JSONObject().put("username", otherEmail).put("password", "secret1")
                .put("email", otherEmail));
        // The Facebook email belongs to another existing user, so linking must be refused with
        // that address in the dialog.
        LoginManager.setTestAccount("fb" + UUID.randomUUID(), "Other", otherEmail);
        activity.findViewById(R.id.link_fb_button).performClick();
        assertEquals(activity.getString(R.string.user_exists_dialog_text, otherEmail), alertMessage(activity));
        assertLinked(activity, false);

        String takenId = "fb" + UUID.randomUUID();
        // Another user signs up with this Facebook id through authData, so the id is already
        // taken.
        rest("POST", "users", new JSONObject().put("authData", new JSONObject().put("facebook",
                new JSONObject().put("id", takenId).put("access_token", "token"))));
        LoginManager.setTestAccount(takenId, "Taken", uniqueEmail());
        activity.findViewById(R.id.link_fb_button).performClick();
        assertEquals(activity.getString(R.string.facebook_already_linked_dialog_text), alertMessage(activity));
        assertLinked(activity, false);

        // A Facebook email equal to the user's own email is accepted.
        LoginManager.setTestAccount("fb" + UUID.randomUUID(), "Own", email);
        click(activity, R.id.link_fb_button, R.id.unlink_fb_button);
        assertLinked(activity, true);
    }

    @Test
    public void aFailedLinkHidesTheProgressAndLeavesTheLinkButtonEnabled() throws Exception {
        String email = uniqueEmail();
        loggedInUser(email, "secret1");
        UserProfileActivity activity = openProfile(email);
        // A null email makes the link fail. The progress dialog must be gone and the button usable
        // again for a retry.
        LoginManager.setTestAccount("fb" + UUID.randomUUID(), "No Mail", null);
        activity.findViewById(R.id.link_fb_button).performClick();
        assertEquals(activity.getString(R.string.facebook_link_failed), alertMessage(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        assertTrue(activity.findViewById(R.id.link_fb_button).isEnabled());
        assertLinked(activity, false);
    }
}
