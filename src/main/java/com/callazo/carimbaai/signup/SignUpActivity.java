package com.callazo.carimbaai.signup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.a.AnalyticsTracker;
import com.callazo.carimbaai.util.AlertDialogFragment;
import com.callazo.carimbaai.util.FormUtils;

/** Allows users to create a new account on the system. */
public class SignUpActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogListener, SignUpPresenter.SignUpView {

   /**
    * Created and attached in onCreate, detached in onDestroy; null before onCreate runs.
    */
   private       SignUpPresenter presenter;
   // View
   private       View            contentView               = null;
   private       EditText        emailField                = null;
   private       EditText        emailConfirmationField    = null;
   private       EditText        firstNameField            = null;
   private       EditText        passwordField             = null;
   private       EditText        confirmPasswordField      = null;
   private       Button          signUpButton              = null;
   private       View            progressView              = null;

   /**
    * Creates the Sign up intent.
    *
    * @param context the base context.
    * @return the sign up intent.
    */
   public static Intent createIntent(Context context) {
      // A null default email adds no "email" extra, so the email field starts empty.
      return createIntent(context, null);
   }

   /**
    * Creates the Sign up intent with default email.
    *
    * @param context      the base context.
    * @param defaultEmail the default email to be filled in the screen.
    * @return the sign up intent.
    */
   public static Intent createIntent(Context context, String defaultEmail) {
      Intent intent = new Intent(context, SignUpActivity.class);
      // Null or empty emails are left out. onCreate then reads null from getStringExtra, and
      // setText(null) shows an empty field.
      if (!TextUtils.isEmpty(defaultEmail)) {
         intent.putExtra("email", defaultEmail);
      }
      return intent;
   }

