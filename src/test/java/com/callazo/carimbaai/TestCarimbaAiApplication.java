/*
 * Grants the permission on the application's shadow before calling super.onCreate, so the grant
 * already exists while the app's own startup runs.
 */
package com.callazo.carimbaai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * Robolectric starts this in place of the app's Application: the app with the manifest's
 * network-state permission granted, as an install does (Parse's saveEventually queue checks it
 * when the app starts).
 */
public class TestCarimbaAiApplication extends CarimbaAiApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
