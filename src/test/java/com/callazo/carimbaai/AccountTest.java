/*
 * Drives the account screens end to end against the test backend. It types into the real form
 * fields, clicks buttons and menu items, and waits for asynchronous results either on screen or by
 * reading the backend through rest. The helpers at the top find views by id, read text or errors,
 * and create a registered account up front. Another helper replays a child activity's OK result
 * into PreLoginActivity, so tests can check that PreLogin then opens the main screen with a
 * cleared task.
 */
package com.callazo.carimbaai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.callazo.carimbaai.login.LoginActivity;
import com.callazo.carimbaai.login.PreLoginActivity;
import com.callazo.carimbaai.signup.SignUpActivity;
import com.callazo.carimbaai.user.UserProfileActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Sign-up, email login, password reset and the profile. */
public class AccountTest extends AppCase {

    private static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing error into the text "null", so comparing against a message
     * works while the error is still unset.
     */
    private static String error(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getError());
    }

    /** Clicks, then waits until the field shows the error given by the string resource. */
    private static void clickAndExpect(View root, int button, int field, int message) {
        root.findViewById(button).performClick();
        String expected = root.getContext().getString(message);
        // Compares the message text, not just whether an error exists, so each step tells which
        // validation fired.
        waitUntil(() -> expected.equals(error(root, field)));
    }

    private static String registered() throws Exception {
        String email = uniqueEmail();
        // Creates the account directly on the backend with password secret1 and full name Test
        // User. The email doubles as username, so login tests can use it unchanged.
        rest("POST", "users", new JSONObject().put("username", email).put("password", "secret1")
                .put("email", email).put("fullName", "Test User"));
        return email;
    }

    /** Clicks PreLogin's button; answers the screen it starts for a result. */
    private static ShadowActivity.IntentForResult startedForResult(PreLoginActivity preLogin, int button) {
        preLogin.findViewById(button).performClick();
        // Returns only the next activity started for a result; its intent opens the child screen
        // and is used again when the result is replayed.
        return shadowOf(preLogin).getNextStartedActivityForResult();
    }

    private static void assertMainOpensOnOk(PreLoginActivity preLogin, ShadowActivity.IntentForResult started,
                                            Activity finished) {
        // The child must finish with RESULT_OK. The same result is then delivered back to PreLogin
        // by hand, and PreLogin's next start must be the main activity with CLEAR_TASK set.
        waitUntil(finished::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
        shadowOf(preLogin).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent main = nextStarted();
        assertEquals(CarimbaAiActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void signUpFromPreLoginLogsTheNewUserAndOpensMain() {
        PreLoginActivity preLogin = open(PreLoginActivity.class, null).get();
        ShadowActivity.IntentForResult started = startedForResult(preLogin, R.id.sign_up_button);
        SignUpActivity signUp = open(SignUpActivity.class, started.intent).get();
        View form = root(signUp);
        String email = uniqueEmail();
        type(form, R.id.email, email);
        type(form, R.id.email_confirmation, email);
        type(form, R.id.first_name, "Ann Lee");
        type(form, R.id.password, "secret1");
        type(form, R.id.confirm_password, "secret1");
        form.findViewById(R.id.sign_up_button).performClick();

        assertMainOpensOnOk(preLogin, started, signUp);
        // Beyond opening main, the new user must be the current Parse user with the typed full
        // name. An AppEventsLogger log line beginning with new_user_created must also mention the
        // email.
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals("Ann Lee", ParseUser.getCurrentUser().getString("fullName"));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream()
                .anyMatch(log -> log.msg.startsWith("new_user_created") && log.msg.contains(email)));
    }

    @Test
    public void signUpReportsTheFirstFailedCheckOnItsFieldAndATakenEmail() throws Exception {
        // Each step fixes only the field the last error pointed at, so the next click shows which
        // check comes next. The order is required email, email format, email confirmation, name,
        // password, confirmation and password match, and only then the backend's taken-email
        // answer.
        String taken = registered();
        View form = root(open(SignUpActivity.class, SignUpActivity.createIntent(
                RuntimeEnvironment.getApplication())).get());
        int button = R.id.sign_up_button;
        clickAndExpect(form, button, R.id.email, R.string.error_field_required);
        type(form, R.id.email, "ann@");
        clickAndExpect(form, button, R.id.email, R.string.error_invalid_email);
        type(form, R.id.email, taken);
        type(form, R.id.email_confirmation, "other@example.com");
        clickAndExpect(form, button, R.id.email, R.string.error_email_mismatch);
        type(form, R.id.email_confirmation, taken);
        clickAndExpect(form, button, R.id.first_name, R.string.error_field_required);
        type(form, R.id.first_name, "Ann");
        clickAndExpect(form, button, R.id.password, R.string.error_field_required);
        type(form, R.id.password, "secret1");
        clickAndExpect(form, button, R.id.confirm_password, R.string.error_field_required);
        type(form, R.id.confirm_password, "secret2");
        // A mismatch between the two passwords is reported on the password field, not on the
        // confirmation.
        clickAndExpect(form, button, R.id.password, R.string.error_password_mismatch);
        type(form, R.id.confirm_password, "secret1");
        clickAndExpect(form, button, R.id.email, R.string.error_user_already_registered);
        // After the backend rejects the email, the form content is visible again for correction.
        assertEquals(View.VISIBLE, form.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void emailLoginFromPreLoginOpensMain() throws Exception {
        String email = registered();
        PreLoginActivity preLogin = open(PreLoginActivity.class, null).get();
        ShadowActivity.IntentForResult started = startedForResult(preLogin, R.id.normal_login_button);
        LoginActivity login = open(LoginActivity.class, started.intent).get();
        type(root(login), R.id.email, email);
        type(root(login), R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();

        assertMainOpensOnOk(preLogin, started, login);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }

    @Test
    public void loginReportsFieldErrorsAndAWrongPasswordOnThePasswordField() throws Exception {
        String email = registered();
        LoginActivity login = open(LoginActivity.class, null).get();
        View form = root(login);
        int button = R.id.email_sign_in_button;
        clickAndExpect(form, button, R.id.email, R.string.error_field_required);
        type(form, R.id.email, "ann@");
        clickAndExpect(form, button, R.id.email, R.string.error_invalid_email);
        type(form, R.id.email, email);
        clickAndExpect(form, button, R.id.password, R.string.error_field_required);
        type(form, R.id.password, "wrong1");
        // A wrong password gets the credentials error on the password field; no user is logged in
        // and the screen stays open.
        clickAndExpect(form, button, R.id.password, R.string.error_incorrect_credentials);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(login.isFinishing());
    }

    /** Opens the reset dialog from LoginActivity's "forgot password" with the email typed there. */
    private static ResetPasswordFragment forgotPassword(String typed) {
        LoginActivity login = open(LoginActivity.class, null).get();
        type(root(login), R.id.email, typed);
        login.findViewById(R.id.forgot_password_button).performClick();
        // Idling the main looper lets the dialog's fragment transaction run, so the dialog can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (ResetPasswordFragment) login.getSupportFragmentManager()
                .findFragmentByTag("reset_password_dialog");
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        String email = registered();
        ResetPasswordFragment dialog = forgotPassword(email);
        // The dialog starts with the email that was typed on the login screen.
        assertEquals(email, text(dialog.getView(), R.id.email));
        dialog.getView().findViewById(R.id.ok).performClick();

        // The dialog closes and a toast confirms the mail. The mail itself is checked by its "to"
        // field in the mails file the test backend writes.
        waitUntil(() -> !dialog.isAdded());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_reset_email_sent),
                ShadowToast.getTextOfLatestToast());
        Path mails = Paths.get("stubs/backend/mails.jsonl");
        waitUntil(() -> {
            try {
                return Files.exists(mails) && Files.readString(mails).contains("\"to\":\"" + email + "\"");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void resetReportsEmptyInvalidAndUnknownEmails() {
        // Starts with an empty email, so the first click reports the field as required; a
        // well-formed but unregistered address gets email_not_registered.
        View form = forgotPassword("").getView();
        clickAndExpect(form, R.id.ok, R.id.email, R.string.error_field_required);
        type(form, R.id.email, "ann@");
        clickAndExpect(form, R.id.ok, R.id.email, R.string.error_invalid_email);
        type(form, R.id.email, uniqueEmail());
        clickAndExpect(form, R.id.ok, R.id.email, R.string.email_not_registered);
        assertEquals(View.VISIBLE, form.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void profileFromMainShowsSavesAndOffersTheReset() throws Exception {
        String email = uniqueEmail();
        // The logged-in user starts with full name Test User and no phone, which the profile must
        // show once loaded.
        ParseUser user = loggedInUser(email, "secret1");
        CarimbaAiActivity main = open(CarimbaAiActivity.class, null).get();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        UserProfileActivity profile = open(UserProfileActivity.class, nextStarted()).get();
        View form = root(profile);
        // The profile fills its fields asynchronously, so the email is awaited before the other
        // fields are read.
        waitUntil(() -> email.equals(text(form, R.id.email)));
        assertEquals("Test User", text(form, R.id.name));
        assertEquals("", text(form, R.id.phone));

        form.findViewById(R.id.reset_password_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ResetPasswordFragment reset = (ResetPasswordFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("reset_password_dialog");
        // The profile's reset dialog is prefilled with the user's email, and cancel closes it
        // without sending.
        assertEquals(email, text(reset.getView(), R.id.email));
        reset.getView().findViewById(R.id.cancel).performClick();

        type(form, R.id.name, "Ann Lee");
        type(form, R.id.phone, "555-0101");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // Saving finishes the profile at once. The stored values are then polled on the backend:
        // fullName on the user and phoneNumber on that user's Customer row.
        assertTrue(profile.isFinishing());
        String customer = "classes/Customer/" + customerOf(user);
        waitUntil(() -> {
            try {
                return "Ann Lee".equals(rest("GET", "users/" + user.getObjectId(), null).optString("fullName"))
                        && "555-0101".equals(rest("GET", customer, null).optString("phoneNumber"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
