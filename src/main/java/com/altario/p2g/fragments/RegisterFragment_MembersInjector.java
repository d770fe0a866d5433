/*
 * Dagger members injector for RegisterFragment. It first runs the injector for the parent type,
 * then sets three fields from their providers. create is a static factory with the same arguments
 * as the constructor, and injectMembers does the work for each instance.
 */
package com.altario.p2g.fragments;

import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.misc.LocationModule;
import com.altario.p2g.misc.SingleSignOnPlugins;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegisterFragment_MembersInjector implements MembersInjector<RegisterFragment> {
  private final MembersInjector<? super RegisterFragment> superMembersInjector;
  private final Provider<LocationModule> locationModuleProvider;
  private final Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider;
  private final Provider<SingleSignOnPlugins> singleSignOnPluginsProvider;

  public RegisterFragment_MembersInjector(
      MembersInjector<? super RegisterFragment> superMembersInjector,
      Provider<LocationModule> locationModuleProvider,
      Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider,
      Provider<SingleSignOnPlugins> singleSignOnPluginsProvider) {
    // These asserts run only when assertions are enabled, so without them a null provider fails
    // later, at injection time.
    assert superMembersInjector != null;
    this.superMembersInjector = superMembersInjector;
    assert locationModuleProvider != null;
    this.locationModuleProvider = locationModuleProvider;
    assert authenticationFlowResolverProvider != null;
    this.authenticationFlowResolverProvider = authenticationFlowResolverProvider;
    assert singleSignOnPluginsProvider != null;
    this.singleSignOnPluginsProvider = singleSignOnPluginsProvider;
  }

  public static MembersInjector<RegisterFragment> create(
      MembersInjector<? super RegisterFragment> superMembersInjector,
      Provider<LocationModule> locationModuleProvider,
      Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider,
      Provider<SingleSignOnPlugins> singleSignOnPluginsProvider) {
    return new RegisterFragment_MembersInjector(
        superMembersInjector,
        locationModuleProvider,
        authenticationFlowResolverProvider,
        singleSignOnPluginsProvider);
  }

  @Override
  public void injectMembers(RegisterFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Parent fields are injected first, so the parent's members are set before this class's own.
    superMembersInjector.injectMembers(instance);
    // Each provider is queried on every injection, so whether instances are shared depends on the
    // provider's scope.
    instance.locationModule = locationModuleProvider.get();
    instance.authenticationFlowResolver = authenticationFlowResolverProvider.get();
    instance.singleSignOnPlugins = singleSignOnPluginsProvider.get();
  }
}
