/*
 * Dagger factory that asks AppModule for the Context on every get call, with no caching.
 */
package com.altario.common.dagger;

import android.content.Context;

import dagger.internal.Factory;

/**
 * Supplies the application Context through the module's provideContext.
 */
public final class AppModule_ProvideContextFactory implements Factory<Context> {
    private final AppModule module;

    public AppModule_ProvideContextFactory(AppModule module) {
        // The assert runs only when assertions are enabled; otherwise a null module fails later,
        // in get.
        assert module != null;
        this.module = module;
    }

    public static Factory<Context> create(AppModule module) {
        return new AppModule_ProvideContextFactory(module);
    }

    @Override
    public Context get() {
        Context context = module.provideContext();
        // A null from provideContext throws here instead of being injected.
        if (context == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return context;
    }
}
