/*
 * Pages a Parse query into a RecyclerView adapter. loadObjects and loadNextPage both go through
 * loadPage, which builds a fresh query from the factory with skip and limit for that page and
 * records it as runningQuery. When the result arrives, it is appended or replaces the list.
 * Listeners hear onLoading, onLoaded and onCanceled around each load. forceUpdate, skipCache,
 * pageCount and hasNextPage carry state between these calls.
 */
package com.parse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.callazo.carimbaai.c.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over the results of a Parse query, loaded in pages of PAGE_SIZE
 * objects. The query comes from a QueryFactory, which creates a fresh query for every page. Only
 * one load runs at a time: a newer first-page load or clear() drops the running one, and the
 * listeners get onCanceled() for it.
 */
public abstract class ParseQueryAdapter<T extends ParseObject, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final int PAGE_SIZE = 20;

    /**
     * Creates the query for a load; the adapter sets its skip and limit.
     */
    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    public interface OnQueryLoadListener<T extends ParseObject> {
        /**
         * @param firstPage true for loadObjects, false for loadNextPage
         */
        void onLoading(boolean firstPage);

        /**
         * The objects of the page that arrived (already in the adapter), or the error.
         */
        void onLoaded(List<T> objects, ParseException e);

        void onCanceled();
    }

    private final Context context;
    /**
     * Holds every loaded page in order; getItem and getItemCount read it directly.
     */
    private final List<T> items = new ArrayList<>();
    private final List<OnQueryLoadListener<T>> listeners = new ArrayList<>();
    private QueryFactory<T> queryFactory;
    private boolean autoload = true;
    /**
     * Set by forceUpdate and taken by the next first-page load.
     */
    private boolean forceUpdate;
    /**
     * Whether the pages of the current list skip the query cache.
     */
    private boolean skipCache;
    /**
     * Counts the pages loaded for the current list, which is also the index of the next page to
     * request.
     */
    private int pageCount;
    /**
     * Becomes false once a page comes back with fewer than PAGE_SIZE objects.
     */
    private boolean hasNextPage = true;
    /**
     * The query in flight, or null. A result from any other query is dropped.
     */
    private ParseQuery<T> runningQuery;

    public ParseQueryAdapter(Context context) {
        this(context, null);
    }

    public ParseQueryAdapter(Context context, QueryFactory<T> queryFactory) {
        this.context = context;
        this.queryFactory = queryFactory;
    }

    public Context getContext() {
        return context;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addOnQueryLoadListener(OnQueryLoadListener<T> listener) {
        listeners.add(listener);
    }

    /**
     * With autoload on (the default), the first page loads when the adapter is attached to a
     * RecyclerView, if it has a query and no objects yet.
     */
    public void setAutoload(boolean autoload) {
        this.autoload = autoload;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The runningQuery check avoids a second load when the adapter is reattached while one is
        // in flight, and an adapter that already has objects is not reloaded.
        if (autoload && isReady() && items.isEmpty() && runningQuery == null) {
            loadObjects();
        }
    }

    /**
     * Replaces the query factory and loads its first page.
     */
    public void setQuery(QueryFactory<T> queryFactory) {
        this.queryFactory = queryFactory;
        loadObjects();
    }

    public boolean isReady() {
        return queryFactory != null;
    }

    /**
     * Makes the next loadObjects, and the pages that follow it, skip Parse's query cache.
     */
    public void forceUpdate() {
        forceUpdate = true;
    }

    /**
     * Loads the first page. Its objects replace the current ones when they arrive.
     */
    public void loadObjects() {
        // The flag is consumed here, and skipCache then holds for every loadNextPage until the
        // next loadObjects.
        skipCache = forceUpdate;
        forceUpdate = false;
        loadPage(0);
    }

    /**
     * Loads the page after the last loaded one, unless a load is running or the last page came
     * back short.
     */
    public void loadNextPage() {
        // A next-page request never replaces a running load, so a pending first-page load wins.
        if (runningQuery == null && hasNextPage) {
            loadPage(pageCount);
        }
    }

    /**
     * Drops all objects and any load in flight.
     */
    public void clear() {
        // Cancelling first makes the listeners hear onCanceled before the list empties. skipCache
        // is left as it is until the next loadObjects sets it.
        cancelLoad();
        items.clear();
        pageCount = 0;
        hasNextPage = true;
        notifyDataSetChanged();
    }

    private void cancelLoad() {
        if (runningQuery != null) {
            runningQuery.cancel();
            runningQuery = null;
            for (OnQueryLoadListener<T> listener : listeners) {
                listener.onCanceled();
            }
        }
    }

    private void loadPage(final int page) {
        if (queryFactory == null) {
            Logger.warn(this, "No query factory set, nothing to load");
            return;
        }
        // Only loadObjects reaches this with a load running, since loadNextPage checks first; the
        // old query is cancelled and the listeners are told.
        cancelLoad();
        // onLoading(true) means the list will be replaced, while the old items stay shown until
        // the result arrives.
        for (OnQueryLoadListener<T> listener : listeners) {
            listener.onLoading(page == 0);
        }

        final ParseQuery<T> query = queryFactory.create();
        // Example: page 2 gives skip 40 and limit 20, which is objects 40 to 59.
        query.setSkip(page * PAGE_SIZE);
        query.setLimit(PAGE_SIZE);
        if (skipCache) {
            // Still stores the result in the cache for later loads.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        }
        runningQuery = query;
        query.findInBackground(new SessionAwareFindCallback<T>() {
            @Override
            public void findDone(List<T> objects, ParseException e) {
                // A cancelled or replaced query may still call back; comparing it with
                // runningQuery drops its result, so listeners never see it.
                if (query != runningQuery) {
                    return;
                }
                runningQuery = null;
                // On error the items, pageCount and hasNextPage stay as they were, so the same
                // page can be requested again; listeners still get onLoaded with the error.
                if (e == null) {
                    if (page == 0) {
                        items.clear();
                    }
                    items.addAll(objects);
                    pageCount = page + 1;
                    // A full page of 20 allows another request, while 7 objects end paging. When
                    // the total is an exact multiple of 20, one extra request returns empty and
                    // stops it.
                    hasNextPage = objects.size() == PAGE_SIZE;
                    notifyDataSetChanged();
                }
                for (OnQueryLoadListener<T> listener : listeners) {
                    listener.onLoaded(objects, e);
                }
            }
        });
    }
}
