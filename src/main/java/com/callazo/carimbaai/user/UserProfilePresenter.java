/*
 * Loads the current Parse user and Customer, pushes them to the profile view, saves name and phone
 * changes, and links or unlinks Facebook. start must run before any other method, because it sets
 * currentUser and customer, which the others read. In the link flow, loginWithFacebook hands off
 * to FacebookLogin, whose listener shows progress once authenticated, then decides in
 * onUserChecked whether to link through continueFacebookLink. The view is null-checked before each
 * call because callbacks can arrive after the activity detaches.
 */
package com.callazo.carimbaai.user;

import android.app.Activity;
import android.text.TextUtils;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SessionAwareGetCallback;
import com.parse.objects.Customer;
import com.callazo.carimbaai.b.FacebookLogin;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;

import java.util.Map;

public class UserProfilePresenter extends Presenter<UserProfilePresenter.UserProfileView> {
    private Customer customer;

    private ParseUser currentUser;

    /**
     * Listener callbacks run the link flow: progress on authentication, then a link decision,
     * error alerts or silence on cancel.
     */
    private FacebookLogin facebookLoginManager = new FacebookLogin(
            new FacebookLogin.LoginValidationListener() {
                @Override
                public void onAuthenticated(Map<String, String> authData) {
                    UserProfileView view = getView();

                    if (view != null) {
                        view.showProgress(true);
                    }
                }

                @Override
                public void onUserChecked(Map<String, String> authData, String fullName, String email,
                        int status) {
                    Logger.verbose(this,
                            "Facebook: " + email + " CA: " + currentUser.getEmail());

                    boolean userExists = false;
                    boolean facebookAccountAlreadyLinked = false;

                    boolean shouldLink = false;

                    switch (status) {
                        case 0: {
                            Logger.info(this, "Linking facebook account with different email");
                            shouldLink = true;
                            break;
                        }
                        case 1: {
                            // link only when the emails match, otherwise another user owns it
                            boolean sameEmail = TextUtils.equals(email, currentUser.getEmail());
                            shouldLink = sameEmail;
                            userExists = !sameEmail;
                            break;
                        }
                        case 2: {
                            Logger.error(this, "Facebook user already exists and is already linked");
                            facebookAccountAlreadyLinked = true;
                            break;
                        }
                    }

                    // The link runs in the background, so the progress is hidden and the view
                    // redrawn right after it starts. The link callback redraws again when it
                    // finishes.
                    if (shouldLink) {
                        linkFacebookAccount(authData, fullName);
                    }

                    UserProfileView view = getView();

                    if (view != null) {
                        view.showProgress(false);
                        updateView();

                        if (userExists) {
                            view.showUserExists(email);
                        }

                        if (facebookAccountAlreadyLinked) {
                            view.showFacebookAlreadyLinked();
                        }
                    }
                }

                @Override
                public void onAuthFailed() {
                    UserProfileView view = getView();

                    if (view != null) {
                        view.showFacebookAuthFailed();
                    }
                }

                @Override
                public void onNoProfile() {
                    UserProfileView view = getView();

                    if (view != null) {
                        view.showProgress(false);
                        updateView();
                        view.showFacebookLinkFailed();
                    }
                }

                @Override
                public void onCanceled() {
                    // user has cancelled, don't do anything
                }

                @Override
                public void onCheckFailed() {
                    // Like a missing profile, it ends a link that showed the progress.
                    onNoProfile();
                }
            });

    public void loginWithFacebook(Activity activity) {
        facebookLoginManager.loginAndValidate(activity);
    }

