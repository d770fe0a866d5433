/*
 * Fills StoreLocatorFragment's injected field for Dagger. injectMembers first runs the Fragment
 * supertype injector, then takes a LocationModule from the provider and stores it in
 * locationModule; create builds an injector from the same two collaborators.
 */
package com.altario.s2g.fragments;

import android.support.v4.app.Fragment;

import com.altario.p2g.misc.LocationModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StoreLocatorFragment_MembersInjector implements MembersInjector<StoreLocatorFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<LocationModule> locationModuleProvider;

  public StoreLocatorFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<LocationModule> locationModuleProvider) {  
    // These null checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert locationModuleProvider != null;
    this.locationModuleProvider = locationModuleProvider;  
  }

  @Override
  public void injectMembers(StoreLocatorFragment instance) {  
    // A null instance is rejected explicitly before any injection happens.
    if (instance == null) {  
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    supertypeInjector.injectMembers(instance);  
    // get() is called on every injection, so whether fragments share one LocationModule depends on
    // the provider's scope.
    instance.locationModule = locationModuleProvider.get();  
  }

  public static MembersInjector<StoreLocatorFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<LocationModule> locationModuleProvider) {  
    return new StoreLocatorFragment_MembersInjector(supertypeInjector, locationModuleProvider);
  }
}
