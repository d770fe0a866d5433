/*
 * Supplies the event Bus by asking the DefaultEventBus provider for an instance on each get()
 * call. It returns that instance through AppModule.provideBus, which passes it back as is.
 */
package com.altario.common.dagger;

import com.altario.util.Bus;
import com.altario.util.DefaultEventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppModule_ProvideBusFactory implements Factory<Bus> {
    private final AppModule module;
    private final Provider<DefaultEventBus> provider;

    public AppModule_ProvideBusFactory(AppModule module, Provider<DefaultEventBus> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static Factory<Bus> create(AppModule module, Provider<DefaultEventBus> provider) {
        return new AppModule_ProvideBusFactory(module, provider);
    }

    @Override
    public Bus get() {
        Bus bus = module.provideBus(provider.get());
        // A null from the module is turned into an immediate NullPointerException rather than
        // being injected.
        if (bus == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return bus;
    }
}
