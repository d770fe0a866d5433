/*
 * One store entry from the geofence list: the store and chain ids, whether geofencing and beacons
 * are enabled for the store, and its centre and radius.
 */
package com.altario.beacon.model;

public class StoreGeofence {
    /**
     * There is no constructor or setter; the fields are only read through the getters.
     */
    private Info info;

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private String storeId;
        private String chainId;
        private boolean geoEnabled;
        private boolean beaconEnabled;
        private double latitude;
        private double longitude;
        private float radius;

        public String getStoreId() {
            return storeId;
        }

        public String getChainId() {
            return chainId;
        }

        public boolean getGeoEnabled() {
            return geoEnabled;
        }

        public boolean getBeaconEnabled() {
            return beaconEnabled;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * A float, matching the radius type that GeofenceRegion and the Geofence builder take.
         */
        public float getRadius() {
            return radius;
        }
    }
}
