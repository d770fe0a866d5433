// Stand-in for Play services maps' Marker: a marker a GoogleMap holds; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position");
        }
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
