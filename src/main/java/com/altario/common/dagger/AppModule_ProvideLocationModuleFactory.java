/*
 * Supplies the LocationModule interface by obtaining a GoogleLocationModule from the provider and
 * returning it unchanged through AppModule.provideLocationModule. Code asking for LocationModule
 * receives that GoogleLocationModule object.
 */
package com.altario.common.dagger;

import com.altario.p2g.misc.GoogleLocationModule;
import com.altario.p2g.misc.LocationModule;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppModule_ProvideLocationModuleFactory implements Factory<LocationModule> {
    private final AppModule module;
    private final Provider<GoogleLocationModule> provider;

    public AppModule_ProvideLocationModuleFactory(AppModule module, Provider<GoogleLocationModule> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static Factory<LocationModule> create(AppModule module, Provider<GoogleLocationModule> provider) {
        return new AppModule_ProvideLocationModuleFactory(module, provider);
    }

    @Override
    public LocationModule get() {
        // provider.get() runs before the module method, so any exception thrown while building
        // GoogleLocationModule propagates out of this get() unchanged. A null result is rejected
        // just after.
        LocationModule locationModule = module.provideLocationModule(provider.get());
        if (locationModule == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return locationModule;
    }
}
