/*
 * Dagger factory held as an enum singleton; each get() builds a new DefaultEventBus, so separate
 * injections share no instance.
 */
package com.altario.util;

import dagger.internal.Factory;

public enum DefaultEventBus_Factory implements Factory<DefaultEventBus> {
    INSTANCE;

    public static Factory<DefaultEventBus> create() {
        return INSTANCE;
    }

    public DefaultEventBus newDefaultEventBus() {
        return new DefaultEventBus();
    }

    @Override
    public DefaultEventBus get() {
        return newDefaultEventBus();
    }
}
