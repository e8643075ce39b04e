/*
 * Dialog in which a user enters an email to request a password reset, backed by a
 * ResetPasswordPresenter that onCreate creates and attaches and onDestroy detaches. Email and
 * title come from the arguments on first creation or from saved state after recreation, and
 * onCreateView copies them into the views. Tapping OK swaps the form for a progress view and
 * passes the trimmed email to the presenter. The presenter then calls onResetSuccess to dismiss
 * with a toast, or onResetFailure to restore the form and mark the field.
 */
package com.callazo.carimbaai;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.callazo.carimbaai.c.Logger;

public class ResetPasswordFragment extends DialogFragment implements View.OnClickListener,
                                                        ResetPasswordPresenter.ResetPasswordView {

    private EditText emailField;
    private Button okButton;
    private ResetPasswordPresenter presenter;
    private TextView titleView;
    private Button cancelButton;
    /**
     * These carry values from onCreate to onCreateView. email isn't updated as the user types;
     * onSaveInstanceState reads the field instead.
     */
    private String email;
    private String title;
    private View contentView;
    private View progressView;

    public ResetPasswordFragment() {
    }

    public static ResetPasswordFragment newInstance(final String title, final String email) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Exactly one of progress and content is visible at a time, and GONE frees the hidden view's
     * space.
     */
    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.reset_password, container, false);

        titleView = (TextView) rootView.findViewById(R.id.title);
        emailField = (EditText) rootView.findViewById(R.id.email);
        okButton = (Button) rootView.findViewById(R.id.ok);
        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        progressView = rootView.findViewById(R.id.progress);
        contentView = rootView.findViewById(R.id.content);

        // Empty values leave the layout's own text in place.
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Because it can't be cancelled, back presses and outside touches leave it open; it is
        // dismissed only by Cancel or a successful reset.
        setCancelable(false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");
        super.onCreate(savedInstanceState);

        // Each fragment creates its own presenter, and onDestroy() detaches it again.
        presenter = new ResetPasswordPresenter();
        presenter.attachView(this);

        // On first creation without arguments, email and title stay null; the isEmpty checks in
        // onCreateView handle that.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                email = args.getString("email", "");
                title = args.getString("title",
                                       getString(R.string.reset_password_title));
            }
        } else {
            email = savedInstanceState.getString("email", "");
            title = savedInstanceState.getString("title",
                                                 getString(R.string.reset_password_title));
        }

        // The style is set in onCreate, before the dialog is built, so that it takes effect.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
    }

    @Override
    public void onResetSuccess() {
        Logger.verbose(this, "onResetPasswordSuccess");
        dismiss();
        Toast.makeText(getActivity(), R.string.password_reset_email_sent, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResetFailure(int error) {
        Logger.verbose(this, "onResetPasswordFailed error: " + error);
        setProgressVisible(false);
        // Any other code, such as a network failure, only restores the form and moves focus, with
        // no message on the field.
        switch (error) {
            case ParseException.INVALID_EMAIL_ADDRESS:
                emailField.setError(getString(R.string.error_invalid_email));
                break;
            case ParseException.EMAIL_NOT_FOUND:
                emailField.setError(getString(R.string.email_not_registered));
                break;
            case ParseException.EMAIL_MISSING:
                emailField.setError(getString(R.string.error_field_required));
                break;
        }
        emailField.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is saved only once the view exists. Before that nothing is written, so recreation
        // falls back to an empty email and the default title.
        if (emailField != null) {
            outState.putString("email", emailField.getText().toString());
            outState.putString("title", title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                setProgressVisible(true);
                presenter.resetPassword(emailField.getText().toString().trim());
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        Logger.verbose(this, "onDestroy");
        super.onDestroy();
        // Detaching means a reset still in flight finds no view when its callback arrives.
        presenter.detachView(this);
    }

}
