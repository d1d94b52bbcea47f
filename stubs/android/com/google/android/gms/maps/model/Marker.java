// Stand-in for Google Maps' Marker: a pin on the map, made from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private boolean visible = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only stores the flag, while Google Maps also shows or hides the pin.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
