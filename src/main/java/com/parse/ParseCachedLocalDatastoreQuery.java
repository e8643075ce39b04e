/*
 * Runs a Parse query on a shared thread pool, reading first from the local datastore and falling
 * back to the network. Network results are re-pinned under a label. Staleness comes from
 * ParseCacheHelper timestamps: a forced update, or a label older than two hours, skips the local
 * read. An empty or failed local read also falls through to the network. Results go back to the
 * main thread through a Handler. Session-related errors are routed to SessionNotifier instead of
 * the callback. ParseCacheHelper must be initialised before a query runs.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import com.callazo.carimbaai.c.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ParseCachedLocalDatastoreQuery<T extends ParseObject> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * On a 4-core device this gives a core size of 5, a maximum of 9, and a 1-second keep-alive
     * for idle threads above the core size.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r, "ParseCachedLocalDatastoreQuery #" + mCount.getAndIncrement());
        }
    };

    /**
     * Threads beyond the core size are created only once all 128 queue slots are taken. When the
     * queue is full and the maximum thread count is reached, execute throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * The pool is static, so all instances share it.
     */
    private static final Executor THREAD_POOL = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            sPoolWorkQueue, sThreadFactory);

    private ParseQuery<T> mQuery;
    private String mPinLabel;
    private Handler mUiThreadHandler;

    public ParseCachedLocalDatastoreQuery(ParseCachedLocalDatastoreQuery<T> query) {
        // The copy gets a new ParseQuery built from the source's query, so the two instances never
        // hold the same ParseQuery object.
        this(new ParseQuery<T>(query.mQuery), query.mPinLabel);
    }

    public ParseCachedLocalDatastoreQuery(
            ParseQuery<T> query,
            String pinLabel
    ) {
        this.mQuery = query;
        this.mPinLabel = pinLabel;
        // Tied to the main looper, so callbacks run on the UI thread whichever thread built this
        // object.
        this.mUiThreadHandler = new Handler(Looper.getMainLooper());
    }

    private void dispatchQuery(Runnable queryRunnable) {
        THREAD_POOL.execute(queryRunnable);
    }

    /**
     * Session-related errors invoke SessionNotifier and never reach resultCallback. All other
     * errors, and successes, are forwarded unchanged.
     */
    private void notifyInUiThread(final CachedQueryResultCallback resultCallback, final List<T> result, final boolean isUpToDate, final ParseException e) {
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    // Session related error codes
                    switch (e.getCode()) {
                        case ParseException.SESSION_MISSING:
                        case ParseException.INVALID_SESSION_TOKEN:
                        case ParseException.INVALID_LINKED_SESSION:
                            SessionNotifier.getInstance().notifySessionInvalid();
                            break;
                        default:
                            resultCallback.done(result, isUpToDate, e);
                            break;
                    }
                } else {
                    resultCallback.done(result, isUpToDate, e);
                }
            }
        });
    }

    public void performCachedQueryInBackground(CachedQueryResultCallback resultCallback) {
        performCachedQueryInBackground(resultCallback, false);
    }

    /**
     * With forceUpdate true, the local read is skipped. Otherwise the local datastore is tried
     * first. The callback's upToDate flag is true whenever the network path was taken, including
     * when it failed.
     */
    public void performCachedQueryInBackground(final CachedQueryResultCallback resultCallback, final boolean forceUpdate) {

        dispatchQuery(new Runnable() {

            @Override
            public void run() {

                List<T> result = null;
                ParseException exception = null;
                boolean madeNetworkQuery = true;
                boolean makePureNetworkQuery = forceUpdate;

                if (forceUpdate) {
                    // A forced run stamps the label now, which restarts the two-hour window.
                    ParseCacheHelper.setLastUpdateTimestampFor(
                            mPinLabel,
                            System.currentTimeMillis()
                    );
                }

                // Example: a label stamped 3,600,000 ms ago is not stale and the cache is tried.
                // One stamped 0 (never) is stale, gets re-stamped, and goes to the network.
                if (!makePureNetworkQuery && System.currentTimeMillis() - ParseCacheHelper
                        .getLastUpdateTimestampFor(mPinLabel) > ParseCacheHelper
                        .FORCE_UPDATE_THRESHOLD) {
                    Logger.verbose(this, "Forcing update for query");
                    makePureNetworkQuery = true;
                    ParseCacheHelper.setLastUpdateTimestampFor(mPinLabel, System.currentTimeMillis());
                }

                // Local query errors are only logged, so the run falls through to the network
                // path.
                if (!makePureNetworkQuery) {

                    mQuery.fromLocalDatastore();

                    try {

                        result = mQuery.find();

                    } catch (ParseException e) {

                        Logger.warn(
                                ParseCachedLocalDatastoreQuery.this,
                                e,
                                "Error while querying the cache: %s",
                                e.getMessage()
                        );
                    }
                }

                // An empty cached list counts as a miss, so an empty cache keeps triggering
                // network queries.
                if (result != null && result.size() > 0) {

                    Logger.verbose(
                            ParseCachedLocalDatastoreQuery.this,
                            "Result was found in Cache. No need for a network query!"
                    );

                    madeNetworkQuery = false;

                } else {

                    Logger.verbose(
                            ParseCachedLocalDatastoreQuery.this,
                            "Cache Miss or Force Update, querying over the network"
                    );

                    // The query object is switched back to network mode, since the local branch
                    // may have set it to the local datastore.
                    mQuery.fromNetwork();
                    try {

                        result = mQuery.find();

                    } catch (ParseException e) {

                        exception = e;
                        Logger.warn(
                                ParseCachedLocalDatastoreQuery.this,
                                e,
                                "Error while querying the network: %s",
                                e.getMessage()
                        );
                    }

                    // A failed network query leaves the existing pins in place. A successful one
                    // replaces them, and an empty result leaves the label with no pins.
                    if (result != null) {

                        try {

                            // Pin labels are replaced wholesale: objects from an earlier result
                            // that are no longer returned are dropped.
                            ParseObject.unpinAll(mPinLabel);
                            ParseObject.pinAll(mPinLabel, result);

                        } catch (ParseException e) {

                            // A pinning failure is only logged. The result is still delivered,
                            // with the exception left null.
                            Logger.error(
                                    ParseCachedLocalDatastoreQuery.this,
                                    e,
                                    "Error while updating the cache: %s",
                                    e.getMessage()
                            );
                        }
                    }
                }

                notifyInUiThread(resultCallback, result, madeNetworkQuery, exception);
            }
        });
    }

    /**
     * Reads only the local datastore and never touches timestamps. upToDate is always false, and
     * query errors are passed to the callback.
     */
    public void performLocalQueryInBackground(final CachedQueryResultCallback resultCallback) {

        dispatchQuery(new Runnable() {

            @Override
            public void run() {

                List<T> result = null;
                ParseException exception = null;

                mQuery.fromLocalDatastore();
                try {

                    result = mQuery.find();

                } catch (ParseException e) {

                    exception = e;
                    Logger.warn(
                            ParseCachedLocalDatastoreQuery.this,
                            e,
                            "Error while querying the cache: %s",
                            e.getMessage()
                    );
                }

                notifyInUiThread(resultCallback, result, false, exception);
            }
        });
    }

    public void setLimit(int limit) {
        // This changes the query for both local and network runs, including runs already
        // dispatched but not yet executed.
        mQuery.setLimit(limit);
    }

    public void setSkip(int skip) {
        mQuery.setSkip(skip);
    }

    /**
     * To be called back for a Local Datastore query control
     */
    public interface CachedQueryResultCallback<T extends ParseObject> {

        /**
         * Called on the main thread with the found objects (possibly null on failure), whether the
         * network was queried, and any non-session error.
         */
        public abstract void done(List<T> result, boolean upToDate, ParseException exception);
    }
}
