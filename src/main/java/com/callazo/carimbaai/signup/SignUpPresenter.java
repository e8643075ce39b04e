package com.callazo.carimbaai.signup;

import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;
import com.callazo.carimbaai.util.FormUtils;

/**
 * Validates sign-up input locally, then registers a ParseUser and reports the result to the
 * attached view.
 */
public class SignUpPresenter extends Presenter<SignUpPresenter.SignUpView> {

   /**
    * Local codes, kept apart from the Parse error codes that showError also handles.
    */
   public static final int ERROR_PASSWORD_MISMATCH = 1002;
   public static final int ERROR_EMAIL_MISMATCH    = 1004;
   public static final int ERROR_PASSWORD_CONFIRMATION_MISSING = 1001;
   public static final int ERROR_FULL_NAME_MISSING = 1003;

   // region View

   public interface SignUpView extends PresenterView {
      /**
       * Shows the given error to the user.
       * @param validationError to be displayed.
       */
      void showError(int validationError);

      /** To be called when new User is successfully registered. */
      void onSignUpSucceeded();
   }

   // endregion

   public SignUpPresenter() {
   }

   /**
    * Verifies if params are valid and calls server API to sign up.
    * If there are errors, it reports them by calling showError(code).
    *
    * @param email address to be used for login purposes.
    * @param emailConfirmation address to be confirmed, should match the @{email} string.
    * @param fullName string for registration.
    * @param password to be set in the new User.
    * @param passwordConfirmation to be confirmed, should match the @{password} string.
    */
   public void validateAndSignUp(String email, String emailConfirmation, String fullName, String password, String passwordConfirmation) {

      // 0 means no error. Each check runs only while no earlier check failed, so the first failure
      // in this order wins. For example, an empty email and an empty name report only
      // EMAIL_MISSING.
      int validationError = 0;
      // Check for a valid email address.
      if (TextUtils.isEmpty(email)) {
         validationError = ParseException.EMAIL_MISSING;
      }
      // The validationError guard keeps an empty email reported as missing rather than invalid.
      if (!FormUtils.isValidEmail(email) && validationError == 0) {
         validationError = ParseException.INVALID_EMAIL_ADDRESS;
      }
      // An exact, case-sensitive comparison of the values as passed in.
      if (!TextUtils.equals(email, emailConfirmation) && validationError == 0) {
         validationError = ERROR_EMAIL_MISMATCH;
      }
      if (TextUtils.isEmpty(fullName) && validationError == 0) {
         validationError = ERROR_FULL_NAME_MISSING;
      }
      if (TextUtils.isEmpty(password) && validationError == 0) {
         validationError = ParseException.PASSWORD_MISSING;
      }
      if (TextUtils.isEmpty(passwordConfirmation) && validationError == 0) {
         validationError = ERROR_PASSWORD_CONFIRMATION_MISSING;
      }
      if (!TextUtils.equals(password, passwordConfirmation) && validationError == 0) {
         validationError = ERROR_PASSWORD_MISMATCH;
      }

      if (validationError != 0) {
         // Input error
         SignUpView view = getView();
         if (view != null) {
            view.showError(validationError);
         }
      } else {
         // The email is both username and email, so username errors from the server concern the
         // email.
         ParseUser user = new ParseUser();
         user.setUsername(email);
         user.setPassword(password);
         user.setEmail(email);
         user.put("fullName", fullName);
         user.signUpInBackground(new SignUpCallback() {
            // The result may arrive after the view has detached; it is dropped then.
            public void done(ParseException e) {
               SignUpView view = getView();
               if (view != null) {
                  if (e == null) {
                     view.onSignUpSucceeded();
                  } else {
                     view.showError(e.getCode());
                  }
               }
            }
         });
      }
   }
}
