/*
 * Supplies GoogleLocationAPIClient through AppModule.provideGoogleLocationAPIClient, which
 * constructs a new client each time. Two get() calls therefore return two distinct objects unless
 * a caller keeps the first.
 */
package com.altario.common.dagger;

import com.altario.p2g.business.GoogleLocationAPIClient;

import dagger.internal.Factory;

public final class AppModule_ProvideGoogleLocationServiceFactory implements Factory<GoogleLocationAPIClient> {
    private final AppModule module;

    /**
     * Only the module is needed, since the client is built with no dependencies.
     */
    public AppModule_ProvideGoogleLocationServiceFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<GoogleLocationAPIClient> create(AppModule module) {
        return new AppModule_ProvideGoogleLocationServiceFactory(module);
    }

    @Override
    public GoogleLocationAPIClient get() {
        GoogleLocationAPIClient googleLocationAPIClient = module.provideGoogleLocationAPIClient();
        if (googleLocationAPIClient == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return googleLocationAPIClient;
    }
}
