/*
 * Entry screen offering Facebook login, sign-up and email login. Sign-up and email login start for
 * a result with request codes 0 and 1, and RESULT_OK from either opens the main screen in a fresh
 * task. The Facebook path runs through FacebookLoginPresenter, which calls back through
 * PreLoginView. The Facebook activity result is forwarded to ParseFacebookUtils so that flow can
 * continue. The presenter is attached in onCreate and detached in onDestroy.
 */
package com.callazo.carimbaai.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.parse.Constants;
import com.parse.ParseFacebookUtils;
import com.callazo.carimbaai.CarimbaAiActivity;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.signup.SignUpActivity;
import com.callazo.carimbaai.util.AlertDialogFragment;

public class PreLoginActivity extends AppCompatActivity implements View.OnClickListener, FacebookLoginPresenter.PreLoginView {

	private Button fbLoginButton;
	private Button signUpButton;
	private TextView normalLoginButton;
	private View formView;
	private View progressView;
	private FacebookLoginPresenter presenter;

	/**
	 * Request id 0; this activity does not implement AlertDialogListener, so these dialogs send it
	 * no callbacks.
	 */
	private void showDialog(String title, String message) {
		FragmentManager fm = getSupportFragmentManager();
		AlertDialogFragment.newInstanceBasic(title, message, 0).show(fm, "alert_dialog");
	}

	private void setupWindow() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().hide();
	}
	private void openSignUp() {
		Intent intent = SignUpActivity.createIntent(this);
		// Request code 0 marks sign-up in onActivityResult.
		startActivityForResult(intent, 0);
	}
	private void openLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Request code 1 marks email login in onActivityResult.
		startActivityForResult(intent, 1);
	}
	private void startFacebookLogin() {
		presenter.startFacebookLogin(this);
	}
	private void openMain() {
		Intent intent = new Intent(this, CarimbaAiActivity.class);
		// Clearing the task means Back from the main screen does not return to the login screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void onUserExists(final String username) {
		showProgress(false);
		String title = getString(R.string.user_exists_dialog_title);
		String message = getString(R.string.user_exists_dialog_text, username);
		showDialog(title, message);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			formView.setVisibility(show ? View.GONE : View.VISIBLE);
			formView
			  .animate()
			  .setDuration(shortAnimTime)
			  .alpha(show ? 0 : 1)
			  .setListener(new AnimatorListenerAdapter() {
				               @Override
				               public void onAnimationEnd(Animator animation) {
					               formView.setVisibility(show ? View.GONE : View.VISIBLE);
				               }
			               });
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView
			  .animate()
			  .setDuration(shortAnimTime)
			  .alpha(show ? 1 : 0)
			  .setListener(new AnimatorListenerAdapter() {
				               @Override
				               public void onAnimationEnd(Animator animation) {
					               progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				               }
			               });
		} else {
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			formView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void hideProgress() {
		showProgress(false);
	}

	@Override
	public void onFacebookLoginFailed() {
		showProgress(false);
		String title = getString(R.string.error_dialog_title);
		String message = getString(R.string.facebook_login_fail);
		showDialog(title, message);
	}

	@Override
	public void onFacebookAuthFailed() {
		showProgress(false);
		String title = getString(R.string.error_dialog_title);
		String message = getString(R.string.facebook_auth_failed);
		showDialog(title, message);
	}

	@Override
	public void onFacebookEmailMissing() {
		showProgress(false);
		String title = getString(R.string.error_dialog_title);
		String message = getString(R.string.facebook_not_able_to_get_email_error);
		showDialog(title, message);
	}

	@Override
	public void onFacebookSignUpSucceeded() {
		openMain();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled sign-up or login (code 0 or 1, not OK) falls to the next test and, since it
		// is not the Facebook code, is ignored.
		if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK) {
			openMain();
		} else if (requestCode == Constants.FB_DEFAULT_AUTH_ACTIVITY_CODE) {
			// Facebook login request code (0xface)
			ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onFacebookLoginSucceeded() {
		openMain();
	}
	@Override
	public void onClick(View v) {
		// One click listener serves all three buttons and dispatches on the view id.
		switch (v.getId()) {
		case R.id.fb_login_button:
			startFacebookLogin();
			break;
		case R.id.sign_up_button:
			openSignUp();
			break;
		case R.id.normal_login_button:
			openLogin();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView because it requests a window feature.
		setupWindow();
		setContentView(R.layout.activity_pre_login);
		presenter = new FacebookLoginPresenter();
		presenter.attachView(this);
		fbLoginButton = (Button) findViewById(R.id.fb_login_button);
		signUpButton = (Button) findViewById(R.id.sign_up_button);
		normalLoginButton = (TextView) findViewById(R.id.normal_login_button);
		formView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		fbLoginButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		normalLoginButton.setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.detachView(this);
	}
}
