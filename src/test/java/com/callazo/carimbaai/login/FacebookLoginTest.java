/*
 * Drives the Facebook button on PreLoginActivity and checks each outcome against the backend's
 * answer. Each test may set a test account with LoginManager, click the button, then wait for
 * either the "alert_dialog" fragment or the start of CarimbaAiActivity. The failure paths must
 * leave the login form visible with the progress hidden and no current ParseUser. The @After hook
 * clears the test account, so each test starts with no Facebook account unless it sets one.
 */
package com.callazo.carimbaai.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.CarimbaAiActivity;
import com.callazo.carimbaai.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.UUID;

/** Facebook login from PreLoginActivity, through the Facebook stand-in and the backend's check. */
public class FacebookLoginTest extends AppCase {

    /**
     * Runs after every test so an account set by one test cannot leak into the next, including the
     * one left by the sign-up and re-login test.
     */
    @After
    public void signOutOfFacebook() {
        LoginManager.clearTestAccount();
    }

    /**
     * Opens a fresh PreLoginActivity for each call, so the re-login step in the sign-up test gets
     * a new screen rather than the one that already finished.
     */
    private static PreLoginActivity clickFacebookLogin() {
        PreLoginActivity activity = open(PreLoginActivity.class, null).get();
        activity.findViewById(R.id.fb_login_button).performClick();
        return activity;
    }

    /**
     * Every failure path must restore the form: the progress view gone and the form visible again.
     */
    private static void assertFormShown(PreLoginActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }

    /** Waits for the alert dialog and answers its message. */
    private static String alertMessage(PreLoginActivity activity) {
        // The dialog is added asynchronously after the login callbacks, so the test polls for the
        // tag before reading its "message" argument.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("alert_dialog") != null);
        return activity.getSupportFragmentManager().findFragmentByTag("alert_dialog")
                .getArguments().getString("message");
    }

    /**
     * Polls the started intents until one targets CarimbaAiActivity, which is how a successful
     * login shows up.
     */
    private static void waitForMain() {
        waitUntil(() -> {
            Intent next = nextStarted();
            return next != null && next.getComponent().getClassName().equals(CarimbaAiActivity.class.getName());
        });
    }

    @Test
    public void withoutAccountTheLoginIsCanceledQuietly() {
        PreLoginActivity activity = clickFacebookLogin();
        // With no test account nothing will ever arrive to wait for, so the test idles a fixed
        // second before checking that no dialog and no activity appeared.
        idleFor(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("alert_dialog"));
        assertNull(nextStarted());
        assertFormShown(activity);
    }

    @Test
    public void accountWithoutEmailShowsTheEmailMissingDialog() {
        // A null email makes the account lack the field the login needs, which must produce the
        // email-missing text and no current user.
        LoginManager.setTestAccount("fb" + UUID.randomUUID(), "No Mail", null);
        PreLoginActivity activity = clickFacebookLogin();
        assertEquals(activity.getString(R.string.facebook_not_able_to_get_email_error), alertMessage(activity));
        assertFormShown(activity);
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aFailedProfileRequestShowsTheEmailMissingDialog() {
        LoginManager.setTestAccount("fb" + UUID.randomUUID(), "Face Book", uniqueEmail());
        PreLoginActivity activity = clickFacebookLogin();
        // Signs the account out once the sign-in has sent the profile request, which then fails.
        while (AccessToken.getCurrentAccessToken() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        LoginManager.clearTestAccount();
        assertEquals(activity.getString(R.string.facebook_not_able_to_get_email_error), alertMessage(activity));
        assertFormShown(activity);
    }

    @Test
    public void newAccountSignsUpLinkedAndLogsInAgainLater() throws Exception {
        String facebookId = "fb" + UUID.randomUUID();
        String email = uniqueEmail();
        // Unique id and email keep the backend from matching a user left by an earlier run.
        LoginManager.setTestAccount(facebookId, "Face Book", email);
        clickFacebookLogin();
        waitForMain();
        ParseUser user = ParseUser.getCurrentUser();
        // The new user takes the Facebook email as both username and email, and takes the Facebook
        // name as fullName.
        assertEquals(email, user.getUsername());
        assertEquals(email, user.getEmail());
        assertEquals("Face Book", user.getString("fullName"));
        assertTrue(ParseFacebookUtils.isLinked(user));

        // Status 2: the backend now knows that Facebook id, so the next login logs that user in.
        String userId = user.getObjectId();
        ParseUser.logOut();
        clickFacebookLogin();
        waitForMain();
        // The same objectId proves the second login reused the linked user rather than signing up
        // a second one.
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void emailUserWithTheSameEmailGetsTheUserExistsDialog() throws Exception {
        String email = uniqueEmail();
        // Creates a plain email user with the same address first, so the Facebook sign-up collides
        // with it and must be refused with the address formatted into the dialog text.
        rest("POST", "users", new JSONObject().put("username", email).put("password", "secret1").put("email", email));
        LoginManager.setTestAccount("fb" + UUID.randomUUID(), "Face Book", email);
        PreLoginActivity activity = clickFacebookLogin();
        assertEquals(activity.getString(R.string.user_exists_dialog_text, email), alertMessage(activity));
        assertFormShown(activity);
        assertNull(ParseUser.getCurrentUser());
        assertNull(nextStarted());
    }
}
