/*
 * Dagger factory that builds a new LocalFileManager from the provider's Context on each get().
 * create() is the static entry point, and the null check runs only when assertions are enabled.
 */
package com.altario.access.persistence;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalFileManager_Factory implements Factory
{
    private final Provider contextProvider;

    public LocalFileManager_Factory(Provider contextProvider) 
    {
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public LocalFileManager get() 
    {
        return new LocalFileManager((Context) contextProvider.get());
    }

    public static Factory create(Provider contextProvider) 
    {
        return new LocalFileManager_Factory(contextProvider);
    }
}
