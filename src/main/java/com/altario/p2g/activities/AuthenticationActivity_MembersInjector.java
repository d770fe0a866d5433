/*
 * Injects an AuthenticationActivity by delegating to an injector of its superclass and then
 * reading one value from the plugins provider; create is a static factory for the same pair.
 */
package com.altario.p2g.activities;

import com.altario.p2g.misc.SingleSignOnPlugins;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector. It fills the superclass fields first, then plugins.
 */
public final class AuthenticationActivity_MembersInjector implements MembersInjector<AuthenticationActivity> {
    private final MembersInjector<? super AuthenticationActivity> supertypeInjector;
    private final Provider<SingleSignOnPlugins> pluginsProvider;

    public AuthenticationActivity_MembersInjector(MembersInjector<? super AuthenticationActivity> supertypeInjector,
            Provider<SingleSignOnPlugins> pluginsProvider) {
        this.supertypeInjector = supertypeInjector;
        this.pluginsProvider = pluginsProvider;
    }

    public static MembersInjector<AuthenticationActivity> create(MembersInjector<? super AuthenticationActivity> supertypeInjector,
            Provider<SingleSignOnPlugins> pluginsProvider) {
        return new AuthenticationActivity_MembersInjector(supertypeInjector, pluginsProvider);
    }

    @Override
    public void injectMembers(AuthenticationActivity instance) {
        // A null activity is rejected before either injector touches it.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        supertypeInjector.injectMembers(instance);
        // The provider is asked on every injection, so whether instances are shared depends on its
        // binding.
        instance.plugins = pluginsProvider.get();
    }
}
