/*
 * Supplies AuthenticationFlowResolver by asking its provider for an
 * AuthenticationFlowResolverImpl. It returns that object through
 * AppModule.provideAuthenticationFlowResolver, which passes the parameter straight back.
 */
package com.altario.common.dagger;

import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.business.AuthenticationFlowResolverImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppModule_ProvideSignInFlowResolverFactory implements Factory<AuthenticationFlowResolver> {
    private final AppModule module;
    private final Provider<AuthenticationFlowResolverImpl> provider;

    public AppModule_ProvideSignInFlowResolverFactory(AppModule module, Provider<AuthenticationFlowResolverImpl> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    /**
     * Static creation helper equivalent to the constructor. It returns the Factory interface type,
     * so callers depend only on get().
     */
    public static Factory<AuthenticationFlowResolver> create(AppModule module, Provider<AuthenticationFlowResolverImpl> provider) {
        return new AppModule_ProvideSignInFlowResolverFactory(module, provider);
    }

    @Override
    public AuthenticationFlowResolver get() {
        AuthenticationFlowResolver authenticationFlowResolver = module.provideAuthenticationFlowResolver(provider.get());
        // A null here raises NullPointerException with a fixed message instead of reaching the
        // injection site.
        if (authenticationFlowResolver == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return authenticationFlowResolver;
    }
}
