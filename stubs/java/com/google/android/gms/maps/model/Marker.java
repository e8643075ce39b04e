// Stand-in for Google Maps' Marker (the map renderer is not rebuilt; see MapView).
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;

    public Marker(MarkerOptions options) {
        // Only the title is copied; the options' position is dropped, so a marker here has no
        // position.
        this.title = options.getTitle();
    }

    public String getTitle() {
        return title;
    }
}
