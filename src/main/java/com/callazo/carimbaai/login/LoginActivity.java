/*
 * Email and password login screen. attemptLogin trims both fields, shows progress and hands them
 * to LoginPresenter. The presenter answers through LoginView: onLoginError gets a ParseException
 * code that is mapped to a field error or a dialog, and onLoginSuccess finishes with RESULT_OK.
 * Back finishes with RESULT_CANCELED, so the activity that started this screen can tell the two
 * apart. The presenter is attached in onCreate and detached in onDestroy.
 */
package com.callazo.carimbaai.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.ResetPasswordFragment;
import com.callazo.carimbaai.util.AlertDialogFragment;
import com.callazo.carimbaai.util.FormUtils;

public class LoginActivity extends AppCompatActivity implements
  AlertDialogFragment.AlertDialogListener, LoginPresenter.LoginView {
	private EditText emailField;
	private EditText passwordField;
	private View formView;
	private View progressView;
	private Button forgotPasswordButton = null;
	private LoginPresenter loginPresenter;
	/**
	 * Pre-fills the reset dialog with whatever is currently typed in the email field.
	 */
	private void showForgotPasswordDialog(String email) {
		String title = getString(R.string.action_forgot_password);
		FragmentManager fm = getSupportFragmentManager();
		ResetPasswordFragment.newInstance(title, email).show(fm, "reset_password_dialog");
	}
	/**
	 * On API 13 and later, cross-fades the form and the progress view over the platform's short
	 * animation time. Visibility is set again in onAnimationEnd so both views end in the requested
	 * state. Older devices just swap visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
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
	/**
	 * Request id 0; this activity receives the dialog's callbacks because it implements
	 * AlertDialogListener.
	 */
	private void showErrorDialog(int message) {
		FragmentManager fm = getSupportFragmentManager();
		AlertDialogFragment.newInstanceFromResources(this,
		  R.string.error_dialog_title, message, 0).show(fm, "alert_dialog");
	}
	private void setupWindow() {
		// requestFeature must run before any content is set, which is why onCreate calls this
		// before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().hide();
	}
	private void attemptLogin() {
		FormUtils.hideKeyboard(this, getCurrentFocus());
		// Clears errors left by the previous attempt before validating again.
		emailField.setError(null);
		passwordField.setError(null);
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		showProgress(true);
		// Trimming makes a whitespace-only entry empty, so the presenter reports it as missing.
		loginPresenter.login(email.trim(), password.trim());
	}
	@Override
	public void onLoginError(int error) {
		// Progress is hidden first so the form is visible when a field error is shown.
		showProgress(false);
		switch (error) {
		case ParseException.INVALID_EMAIL_ADDRESS:
			emailField.setError(getString(R.string.error_invalid_email));
			FormUtils.hideKeyboard(this, emailField);
			break;
		// Either missing-identifier code marks the email field, since the email is used as the
		// username.
		case ParseException.USERNAME_MISSING:
		case ParseException.EMAIL_MISSING:
			emailField.setError(getString(R.string.error_field_required));
			FormUtils.hideKeyboard(this, emailField);
			break;
		case ParseException.PASSWORD_MISSING:
			passwordField.setError(getString(R.string.error_field_required));
			FormUtils.hideKeyboard(this, passwordField);
			break;
		// OBJECT_NOT_FOUND is what a failed login with wrong credentials produces, so the error
		// goes on the password field.
		case ParseException.OBJECT_NOT_FOUND:
			passwordField.setError(getString(R.string.error_incorrect_credentials));
			FormUtils.hideKeyboard(this, passwordField);
			break;
		case ParseException.CONNECTION_FAILED:
			showErrorDialog(R.string.error_network_failed);
			break;
		default:
			showErrorDialog(R.string.error_generic);
			break;
		}
	}
	@Override
	public void onLoginSuccess() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	@Override
	public void onBackPressed() {
		// Returns the launching intent along with the cancel result.
		setResult(Activity.RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}
	@Override
	public void onAlertDismissed(int requestId) {
		// Hides the keyboard after an error dialog closes, because the email field would otherwise
		// take focus and raise it.
		FormUtils.hideKeyboard(this, emailField);
	}
	@Override
	public void onAlertPositive(int requestId) {
	}
	@Override
	public void onAlertNegative(int requestId) {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWindow();
		loginPresenter = new LoginPresenter();
		loginPresenter.attachView(this);
		setContentView(R.layout.activity_login);
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Fires on the custom R.id.login IME action or on IME_NULL, which a hardware Enter
				// key sends.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		formView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgotPasswordDialog(emailField.getText().toString());
			}
		});
		Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
		mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After detaching, the presenter's callbacks find no view and skip reporting.
		loginPresenter.detachView(this);
	}
}
