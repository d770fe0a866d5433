/*
 * Holds the proximity SDK's settings, built through ConfigurationBuilder from chain, app and base
 * URL, plus an optional key, user, switches and radius. apply publishes the object to
 * ConfigurationHolder, persists it through Utils and starts GeofencingService when beacons or
 * geofences are enabled. Other classes then read the chain id, key and radius from the holder.
 */
package com.altario.beacon.model;

import android.content.Context;
import android.content.Intent;

import com.altario.beacon.Utils;
import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.services.GeofencingService;

import java.io.Serializable;

/**
 * Settings of the proximity SDK; kept in ConfigurationHolder and persisted by Utils.syncConfiguration.
 */
public class Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String chainId;
    private String appId;
    private String apiBaseUrl;
    private String apiKey;
    private String userId;
    private boolean beaconEnabled;
    private boolean geofenceEnabled;
    /**
     * Defaults used when the builder's setter is not called: a radius of "5" and 20 stores.
     * maxStores has no setter at all.
     */
    private String geofenceRadius = "5";
    private int maxStores = 20;
    /**
     * Transient, so serialization skips it and a deserialized copy has no context.
     */
    private transient Context context;

    public String getChainId() {
        return chainId;
    }

    public String getAppId() {
        return appId;
    }

    /** The application id; the proximity broadcasts are named and keyed after it. */
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * The API key is what proximity requests send as their authorization header value.
     */
    public String getAuthorization() {
        return apiKey;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    public boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    /** Outer region radius in whole kilometres. */
    public String getGeofenceRadius() {
        return geofenceRadius;
    }

    public int getMaxStores() {
        return maxStores;
    }

    /** Makes this the active configuration, saves it and starts the geofencing service when anything is enabled. */
    public void apply() {
        ConfigurationHolder.INSTANCE.setConfiguration(this);
        // The holder is set before the save and before the service starts, so ConfigurationHolder
        // already returns this object during both.
        Utils.syncConfiguration(context, true);
        if (beaconEnabled || geofenceEnabled) {
            // Uses the stored context; only one of the two switches needs to be on.
            context.startService(new Intent(context, GeofencingService.class));
        }
    }

    public static class ConfigurationBuilder {
        private final Configuration configuration = new Configuration();

        public ConfigurationBuilder(String chainId, String appId, String apiBaseUrl, Context context) {
            configuration.chainId = chainId;
            configuration.appId = appId;
            configuration.apiBaseUrl = apiBaseUrl;
            // An application context outlives any activity, so keeping it here does not hold a
            // screen in memory.
            configuration.context = context.getApplicationContext();
        }

        public ConfigurationBuilder setApiKey(String apiKey) {
            configuration.apiKey = apiKey;
            return this;
        }

        public ConfigurationBuilder setBeaconEnabled(boolean beaconEnabled) {
            configuration.beaconEnabled = beaconEnabled;
            return this;
        }

        public ConfigurationBuilder setGeoEnabled(boolean geoEnabled) {
            configuration.geofenceEnabled = geoEnabled;
            return this;
        }

        public ConfigurationBuilder setUserId(String userId) {
            configuration.userId = userId;
            return this;
        }

        public ConfigurationBuilder setOuterRegionRadius(String radius) {
            configuration.geofenceRadius = radius;
            return this;
        }

        /**
         * Returns the same instance every time, so later setter calls on the builder still change
         * it.
         */
        public Configuration build() {
            return configuration;
        }
    }
}
