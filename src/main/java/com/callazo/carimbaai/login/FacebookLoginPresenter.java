/*
 * Runs the Facebook sign-in flow and reports each outcome to a PreLoginView. startFacebookLogin
 * hands control to FacebookLogin, which calls back into managerListener. Each listener method
 * routes to a handler that updates the attached view and, on every failure or cancel, calls
 * ParseFacebookUtils.logout() so the next attempt starts fresh. The status code from the user
 * check picks one of three paths: sign up a new Parse user, report an existing account, or log in.
 * The view can be detached at any time, so handlers check getView() for null before using it.
 */
package com.callazo.carimbaai.login;

import android.app.Activity;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.callazo.carimbaai.b.FacebookLogin;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;
import com.callazo.carimbaai.util.FormUtils;

import java.util.Map;

public class FacebookLoginPresenter extends Presenter<FacebookLoginPresenter.PreLoginView> {

	/**
	 * Declared before facebookManager because field initializers run in textual order; moving it
	 * below would hand FacebookLogin a null listener.
	 */
	private FacebookLogin.LoginValidationListener managerListener =
	  new FacebookLogin.LoginValidationListener() {
		  @Override
		  public void onAuthFailed() {
			  handleAuthFailure();
		  }

		  @Override
		  public void onAuthenticated(Map<String, String> authData) {
			  // Only shows progress here; the real result arrives later through onUserChecked.
			  PreLoginView view = getView();
			  if (view != null) {
				  view.showProgress(true);
			  }
		  }

		  @Override
		  public void onUserChecked(Map<String, String> authData, String name, String email,
		                            int statusCode) {
			  dispatchFacebookResult(statusCode, name, email, authData);
		  }

		  @Override
		  public void onCheckFailed() {
			  handleLoginFailure();
		  }

		  @Override
		  public void onCanceled() {
			  abortFacebookLogin();
		  }

		  @Override
		  public void onNoProfile() {
			  handleEmailError();
		  }
	  };
	private FacebookLogin facebookManager = new FacebookLogin(managerListener);

	/**
	 * Handles cancel and a failed Parse login: hides progress and logs out without showing an
	 * error dialog.
	 */
	private void abortFacebookLogin() {
		PreLoginView view = getView();
		if (view != null) {
			view.hideProgress();
		}
		ParseFacebookUtils.logout();
	}

	private void dispatchFacebookResult(int statusCode, String name, String email,
	                                    Map<String, String> authData) {
		// Code 0 creates and links a new Parse user, 1 reports the email as an existing user, 2
		// logs in with the Facebook auth data. Any other code does nothing, so the view stays in
		// whatever progress state it was in.
		switch (statusCode) {
		case 0:
			signUpFacebookUser(email, name, authData);
			break;
		case 1:
			handleUserExists(email);
			break;
		case 2:
			loginWithFacebook(authData);
			break;
		}
	}

	private void handleUserExists(String username) {
		PreLoginView view = getView();
		if (view != null) {
			view.onUserExists(username);
		}
		ParseFacebookUtils.logout();
	}

	/**
	 * Username and email are both set to the Facebook email, and the password is a generated one.
	 * After sign-up succeeds, the new current user is linked to Facebook with authData. The view
	 * hears of success only once that link succeeds.
	 */
	private void signUpFacebookUser(String email, String name, final Map<String, String> authData) {
		ParseUser puser = new ParseUser();
		puser.setUsername(email);
		puser.setPassword(FormUtils.generatePassword());
		puser.setEmail(email);
		puser.put("fullName", name);
		puser.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					// A taken username is logged at the highest level and then handled like any other
					// failure.
					if (e.getCode() == ParseException.USERNAME_TAKEN) {
						Logger.wtf(this,
						  "User already exists! This should NOT be possible here!!!");
					}
					Logger.error(this, e,
					  "Error creating facebook account!");
					handleLoginFailure();
				} else {
					// The view is read once, here, and that reference is used inside the link
					// callback.
					final PreLoginView view = getView();
					ParseUser user = ParseUser.getCurrentUser();
					// Linking runs only for a current user that is not linked yet.
					if (!ParseFacebookUtils.isLinked(user)) {
						ParseFacebookUtils.continueFacebookLink(user, authData,
						  new LogInCallback() {
							  @Override
							  public void done(ParseUser user, ParseException err) {
								  if (err == null) {
									  Logger.verbose(this,
									    "New Facebook user created and linked");
									  if (view != null) {
										  view.onFacebookSignUpSucceeded();
									  }
								  } else {
									  Logger.warn(this, err,
									    "Failed to link facebook account");
									  handleLoginFailure();
								  }
							  }
						  });
					}
				}
			}
		});
	}

	private void loginWithFacebook(Map<String, String> authData) {
		ParseFacebookUtils.continueFacebookLogin(authData, new LogInCallback() {
			@Override
			public void done(ParseUser parseUser, ParseException e) {
				// If the view is gone and there is no error, the callback does nothing.
				PreLoginView view = getView();
				// A failure logs out of Facebook even with no view; a success needs the view.
				if (view != null || e != null) {
					if (e == null) {
						Logger.verbose(this, "Facebook user logged in!!");
						view.onFacebookLoginSucceeded();
					} else {
						Logger.error(this, e,
						  "Error logging facebook user");
						abortFacebookLogin();
					}
				}
			}
		});
	}

	/**
	 * This handler and the two below follow one pattern: tell the view which failure happened,
	 * then log out of the Facebook session in any case.
	 */
	private void handleLoginFailure() {
		PreLoginView view = getView();
		if (view != null) {
			view.onFacebookLoginFailed();
		}
		ParseFacebookUtils.logout();
	}

	private void handleAuthFailure() {
		PreLoginView view = getView();
		if (view != null) {
			view.onFacebookAuthFailed();
		}
		ParseFacebookUtils.logout();
	}

	private void handleEmailError() {
		PreLoginView view = getView();
		if (view != null) {
			view.onFacebookEmailMissing();
		}
		ParseFacebookUtils.logout();
	}

	/**
	 * The activity is what FacebookLogin needs to start its login; results come back through
	 * managerListener.
	 */
	public void startFacebookLogin(Activity activity) {
		facebookManager.loginAndValidate(activity);
	}

	public interface PreLoginView extends PresenterView {
		void onUserExists(String username);
		void showProgress(boolean fade);
		void hideProgress();
		void onFacebookLoginFailed();
		void onFacebookAuthFailed();
		void onFacebookEmailMissing();
		void onFacebookSignUpSucceeded();
		void onFacebookLoginSucceeded();
	}
}
