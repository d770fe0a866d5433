/*
 * Builds AuthenticationFlowResolverImpl for Dagger injection. It keeps three raw providers in
 * constructor order: user manager, bus, then SSO plugins. Each get call asks every provider for
 * its value and constructs a new resolver.
 */
package com.altario.p2g.business;

import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.util.Bus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthenticationFlowResolverImpl_Factory implements Factory {
    private final Provider userManagerProvider;
    private final Provider busProvider;
    private final Provider ssoPluginsProvider;

    public AuthenticationFlowResolverImpl_Factory(Provider provider, Provider provider2, Provider provider3) {
        // These null checks run only when Java assertions are enabled; otherwise a null provider
        // fails later in get.
        assert provider != null;
        this.userManagerProvider = provider;
        assert provider2 != null;
        this.busProvider = provider2;
        assert provider3 != null;
        this.ssoPluginsProvider = provider3;
    }

    public static Factory create(Provider provider, Provider provider2, Provider provider3) {
        return new AuthenticationFlowResolverImpl_Factory(provider, provider2, provider3);
    }

    @Override
    public AuthenticationFlowResolverImpl get() {
        // The providers are untyped, so a provider yielding the wrong type throws
        // ClassCastException here, not at construction.
        return new AuthenticationFlowResolverImpl((UserManager) userManagerProvider.get(), (Bus) busProvider.get(), (SingleSignOnPlugins) ssoPluginsProvider.get());
    }
}
