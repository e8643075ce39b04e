/*
 * Supplies the query behind the card list. loadCards looks up the Customer for the current Parse
 * user in the background once, caches it in this presenter, and hands the view a query factory for
 * that customer's cards. Later calls reuse the cached customer and call the view back
 * synchronously. The factory reads the show-expired preference each time it builds a query, so a
 * changed filter applies to the next query it creates.
 */
package com.callazo.carimbaai.card;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SessionAwareGetCallback;
import com.parse.objects.Customer;
import com.parse.objects.LoyaltyCard;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;

public class CardPresenter extends Presenter<CardPresenter.CardView> {

    /**
     * Null until the first successful lookup, then kept for as long as this presenter lives.
     */
    private Customer customer;

    public void loadCards() {
        Logger.verbose(this, "start");

        if (customer != null) {
            CardView ui = getView();
            // This branch only runs synchronously inside a call from the view, so a missing view
            // is logged as unexpected and the call ends.
            if (ui == null) {
                Logger.wtf(this, "UI should not be null here... we were just called by it");
                return;
            }

            ui.setQueryFactory(createQueryFactory(customer));
        } else {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            ParseQuery<Customer> query = ParseQuery.getQuery("Customer");
            query.whereEqualTo("belongsTo", currentUser);
            // The callback may run after the view has gone, so it fetches the view again rather
            // than capturing it. An error and a user with no Customer both end in showError, and
            // the customer is cached only on success.
            query.getFirstInBackground(new SessionAwareGetCallback<Customer>() {
                public void onCustomerLoaded(Customer customer, ParseException e) {
                    CardView ui = getView();
                    if (ui == null) {
                        Logger.verbose(this, "Ui is null, nothing to do here... just ignore");
                        return;
                    }

                    if (e != null) {
                        ui.showError();
                        return;
                    } else if (customer == null) {
                        Logger.wtf(this, "No customer for user: " + currentUser.getObjectId());
                        ui.showError();
                        return;
                    }

                    CardPresenter.this.customer = customer;
                    ui.setQueryFactory(createQueryFactory(customer));
                }

                @Override
                public void getDone(Customer object, ParseException e) {
                    onCustomerLoaded(object, e);
                }
            });
        }
    }

    private ParseQueryAdapter.QueryFactory<LoyaltyCard> createQueryFactory(final Customer customer) {
        return new ParseQueryAdapter.QueryFactory<LoyaltyCard>() {
            @Override
            public ParseQuery<LoyaltyCard> create() {
                ParseQuery<LoyaltyCard> query = ParseQuery.getQuery("Card");
                query.whereEqualTo("belongsTo", customer);
                query.include("store");

                // A view must be attached whenever the adapter builds a query. Only cards with
                // state 0 are kept unless expired cards are allowed.
                if (!isShowExpiredCards(getView().getContext())) {
                    query.whereEqualTo("state", 0);
                }

                // Cached results are used when present, and the network only otherwise.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

                // Order by state, and then by earlier card to expire first.
                query.addAscendingOrder("state");
                query.addAscendingOrder("expireDate");
                return  query;
            }
        };
    }

    /**
     * Uses the same key string that the fragment's filter item is built with, and defaults to
     * true, so expired cards show until the preference is set to false.
     */
    private boolean isShowExpiredCards(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_pref_filename), Context.MODE_PRIVATE);

        return prefs.getBoolean(context.getString(R.string.show_expired_cards_key), true);
    }

    /**
     * getContext is needed by the query factory to read the filter preference.
     */
    public interface CardView extends PresenterView {
        void setQueryFactory(ParseQueryAdapter.QueryFactory<LoyaltyCard> queryFactory);
        void showError();
        Context getContext();
    }
}
