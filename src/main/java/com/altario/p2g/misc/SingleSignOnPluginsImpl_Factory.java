/*
 * Dagger factory that builds a new SingleSignOnPluginsImpl on every get call from three providers.
 * The providers are read on each createInstance, so nothing is cached here.
 */
package com.altario.p2g.misc;

import android.content.Context;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.util.Bus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SingleSignOnPluginsImpl_Factory
implements Factory
{

    private final Provider configManagerProvider;
    private final Provider contextProvider;
    private final Provider busProvider;

    /**
     * Argument order matters: the first provider supplies the Context, the second the
     * ConfigurationManager and the third the Bus. Swapping them makes the casts in createInstance
     * throw ClassCastException.
     */
    public SingleSignOnPluginsImpl_Factory(Provider provider, Provider provider1, Provider provider2)
    {
        assert provider != null;
        contextProvider = provider;
        assert provider1 != null;
        configManagerProvider = provider1;
        assert provider2 != null;
        busProvider = provider2;
    }

    public static Factory create(Provider provider, Provider provider1, Provider provider2)
    {
        return new SingleSignOnPluginsImpl_Factory(provider, provider1, provider2);
    }

    @Override
    public Object get()
    {
        return createInstance();
    }

    public SingleSignOnPluginsImpl createInstance()
    {
        return new SingleSignOnPluginsImpl((Context)contextProvider.get(), (ConfigurationManager)configManagerProvider.get(), (Bus)busProvider.get());
    }
}
