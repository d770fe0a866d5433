/*
 * Dagger members injector for the choice fragment. It holds the base-fragment injector and two
 * providers. injectMembers fills the base class's dependencies first, then the plugin set and the
 * flow resolver. Each injection asks the providers again, so whether instances are shared depends
 * on their bindings.
 */
package com.altario.p2g.fragments;

import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.misc.SingleSignOnPlugins;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthenticationChoiceFragment_MembersInjector
implements MembersInjector<AuthenticationChoiceFragment> {
  private final MembersInjector<AuthenticationBaseFragment> supertypeInjector;
  private final Provider<SingleSignOnPlugins> socialPluginsProvider;
  private final Provider<AuthenticationFlowResolver> flowResolverProvider;

  public AuthenticationChoiceFragment_MembersInjector(
      MembersInjector<AuthenticationBaseFragment> supertypeInjector,
      Provider<SingleSignOnPlugins> socialPluginsProvider,
      Provider<AuthenticationFlowResolver> flowResolverProvider) {  
    // These asserts run only when assertions are enabled. Otherwise a null provider surfaces later
    // as a NullPointerException in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert socialPluginsProvider != null;
    this.socialPluginsProvider = socialPluginsProvider;
    assert flowResolverProvider != null;
    this.flowResolverProvider = flowResolverProvider;
  }

  public static MembersInjector<AuthenticationChoiceFragment> create(
      MembersInjector<AuthenticationBaseFragment> supertypeInjector,
      Provider<SingleSignOnPlugins> socialPluginsProvider,
      Provider<AuthenticationFlowResolver> flowResolverProvider) {  
    return new AuthenticationChoiceFragment_MembersInjector(supertypeInjector, socialPluginsProvider, flowResolverProvider);
  }

  @Override
  public void injectMembers(AuthenticationChoiceFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members go first, so base-class fields are set before this class's own fields.
    supertypeInjector.injectMembers(instance);
    instance.socialPlugins = socialPluginsProvider.get();
    instance.flowResolver = flowResolverProvider.get();
  }

}
