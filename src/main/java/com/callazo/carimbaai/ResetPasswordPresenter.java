/*
 * Validates an email and asks the Parse backend to send a password-reset message, reporting the
 * outcome to the attached ResetPasswordView. Local checks reuse Parse's error codes, so the view
 * handles them the same way as server errors.
 */
package com.callazo.carimbaai;

import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;
import com.callazo.carimbaai.util.FormUtils;

public class ResetPasswordPresenter extends Presenter<ResetPasswordPresenter.ResetPasswordView> {

    public void resetPassword(final String email) {
        Logger.verbose(this, "resetPassword");
        // 0 means no error. The first failing check wins, so an empty email reports EMAIL_MISSING
        // rather than INVALID_EMAIL_ADDRESS.
        int error = 0;

        if (TextUtils.isEmpty(email)) {
            error = ParseException.EMAIL_MISSING;
        }

        if (!FormUtils.isValidEmail(email) && error == 0) {
            error = ParseException.INVALID_EMAIL_ADDRESS;
        }

        if (error != 0) {
            ResetPasswordView view = getView();
            if (view != null) {
                view.onResetFailure(error);
            }
        } else {
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException e) {
                    // The view is read again in the callback. If it has detached meanwhile, the
                    // result is dropped, failures included, and nothing is logged.
                    ResetPasswordView view = getView();
                    if (view != null) {
                        if (e == null) {
                            view.onResetSuccess();
                        } else {
                            view.onResetFailure(e.getCode());
                            Logger.warn(this, e, e.getMessage());
                        }
                    }
                }
            });
        }
    }

    public interface ResetPasswordView extends PresenterView {
        public void onResetSuccess();

        public void onResetFailure(int error);
    }

}