   /** Shows the progress UI and hides the sign-up form. */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
   private void showProgress(final boolean show) {
      // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
      // for very easy animations. If available, use these APIs to fade-in
      // the progress spinner.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
         // Both fades use this platform duration, so the form and the spinner finish together.
         int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

         // Visibility is set before the fade and again when it ends. setListener replaces the
         // animator's previous listener, so a quick opposite call wins and no stale end callback
         // flips the view back.
         contentView.setVisibility(show ? View.GONE : View.VISIBLE);
         contentView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               contentView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
         });

         progressView.setVisibility(show ? View.VISIBLE : View.GONE);
         progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
         });
      } else {
         // The ViewPropertyAnimator APIs are not available, so simply show
         // and hide the relevant UI components.
         progressView.setVisibility(show ? View.VISIBLE : View.GONE);
         contentView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
   }

   /**
    * Shows an error dialog with the given message.
    *
    * @param messageId to be displayed in the dialog.
    */
   private void showErrorDialog(int messageId) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      // The title is always the generic error title; only the message changes with messageId.
      AlertDialogFragment newFragment = AlertDialogFragment.newInstanceFromResources(this, R.string.error_dialog_title,
                                                                                     messageId, 0);
      newFragment.show(fragmentManager, "alert_dialog");
   }

   /**
    * Must run before setContentView, because Window.requestFeature fails once content has been
    * added.
    */
   private void configureWindow() {
      // Action bar overlays the content.
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
      getSupportActionBar().hide();
   }

   /**
    * Shows the given error on the matching field or in a dialog.
    *
    * @param validationError to be displayed.
    */
   @Override
   public void showError(int validationError) {
      // Every error path first restores the form, since submitSignUp showed the progress before
      // validating.
      showProgress(false);

      // Parse error codes and the presenter's own codes 1001–1004 share this switch, so the two
      // sets must not overlap.
      switch (validationError) {
         case ParseException.CONNECTION_FAILED:
            showErrorDialog(R.string.error_network_failed);
            break;
         case ParseException.INVALID_EMAIL_ADDRESS:
            this.emailField.setError(getString(R.string.error_invalid_email));
            FormUtils.hideKeyboard(this, this.emailField);
            break;
         // The presenter uses the email as the username, so username errors are reported on the
         // email field.
         case ParseException.USERNAME_MISSING:
         case ParseException.EMAIL_MISSING:
            this.emailField.setError(getString(R.string.error_field_required));
            FormUtils.hideKeyboard(this, this.emailField);
            break;
         case ParseException.PASSWORD_MISSING:
            this.passwordField.setError(getString(R.string.error_field_required));
            FormUtils.hideKeyboard(this, this.passwordField);
            break;
         // An address already in use fails as either a taken username or a taken email; both point
         // at the email field.
         case ParseException.USERNAME_TAKEN:
         case ParseException.EMAIL_TAKEN:
            emailField.setError(getString(R.string.error_user_already_registered));
            FormUtils.hideKeyboard(this, this.emailField);
            break;
         // The confirmation codes come only from local validation, never from the server.
         case SignUpPresenter.ERROR_PASSWORD_CONFIRMATION_MISSING:
            this.confirmPasswordField.setError(getString(R.string.error_field_required));
            FormUtils.hideKeyboard(this, this.confirmPasswordField);
            break;
         case SignUpPresenter.ERROR_PASSWORD_MISMATCH:
            this.passwordField.setError(getString(R.string.error_password_mismatch));
            FormUtils.hideKeyboard(this, this.passwordField);
            break;
         case SignUpPresenter.ERROR_FULL_NAME_MISSING:
            this.firstNameField.setError(getString(R.string.error_field_required));
            FormUtils.hideKeyboard(this, this.firstNameField);
            break;
         case SignUpPresenter.ERROR_EMAIL_MISMATCH:
            this.emailField.setError(getString(R.string.error_email_mismatch));
            FormUtils.hideKeyboard(this, this.emailField);
            break;
         // Any code not listed, including unlisted server errors, falls back to a generic dialog.
         default:
            showErrorDialog(R.string.error_generic);
            break;
      }
   }

   @Override
   public void onAlertDismissed(int alertId) {
      // Runs for every alert, whatever the alertId; the keyboard is hidden using the email field.
      FormUtils.hideKeyboard(this, this.emailField);
   }

   @Override
   public void onAlertPositive(int alertId) {
   }

   @Override
   public void onAlertNegative(int alertId) {
   }

   // region UI handlers

   /** Submits the form and, if the inputs are valid, signs up for a new account. */
   public void submitSignUp() {
      // Hide keyboard, if open
      FormUtils.hideKeyboard(this, getCurrentFocus());

      // Reset errors.
      emailField.setError(null);
      // Clearing all errors leaves only the error from this attempt on screen.
      emailConfirmationField.setError(null);
      firstNameField.setError(null);
      passwordField.setError(null);
      confirmPasswordField.setError(null);

      // Store values at the time of the sign-up attempt.
      String email = emailField.getText().toString();
      String emailConfirmation = emailConfirmationField.getText().toString();
      String firstName = firstNameField.getText().toString();
      String password = passwordField.getText().toString();
      String passwordConfirmation = confirmPasswordField.getText().toString();

      // The progress shows before validation. A local validation error comes back through
      // showError, which hides the progress again.
      showProgress(true);
      // Every value is trimmed, passwords included, so leading and trailing spaces in a password
      // are dropped before it is checked and stored.
      presenter.validateAndSignUp(email.trim(), emailConfirmation.trim(), firstName.trim(), password.trim(), passwordConfirmation.trim());
   }

   /** Called when new User is successfully registered. */
   @Override
   public void onSignUpSucceeded() {
      // These are re-read untrimmed, so the tracked email can differ from the registered one by
      // surrounding spaces.
      String email = emailField.getText().toString();
      String firstName = firstNameField.getText().toString();
      // Track user signup
      AnalyticsTracker.getInstance().trackNewUserCreated(email, firstName);
      // Report success to the caller
      setResult(RESULT_OK);
      // The caller sees RESULT_OK only on a successful sign-up; backing out leaves the default
      // result.
      finish();
   }

   // endregion

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Set up the form.
      configureWindow();
      // Views are looked up only after this layout is set; the presenter must exist before the
      // button can submit.
      setContentView(R.layout.activity_sign_up);

      presenter = new SignUpPresenter();
      presenter.attachView(this);

      // Views
      contentView = findViewById(R.id.content);
      emailField = (EditText) findViewById(R.id.email);
      emailConfirmationField = (EditText) findViewById(R.id.email_confirmation);
      firstNameField = (EditText) findViewById(R.id.first_name);
      passwordField = (EditText) findViewById(R.id.password);
      confirmPasswordField = (EditText) findViewById(R.id.confirm_password);
      signUpButton = (Button) findViewById(R.id.sign_up_button);
      progressView = findViewById(R.id.signup_progress);

      Intent intent = getIntent();
      String email = intent.getStringExtra("email");
      // The email field is prefilled from the extra given to createIntent, if any.
      this.emailField.setText(email);

      signUpButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            submitSignUp();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The presenter's callbacks check getView() for null, so a sign-up finishing after this
      // point is dropped.
      presenter.detachView(this);
   }
}
