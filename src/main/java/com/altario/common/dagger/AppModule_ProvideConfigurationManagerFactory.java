/*
 * Supplies ConfigurationManager by calling AppModule.provideConfigurationManager, which returns
 * ConfigurationManager.getInstance(). Every get() therefore yields whatever that shared accessor
 * returns, and the factory keeps no state besides the module.
 */
package com.altario.common.dagger;

import com.altario.CircularConfiguration.ConfigurationManager;

import dagger.internal.Factory;

public final class AppModule_ProvideConfigurationManagerFactory implements Factory<ConfigurationManager> {
    private final AppModule module;

    public AppModule_ProvideConfigurationManagerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<ConfigurationManager> create(AppModule module) {
        return new AppModule_ProvideConfigurationManagerFactory(module);
    }

    @Override
    public ConfigurationManager get() {
        ConfigurationManager configurationManager = module.provideConfigurationManager();
        // If getInstance() returns null, get() throws a NullPointerException instead of handing
        // null on.
        if (configurationManager == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return configurationManager;
    }
}
