/*
 * Process-wide holder of the active Configuration; volatile, so readers on any thread see the
 * latest value set, and null before that.
 */
package com.altario.beacon.business;

import com.altario.beacon.model.Configuration;

public enum ConfigurationHolder {
    INSTANCE;

    private volatile Configuration configuration;

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
