// Stand-in for Google Maps' CameraUpdate: the target a camera move goes to (nothing is drawn, so zoom is not kept).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
