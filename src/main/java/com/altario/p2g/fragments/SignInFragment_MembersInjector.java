/*
 * Dagger members injector that fills a SignInFragment. It first runs the injector for the
 * superclass members, then sets authenticationFlowResolver from its provider. The provider is
 * asked again on every call, so each injection gets whatever instance the provider returns.
 */
package com.altario.p2g.fragments;

import com.altario.p2g.business.AuthenticationFlowResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignInFragment_MembersInjector
    implements MembersInjector<SignInFragment> {
  private final MembersInjector baseMembersInjector;
  private final Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider;

  public SignInFragment_MembersInjector(
      MembersInjector baseMembersInjector,
      Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider) {
    // These asserts run only when Java assertions are enabled; otherwise null arguments are stored
    // without a check.
    assert baseMembersInjector != null;
    this.baseMembersInjector = baseMembersInjector;
    assert authenticationFlowResolverProvider != null;
    this.authenticationFlowResolverProvider = authenticationFlowResolverProvider;
  }

  @Override
  public void injectMembers(SignInFragment instance) {
    // A null fragment is rejected before any injection is attempted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    baseMembersInjector.injectMembers(instance);
    instance.authenticationFlowResolver = authenticationFlowResolverProvider.get();
  }

  public static MembersInjector<SignInFragment> create(
      MembersInjector baseMembersInjector,
      Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider) {
    return new SignInFragment_MembersInjector(baseMembersInjector, authenticationFlowResolverProvider);
  }
}
