// Stand-in for Google Play services' FusedLocationProviderApi (Play services are not rebuilt): it
// hands on to the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known fix of the GPS, network and fused providers, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        // Only the client's Context is used, so it need not be connected, though Play services
        // requires a connected client for this call.
        Context context = client.getContext();
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
