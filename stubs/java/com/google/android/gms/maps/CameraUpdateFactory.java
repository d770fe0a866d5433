// Stand-in for Play services maps' CameraUpdateFactory (bounds are fitted on a Mercator map of 256 px tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Works before any map exists in this stub; the real factory throws until the maps library is
     * initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
        double lngSpan = Math.max(1e-9, (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0);
        double latSpan = Math.max(1e-9, (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI));
        double zoom = Math.min(Math.log(w / 256 / lngSpan), Math.log(h / 256 / latSpan)) / Math.log(2);
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom))));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
