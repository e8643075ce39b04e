// Stand-in for Google Play services' GoogleApiClient (Play services are not rebuilt): connect()
// always succeeds and reports onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable reportConnected = new Runnable() {
        @Override
        public void run() {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                // The connection hint is always null here, while Play services may pass a Bundle.
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // A second connect before the report runs replaces it, so each callback gets one
        // onConnected, not two.
        handler.removeCallbacks(reportConnected);
        handler.post(reportConnected);
    }

    /**
     * A connection still pending is dropped, so no onConnected follows.
     */
    public void disconnect() {
        handler.removeCallbacks(reportConnected);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The stand-in never fails to connect, so the listener is not kept.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Every API of the stand-in is always available, so the API is not kept.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }
}
