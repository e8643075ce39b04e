// Stand-in for Google Maps' MapView (the map renderer is not rebuilt: the view draws nothing). It
// holds a GoogleMap, which reports loaded after the view's first layout, and keeps the camera
// across onSaveInstanceState and onCreate.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "MapView.latitude";
    private static final String KEY_LONGITUDE = "MapView.longitude";
    private static final String KEY_ZOOM = "MapView.zoom";

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always returns the same map, even before onCreate, while Maps' getMap could return null when
     * the map was not ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            LatLng target = new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                    savedInstanceState.getDouble(KEY_LONGITUDE));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        LatLng target = map.getCameraPosition().target;
        outState.putDouble(KEY_LATITUDE, target.latitude);
        outState.putDouble(KEY_LONGITUDE, target.longitude);
        outState.putFloat(KEY_ZOOM, map.getCameraPosition().zoom);
    }

    // The stand-in map renders nothing, so it has nothing to start or free in these.
    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLaidOut();
    }
}
