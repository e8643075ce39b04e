/*
 * Resolves the Customer record for the logged-in user, caches it, and hands the view a query
 * factory for that customer's rewards. The factory reads the two filter preferences each time it
 * builds a query, so a filter change takes effect on the next load. When the lookup fails or finds
 * no customer, the view gets showConnectionError. When the view is gone by then, the result is
 * ignored.
 */
package com.callazo.carimbaai.reward;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SessionAwareGetCallback;
import com.parse.objects.Customer;
import com.parse.objects.Reward;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;

public class RewardPresenter extends Presenter<RewardPresenter.RewardView> {

    /**
     * Null until the first lookup succeeds. After that, loadRewards goes straight to showRewards
     * without a network call.
     */
    private Customer customer;

    public interface RewardView extends PresenterView {
        void showRewards(ParseQueryAdapter.QueryFactory<Reward> factory);
        void showConnectionError();
        Context getContext();
    }

    private ParseQueryAdapter.QueryFactory<Reward> buildQuery(final Customer customer) {
        return new ParseQueryAdapter.QueryFactory<Reward>() {

            @Override
            public ParseQuery<Reward> create() {
                // With no attached view, both filters stay false, so only valid rewards are
                // queried.
                RewardView view = getView();
                boolean showExpired = false;
                boolean showRedeemed = false;
                if (view != null) {
                    showExpired = isShowExpiredRewards(view.getContext());
                    showRedeemed = isShowRedeemedRewards(view.getContext());
                }
                final ParseQuery<Reward> query = ParseQuery.getQuery("Reward");
                query.whereEqualTo("belongsTo", customer);
                // state 0: valid, 1: redeemed, 2: expired
                if (!showExpired && !showRedeemed) {
                    query.whereEqualTo("state", 0);
                } else if (!showExpired) {
                    query.whereNotEqualTo("state", 2);
                } else if (!showRedeemed) {
                    query.whereNotEqualTo("state", 1);
                }
                // The store is fetched with each reward because RewardActivity.createIntent needs
                // getStore to be non-null.
                query.include("store");
                // Valid rewards (0) sort first, then redeemed, then expired, with the soonest
                // expiry first within each state.
                query.addAscendingOrder("state");
                query.addAscendingOrder("expireDate");
                // The query tries the network first and falls back to Parse's local cache when the
                // network request fails.
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                return query;
            }
        };
    }

    private boolean isShowExpiredRewards(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.shared_pref_filename), Context.MODE_PRIVATE);
        // When the key has never been written, the default is true, so expired rewards are shown
        // until the user turns them off.
        return preferences.getBoolean(context
                .getString(R.string.show_expired_rewards_key), true);
    }

    private boolean isShowRedeemedRewards(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.shared_pref_filename), Context.MODE_PRIVATE);
        return preferences.getBoolean(context
                .getString(R.string.show_redeemed_rewards_key), true);
    }

    public void loadRewards() {
        Logger.verbose(this, "start");
        if (customer != null) {
            getView().showRewards(buildQuery(customer));
        } else {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            ParseQuery<Customer> query = ParseQuery.getQuery("Customer");
            // The customer is matched through its belongsTo field, which points at the current
            // user.
            query.whereEqualTo("belongsTo", currentUser);
            query.getFirstInBackground(new SessionAwareGetCallback<Customer>() {
                @Override
                public void getDone(Customer object, ParseException e) {
                    onCustomerLoaded(object, e);
                }

                public void onCustomerLoaded(Customer object, ParseException e) {
                    RewardView view = getView();
                    if (view == null) {
                        Logger.verbose(this, "Ui is null, nothing to do here... just ignore");
                    } else if (e == null) {
                        // A success with no object is treated like a failed connection, so the
                        // view still gets an error.
                        if (object == null) {
                            Logger.wtf(this, "No customer for user: " + currentUser.getObjectId());
                            view.showConnectionError();
                        } else {
                            // Cached so that refreshes and filter changes skip this lookup.
                            customer = object;
                            view.showRewards(buildQuery(object));
                        }
                    } else {
                        view.showConnectionError();
                    }
                }
            });
        }
    }
}