    /**
     * On success, the Facebook full name is saved with the customer's existing phone, so only the
     * name can change. On failure, the Facebook session is logged out and the user is refetched,
     * and the view is redrawn when the fetch returns, whatever its result.
     */
    private void linkFacebookAccount(Map<String, String> authData, final String fullName) {
        ParseFacebookUtils.continueFacebookLink(currentUser, authData, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                if (err == null) {
                    Logger.verbose(this, "Facebook user linked successfully");
                    saveProfile(fullName, customer.getPhoneNumber());

                    updateView();
                } else {
                    UserProfileView view = getView();

                    if (view != null) {
                        view.showFacebookGenericError();
                    }

                    ParseFacebookUtils.logout();
                    currentUser.fetchInBackground(new SessionAwareGetCallback<ParseObject>() {
                        @Override
                        public void getDone(ParseObject object, ParseException e) {
                            updateView();
                        }
                    });

                    Logger.error(this, err, "Error linking facebook account");
                }
            }
        });
    }

    /**
     * Requires customer to be non-null, because its phone number is read unconditionally.
     */
    private void updateView() {
        String fullName = currentUser.getString("fullName");
        String phone = customer.getPhoneNumber();

        UserProfileView view = getView();

        if (view != null) {
            view.showProfile(currentUser.getEmail(), fullName,
                    phone, ParseFacebookUtils.isLinked(currentUser));
        }
    }

    /**
     * Uses the cached customer when there is one; otherwise it fetches it. A failed fetch shows a
     * connection error and leaves customer null.
     */
    public void start() {
        Logger.verbose(this, "start");

        currentUser = ParseUser.getCurrentUser();
        customer = Customer.getCurrentCustomer();

        if (customer == null) {
            Customer.retrieveCurrentCustomer(currentUser, new GetCallback<Customer>() {
                @Override
                public void done(Customer object, ParseException e) {
                    onCustomerRetrieved(object, e);
                }

                public void onCustomerRetrieved(Customer c, ParseException e) {
                    UserProfileView view = getView();

                    if (view == null) {
                        // Once the view has detached, a fetched customer is dropped and not
                        // stored.
                        Logger.verbose(this, "Ui is null, nothing to do here... just ignore");
                    } else if (c != null) {
                        customer = c;
                        updateView();
                    } else {
                        Logger.error(this, e,
                                "Error to get customer for user " + currentUser.getUsername());

                        view.showConnectionError();
                    }
                }
            });
        } else {
            updateView();
        }
    }

    /**
     * On success, the Facebook session is also logged out before the redraw. On failure, the
     * generic Facebook error is shown.
     */
    public void unlinkFacebook() {
        ParseFacebookUtils.unlinkInBackground(currentUser, new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (ex == null) {
                    Logger.verbose(this,
                            "The user is no longer associated with their Facebook account.");

                    ParseFacebookUtils.logout();
                    updateView();
                } else {
                    UserProfileView view = getView();

                    if (view != null) {
                        view.showFacebookGenericError();
                    }

                    Logger.error(this, ex, "Error unlinking facebook account");
                }
            }
        });
    }

    /**
     * Each object is saved only when its field actually changed, and the phone is skipped while
     * customer is null. Example: same name and a new phone queue only customer.saveEventually.
     * saveEventually queues the write until it can reach the server.
     */
    public void saveProfile(String fullName, String phone) {
        Logger.verbose(this,
                "saveProfileEventually name: " + fullName + " phone: " + phone);

        boolean userNeedsSave = false;
        boolean customerNeedsSave = false;

        if (!TextUtils.equals(fullName, currentUser.getString("fullName"))) {
            currentUser.put("fullName", fullName);
            userNeedsSave = true;
        }

        if ((customer != null) && !TextUtils.equals(phone, customer.getPhoneNumber())) {
            customer.setPhoneNumber(phone);
            customerNeedsSave = true;
        }

        if (userNeedsSave) {
            currentUser.saveEventually();
        }

        if (customerNeedsSave) {
            customer.saveEventually();
        }
    }

    public interface UserProfileView extends PresenterView {
        void showUserExists(String email);

        void showProfile(String email, String name, String phone, boolean isLinked);

        void showProgress(boolean show);

        void showConnectionError();

        void showFacebookLinkFailed();

        void showFacebookAlreadyLinked();

        void showFacebookGenericError();

        void showFacebookAuthFailed();
    }
}
