/*
 * Sends app events to the Facebook App Events logger through one shared instance. init must run
 * with a Context before getInstance returns anything but null, and later init calls keep the first
 * instance. startStoresListTimer and stopStoresListTimer share one start timestamp, so each stop
 * reports the whole seconds since the last start.
 */
package com.callazo.carimbaai.a;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    private AppEventsLogger facebookLogger;

    private long storesListStartTime = 0;

    private AnalyticsTracker(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
    }

    public void trackNewUserCreated(String userEmail, String userName) {
        Bundle bundle = new Bundle();
        bundle.putString("email", userEmail);
        bundle.putString("name", userName);
        facebookLogger.logEvent("new_user_created", bundle);
    }

    public void trackStoreDetailedOpened(String storeId, String storeName, String userEmail, String city, String categoryName) {
        Bundle bundle = new Bundle();
        bundle.putString("id", storeId);
        bundle.putString("name", storeName);
        bundle.putString("email", userEmail);
        bundle.putString("city", city);
        bundle.putString("category", categoryName);

        facebookLogger.logEvent("store_detailed_opened", bundle);
    }

    public void startStoresListTimer() {
        storesListStartTime = System.nanoTime();
    }

    public void stopStoresListTimer() {
        // Integer division truncates to whole seconds: 2.7 s of nanoseconds gives 2. Without a
        // prior start, the start time is 0 and the result is nanoTime divided by a billion.
        long elapsedTimeSeconds = (System.nanoTime() - storesListStartTime) / 1000000000;

        Bundle bundle = new Bundle();
        bundle.putString("time", String.valueOf(elapsedTimeSeconds));
        facebookLogger.logEvent("stores_list", bundle);
        // Cleared after each report, so a second stop without a new start measures from 0 again.
        storesListStartTime = 0;
    }
}
