// Stand-in for Google Maps' CameraUpdate (the map renderer is not rebuilt; see MapView).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /**
     * Holds an absolute target and zoom only, where Maps' updates can also be relative, such as
     * zoomIn.
     */
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
