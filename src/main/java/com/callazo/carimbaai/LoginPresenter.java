/*
 * Reports the login state to an attached LoginView through callbacks. start() registers for
 * session-invalid notices. When a current user exists, it also starts a background query for the
 * first BackendInfo record, loads the customer and reports the user. The query result may later
 * tell the view that the backend needs an app upgrade. logOut() and onSessionInvalid() both end in
 * onLoggedOut(). Before that, logOut() drops cached Parse objects and shared presenters and ends
 * the Parse and Facebook sessions.
 */
package com.callazo.carimbaai;

import com.parse.ParseCacheHelper;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SessionAwareGetCallback;
import com.parse.SessionNotifier;
import com.parse.objects.BackendInfo;
import com.parse.objects.Customer;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;

public class LoginPresenter extends Presenter<LoginPresenter.LoginView> implements SessionNotifier.SessionListener {

    public void logOut() {
        Logger.verbose(this, "logOut");
        ParseCacheHelper.unpinAllObjects();
        ParseCacheHelper.clearAllCacheResults();

        // Clearing the cache nulls its references, so any presenter requested after this comes
        // back new instead of one built for the previous user.
        PresenterCache.getInstance().clear();

        // The logout runs in the background, and the view is told right after without waiting for
        // it to finish.
        ParseUser.logOutInBackground();
        ParseFacebookUtils.logout();

        LoginView view = getView();
        if (view != null) {
            view.onLoggedOut();
        }
    }

    public void start() {
        Logger.verbose(this, "start");
        // The listener is registered even when no view is attached, so a later onSessionInvalid
        // can still reach a view attached by then.
        SessionNotifier.getInstance().registerListener(this);
        LoginView view = getView();
        if (view == null) {
            Logger.verbose(this, "start - No UI");
        } else {
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null) {
                view.onLoggedOut();
            } else {
                ParseQuery<BackendInfo> query = ParseQuery.getQuery("BackendInfo");
                // This callback runs later, after onUserLoaded below has already been called. A
                // null backendInfo with no error is ignored.
                query.getFirstInBackground(new SessionAwareGetCallback<BackendInfo>() {
                    public void handleBackendInfo(BackendInfo backendInfo, ParseException e) {
                        if (e != null) {
                            Logger.warn(this, e, "Failed to retrieve Backend Info");
                        } else if (backendInfo != null) {
                            Logger.verbose(this,
                                           "Current backend db version: " +
                                                   backendInfo.getDbVersion() +
                                                   " Max Supported Version: 1");
                            // Only versions above 1 need an upgrade: 1 passes and 2 calls
                            // onBackendUpgradeRequired. The view is fetched again because it may
                            // have detached while the query ran.
                            if( backendInfo.getDbVersion() > 1){
                                LoginView view = getView();
                                if ( view != null){
                                    view.onBackendUpgradeRequired();
                                }
                            }
                        }
                    }

                    @Override
                    public void getDone(BackendInfo object, ParseException e) {
                        handleBackendInfo(object, e);
                    }
                });
                Customer.retrieveCurrentCustomer(user);
                view.onUserLoaded(user);
            }
        }
    }

    /**
     * This only tells the view; it skips the cache and session cleanup that logOut performs.
     */
    @Override
    public void onSessionInvalid() {
        Logger.verbose(this, "onSessionInvalid");
        LoginView view = getView();
        if (view != null) {
            view.onLoggedOut();
        }
    }

    public interface LoginView extends PresenterView {
        public void onUserLoaded(ParseUser user);
        public void onBackendUpgradeRequired();
        public void onLoggedOut();
    }
}
