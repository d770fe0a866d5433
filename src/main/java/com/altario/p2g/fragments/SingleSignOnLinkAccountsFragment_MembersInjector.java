/*
 * Assigns the fragment's injected dependencies from providers. create builds an instance that
 * holds the parent injector and one provider per field. injectMembers first lets the parent
 * injector fill inherited members, then sets the plugin list, configuration manager,
 * authentication resolver and bus from their providers. The fragment reads these fields in
 * onCreate right after injection, so injectMembers must run before the plugin lookup there.
 */
package com.altario.p2g.fragments;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.util.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SingleSignOnLinkAccountsFragment_MembersInjector
    implements MembersInjector<SingleSignOnLinkAccountsFragment> {
  private final MembersInjector superInjector;
  private final Provider<SingleSignOnPlugins> singleSignOnPluginsProvider;
  private final Provider<ConfigurationManager> configurationManagerProvider;
  private final Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider;
  private final Provider<Bus> busProvider;

  public SingleSignOnLinkAccountsFragment_MembersInjector(MembersInjector superInjector,
                               Provider<SingleSignOnPlugins> singleSignOnPluginsProvider, Provider<ConfigurationManager> configurationManagerProvider, Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider, Provider<Bus> busProvider) {
      // These asserts run only when JVM assertions are enabled; otherwise a null provider is
      // stored and fails later when injectMembers calls it.
      assert superInjector != null;
      this.superInjector = superInjector;
      assert singleSignOnPluginsProvider != null;
      this.singleSignOnPluginsProvider = singleSignOnPluginsProvider;
      assert configurationManagerProvider != null;
      this.configurationManagerProvider = configurationManagerProvider;
      assert authenticationFlowResolverProvider != null;
      this.authenticationFlowResolverProvider = authenticationFlowResolverProvider;
      assert busProvider != null;
      this.busProvider = busProvider;
  }

  public static MembersInjector create(MembersInjector superInjector,
             Provider<SingleSignOnPlugins> singleSignOnPluginsProvider, Provider<ConfigurationManager> configurationManagerProvider, Provider<AuthenticationFlowResolver> authenticationFlowResolverProvider, Provider<Bus> busProvider) {  return new SingleSignOnLinkAccountsFragment_MembersInjector(superInjector, singleSignOnPluginsProvider, configurationManagerProvider, authenticationFlowResolverProvider, busProvider);
  }

  @Override
  public void injectMembers(SingleSignOnLinkAccountsFragment instance) {
    // A null instance is rejected before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The parent injector runs first so that inherited fields are filled before this class's own.
    superInjector.injectMembers(instance);
    // Each provider's get() is called once per injection, and whether it returns a shared or a new
    // object depends on that provider.
    instance.singleSignOnPlugins = singleSignOnPluginsProvider.get();
    instance.configurationManager = configurationManagerProvider.get();
    instance.authenticationFlowResolver = authenticationFlowResolverProvider.get();
    instance.bus = busProvider.get();
  }
}
