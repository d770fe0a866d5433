/*
 * Dagger members injector for DirectionsFragment. It first runs the BaseFragment injector on the
 * instance, then sets locationModule from its provider. A provider value is fetched on every
 * injectMembers call; whether it is a new or shared LocationModule depends on that provider's
 * binding.
 */
package com.altario.p2g.fragments;

import com.altario.common.fragments.BaseFragment;
import com.altario.p2g.misc.LocationModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DirectionsFragment_MembersInjector implements MembersInjector<DirectionsFragment> {
    private final MembersInjector<BaseFragment> delegate;
    private final Provider<LocationModule> locationModuleProvider;

    public DirectionsFragment_MembersInjector(MembersInjector<BaseFragment> delegate, Provider<LocationModule> locationModuleProvider) {
        // These asserts check only when Java assertions are enabled. Otherwise a null passes
        // through until injectMembers uses it.
        assert delegate != null;
        this.delegate = delegate;
        assert locationModuleProvider != null;
        this.locationModuleProvider = locationModuleProvider;
    }

    public static MembersInjector<DirectionsFragment> create(MembersInjector<BaseFragment> delegate, Provider<LocationModule> locationModuleProvider) {
        return new DirectionsFragment_MembersInjector(delegate, locationModuleProvider);
    }

    @Override
    public void injectMembers(DirectionsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Superclass members are injected before this class's own field.
        delegate.injectMembers(instance);
        instance.locationModule = locationModuleProvider.get();
    }
}
