/*
 * Runs once per process before any activity. It registers the Parse subclasses, initializes Parse
 * with the server settings from string resources, and then starts the cache helper, analytics and
 * Facebook helpers. Last, it saves the device installation in the background. The subclasses are
 * registered before initialize, as Parse requires, and the helpers start after it.
 */
package com.callazo.carimbaai;

import android.app.Application;

import com.callazo.carimbaai.a.AnalyticsTracker;
import com.parse.Parse;
import com.parse.ParseCacheHelper;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.objects.BackendInfo;
import com.parse.objects.CardTemplate;
import com.parse.objects.Customer;
import com.parse.objects.LoyaltyCard;
import com.parse.objects.Reward;
import com.parse.objects.Store;

/**
 * Connects the app to its Parse backend (settings in res/values/settings.xml) and starts the
 * shared helpers before any screen opens.
 */
public class CarimbaAiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Each registration binds the class's ParseClassName, so queries return that subclass; for
        // example, a Card row comes back as a LoyaltyCard.
        ParseObject.registerSubclass(BackendInfo.class);
        ParseObject.registerSubclass(Customer.class);
        ParseObject.registerSubclass(LoyaltyCard.class);
        ParseObject.registerSubclass(Reward.class);
        ParseObject.registerSubclass(Store.class);
        ParseObject.registerSubclass(CardTemplate.class);
        // No local datastore: the app's queries set cache policies, which Parse refuses with it.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseCacheHelper.initialize(this);
        AnalyticsTracker.init(this);
        ParseFacebookUtils.initialize(this);
        // Saved so that pushes can reach this device.
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
