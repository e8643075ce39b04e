// Stand-in for Google Maps' GoogleMap (the map renderer is not rebuilt): it keeps its camera and
// markers and reports loaded once its MapView is laid out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private final List<Marker> markers = new ArrayList<>();
    private boolean loaded;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        // Any zoom is kept as given, while real Maps clamps zoom between the map's minimum and
        // maximum levels.
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker without a position is accepted here, while Google Maps throws
        // IllegalArgumentException for one.
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * The markers added so far, oldest first.
     */
    public List<Marker> getMarkers() {
        // Maps' GoogleMap has no such getter; the read-only view keeps growing as markers are
        // added.
        return Collections.unmodifiableList(markers);
    }

    /**
     * Once the map is loaded the callback is called at once; before that, once when it loads.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded && callback != null) {
            callback.onMapLoaded();
        } else {
            onMapLoadedCallback = callback;
        }
    }

    void onLaidOut() {
        loaded = true;
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
