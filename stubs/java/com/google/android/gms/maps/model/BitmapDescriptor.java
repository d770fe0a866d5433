// Stand-in for Play services maps' BitmapDescriptor: names a marker image; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
