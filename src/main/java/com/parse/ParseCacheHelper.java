/*
 * Static cache bookkeeping for labelled query results. For each pin label it stores a last-update
 * timestamp in private SharedPreferences. It also clears cached query results and unpins the
 * objects held under the four fixed labels. initialize must run before any other method, or each
 * one throws IllegalStateException. The query class reads and writes these timestamps to decide
 * when the local cache is stale.
 */
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

public class ParseCacheHelper {

    /**
     * 120 * 60 * 1000 = 7,200,000 ms, which fits in int arithmetic before widening to long.
     */
    public static final long FORCE_UPDATE_THRESHOLD = 120 * 60 * 1000; // 2 Hours

    public static final String STORE_PIN_LABEL = "_store";
    public static final String CARDS_PIN_LABEL = "_cards";
    public static final String CARD_TEMPLATE_PIN_LABEL = "_card_template";
    public static final String CUSTOMER_PIN_LABEL = "_customer";

    private static final String PREF_NAME = "cache_settings";
    private static final String KEY_LAST_UPDATE = "_last_update";

    private static Context sContext;

    private static SharedPreferences sCacheSettings;

    private ParseCacheHelper() {
    }

    /**
     * Only the context is checked; initialize sets the preferences in the same call.
     */
    private static void checkInitialized() {
        if (sContext == null) {
            throw new IllegalStateException(
                    "You must first initialize ParseCacheHelper calling initialize(context)");
        }
    }

    /**
     * Clears all cached query results.
     */
    public static void clearAllCacheResults() {
        checkInitialized();
        ParseQuery.clearAllCachedResults();
    }

    private static String getLastUpdateKeyFor(String label) {
        // For example, "_cards" produces the key "_cards_last_update".
        return label + KEY_LAST_UPDATE;
    }

    public static long getLastUpdateTimestampFor(String label) {
        checkInitialized();
        // A label that was never written returns 0, so its age always exceeds
        // FORCE_UPDATE_THRESHOLD and the next cached query goes to the network.
        return sCacheSettings.getLong(getLastUpdateKeyFor(label), 0);
    }

    /**
     * Calling this again replaces both the context and the preferences.
     */
    public static void initialize(Context context) {
        sContext = context;
        sCacheSettings =
                sContext.getSharedPreferences(
                        PREF_NAME,
                        Context.MODE_PRIVATE
                );
    }

    public static void setLastUpdateTimestampFor(String label, long timestamp) {
        checkInitialized();
        // apply() persists asynchronously, but later reads in the same process already see the new
        // value.
        sCacheSettings.edit()
                .putLong(getLastUpdateKeyFor(label), timestamp)
                .apply();
    }

    /**
     * Unpins all objects stored under the cache pin labels.
     */
    public static void unpinAllObjects() {
        checkInitialized();
        // When the local datastore is off, nothing is unpinned. The four unpins start in the
        // background and are not awaited.
        if (Parse.isLocalDatastoreEnabled()) {
            ParseObject.unpinAllInBackground(STORE_PIN_LABEL);
            ParseObject.unpinAllInBackground(CARDS_PIN_LABEL);
            ParseObject.unpinAllInBackground(CARD_TEMPLATE_PIN_LABEL);
            ParseObject.unpinAllInBackground(CUSTOMER_PIN_LABEL);
        }
    }
}
