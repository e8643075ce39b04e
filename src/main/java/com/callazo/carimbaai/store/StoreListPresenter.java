/*
 * Keeps the user's location and builds the Parse queries for stores marked to be shown, nearest
 * first once a location is set. Each factory reads the location field when its create() runs, not
 * when the factory is made. So a setLocation call before the adapter next builds a query changes
 * the ordering.
 */
package com.callazo.carimbaai.store;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.objects.Store;
import com.callazo.carimbaai.presenter.Presenter;
import com.callazo.carimbaai.presenter.PresenterView;

public class StoreListPresenter extends Presenter<StoreListPresenter.StoreListView> {
    /**
     * Null until the list screen accepts a fix; while it is null, queries add no distance
     * ordering.
     */
    private ParseGeoPoint location;

    public ParseGeoPoint getLocation() {
        return location;
    }

    public void setLocation(ParseGeoPoint location) {
        this.location = location;
    }

    public interface StoreListView extends PresenterView {
    }

    /**
     * Returns a new factory on each call. Each query it creates uses the location held at creation
     * time.
     */
    public ParseQueryAdapter.QueryFactory<Store> getQueryFactory() {
        return new ParseQueryAdapter.QueryFactory<Store>() {
            @Override
            public ParseQuery<Store> create() {
                ParseQuery<Store> query = ParseQuery.getQuery("Store");

                query.whereEqualTo("shouldShow", true);
                if (location != null) {
                    query.whereNear("location", location);
                }

                // Results come from the local query cache when one exists, and from the network
                // otherwise.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

                return query;
            }
        };
    }
}
