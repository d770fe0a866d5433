/*
 * Supplies SingleSignOnPlugins by taking a SingleSignOnPluginsImpl from the provider and returning
 * it via AppModule.provideSingleSignOnPlugins, which adds no logic of its own.
 */
package com.altario.common.dagger;

import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.p2g.misc.SingleSignOnPluginsImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppModule_ProvideSingleSignOnPluginsFactory implements Factory<SingleSignOnPlugins> {
    private final AppModule module;
    /**
     * The provider is held rather than resolved once, so each get() call consults it again.
     */
    private final Provider<SingleSignOnPluginsImpl> provider;

    public AppModule_ProvideSingleSignOnPluginsFactory(AppModule module, Provider<SingleSignOnPluginsImpl> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static Factory<SingleSignOnPlugins> create(AppModule module, Provider<SingleSignOnPluginsImpl> provider) {
        return new AppModule_ProvideSingleSignOnPluginsFactory(module, provider);
    }

    @Override
    public SingleSignOnPlugins get() {
        // The module method returns its argument, so it yields null only when the provider does,
        // and this check turns that case into a NullPointerException before return.
        SingleSignOnPlugins singleSignOnPlugins = module.provideSingleSignOnPlugins(provider.get());
        if (singleSignOnPlugins == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return singleSignOnPlugins;
    }
}
