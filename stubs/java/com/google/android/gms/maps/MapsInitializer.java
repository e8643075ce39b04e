// Stand-in for Google Maps' MapsInitializer (the map renderer is not rebuilt; the stand-in map
// needs no set-up).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
