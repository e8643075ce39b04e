/*
 * Validates the email and password locally, then signs in through Parse in the background and
 * reports either success or an error code to the attached LoginView.
 */
package com.callazo.carimbaai.login;

import android.text.TextUtils;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;
import com.callazo.carimbaai.util.FormUtils;

public class LoginPresenter extends Presenter<LoginPresenter.LoginView> {

	public void login(String email, String password) {
		// Validation errors reuse the ParseException codes
		int error = 0;
		if (TextUtils.isEmpty(email)) {
			error = ParseException.EMAIL_MISSING;
		}
		if (!FormUtils.isValidEmail(email) && error == 0) {
			error = ParseException.INVALID_EMAIL_ADDRESS;
		}
		if (TextUtils.isEmpty(password) && error == 0) {
			error = ParseException.PASSWORD_MISSING;
		}
		if (error != 0) {
			LoginView view = getView();
			if (view != null) {
				view.onLoginError(error);
			}
		} else {
			ParseUser.logInInBackground(email, password, new LogInCallback() {
				@Override
				public void done(ParseUser user, ParseException e) {
					LoginView view = getView();
					if (view != null) {
						if (user != null) {
							view.onLoginSuccess();
						} else {
							// A null user means the login failed, and the Parse error code is
							// passed on unchanged.
							view.onLoginError(e.getCode());
						}
					}
				}
			});
		}
	}

	public interface LoginView extends PresenterView {
		void onLoginSuccess();

		void onLoginError(int error);
	}
}
