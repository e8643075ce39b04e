/*
 * Profile screen that shows the signed-in user's email, name, phone and Facebook link state. It
 * lets the user save name and phone, request a password reset, and link or unlink Facebook.
 * onCreate makes a UserProfilePresenter and attaches this activity as its view, onStart starts it,
 * and onDestroy detaches it. The presenter then calls the show methods to refresh fields, buttons,
 * dialogs and alerts. Facebook login results reach the presenter through onActivityResult.
 */
package com.callazo.carimbaai.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.Constants;
import com.parse.ParseFacebookUtils;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.ResetPasswordFragment;
import com.callazo.carimbaai.util.AlertDialogFragment;
import com.callazo.carimbaai.util.ProgressDialogFragment;
import com.callazo.carimbaai.c.Logger;

public class UserProfileActivity extends AppCompatActivity implements
        UserProfilePresenter.UserProfileView {

    private EditText emailField;
    private EditText nameField;
    private EditText phoneField;

    private Button resetPasswordButton;

    private Button linkFacebookButton;
    private Button unlinkFacebookButton;

    private UserProfilePresenter presenter;

    /**
     * Non-null only while a progress dialog is showing; showProgress uses it to avoid stacking
     * dialogs.
     */
    private ProgressDialogFragment progressDialog;

    public static Intent createIntent(Context context) {
        return new Intent(context, UserProfileActivity.class);
    }

    /**
     * Every alert uses the same fragment tag.
     */
    private void showAlert(String title, String text) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AlertDialogFragment alertFragment = AlertDialogFragment.newInstanceBasic(title, text, 0);

        alertFragment.show(fragmentManager, "alert_dialog");
    }

    /**
     * Only name and phone are sent; the email field is not saved from here.
     */
    private void saveProfile() {
        Logger.verbose(this, "save");

        String fullName = nameField.getText().toString();
        String phone = phoneField.getText().toString();

        presenter.saveProfile(fullName, phone);
    }

    @Override
    public void showUserExists(String email) {
        showAlert(getString(R.string.user_exists_dialog_title),
                getString(R.string.user_exists_dialog_text, email));
    }

    /**
     * Re-enables whichever Facebook button is visible, because their click handlers disable them
     * until the presenter redraws. The reset button is enabled here for the first time, once the
     * email field has a value.
     */
    @Override
    public void showProfile(String email, String name, String phone, boolean isLinked) {
        if (isLinked) {
            linkFacebookButton.setVisibility(View.GONE);
            unlinkFacebookButton.setVisibility(View.VISIBLE);
            unlinkFacebookButton.setEnabled(true);
        } else {
            linkFacebookButton.setEnabled(true);
            linkFacebookButton.setVisibility(View.VISIBLE);
            unlinkFacebookButton.setVisibility(View.GONE);
        }

        resetPasswordButton.setEnabled(true);

        emailField.setText(email);
        nameField.setText(name);
        phoneField.setText(phone);
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                progressDialog = ProgressDialogFragment.newInstance(getString(R.string.loading));

                // showNow adds the dialog at once, so a quick showProgress(false) finds it already
                // attached.
                progressDialog.showNow(fragmentManager, "progress_dialog");
            }
        } else {
            if (progressDialog != null) {
                // Allows dismissal even after the activity has saved its state, for presenter
                // callbacks that arrive late.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void showConnectionError() {
        Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showFacebookLinkFailed() {
        showAlert(getString(R.string.error_dialog_title),
                getString(R.string.facebook_link_failed));
    }

    @Override
    public void showFacebookAlreadyLinked() {
        showAlert(getString(R.string.facebook_already_linked_dialog_title),
                getString(R.string.facebook_already_linked_dialog_text));
    }

    @Override
    public void showFacebookGenericError() {
        showAlert(getString(R.string.error_dialog_title),
                getString(R.string.facebook_generic_failed));
    }

    @Override
    public void showFacebookAuthFailed() {
        showAlert(getString(R.string.error_dialog_title),
                getString(R.string.facebook_auth_failed));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose(this,
                "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

        // Facebook login request code
        if (requestCode == Constants.FB_DEFAULT_AUTH_ACTIVITY_CODE) {
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        presenter = new UserProfilePresenter();
        presenter.attachView(this);

        emailField = (EditText) findViewById(R.id.email);
        nameField = (EditText) findViewById(R.id.name);
        phoneField = (EditText) findViewById(R.id.phone);

        linkFacebookButton = (Button) findViewById(R.id.link_fb_button);
        unlinkFacebookButton = (Button) findViewById(R.id.unlink_fb_button);

        resetPasswordButton = (Button) findViewById(R.id.reset_password_btn);
        // Disabled until showProfile fills the email that the reset dialog is seeded with.
        resetPasswordButton.setEnabled(false);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String title = getString(R.string.reset_password_title);
                FragmentManager fragmentManager = getSupportFragmentManager();
                ResetPasswordFragment resetPasswordFragment =
                        ResetPasswordFragment.newInstance(title, email);

                resetPasswordFragment.show(fragmentManager,
                        "reset_password_dialog");
            }
        });

        linkFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps; showProfile enables it again.
                linkFacebookButton.setEnabled(false);
                presenter.loginWithFacebook(UserProfileActivity.this);
            }
        });

        unlinkFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlinkFacebookButton.setEnabled(false);
                presenter.unlinkFacebook();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(this, "onDestroy");
        super.onDestroy();

        presenter.detachView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // The screen closes right after saving; the presenter saves with saveEventually, so the
        // writes are queued and continue after the activity finishes.
        if (id == R.id.action_save) {
            saveProfile();
            finish();
        } else if (id == android.R.id.home) {
            // Runs any return transition before closing.
            supportFinishAfterTransition();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        Logger.verbose(this, "onStart");
        super.onStart();

        // Each start re-reads the user and refills the fields, replacing any unsaved edits.
        presenter.start();
    }
}
