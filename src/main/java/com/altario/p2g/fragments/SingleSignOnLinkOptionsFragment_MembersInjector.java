/*
 * Fills the fragment's injected fields. injectMembers first runs the BaseFragment injector and
 * then sets ssoPlugins from the provider, so the fragment's own field is set after its parent's.
 * create is the factory used to build this injector.
 */
package com.altario.p2g.fragments;

import com.altario.common.fragments.BaseFragment;
import com.altario.p2g.misc.SingleSignOnPlugins;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SingleSignOnLinkOptionsFragment_MembersInjector implements MembersInjector<SingleSignOnLinkOptionsFragment> {
  private final MembersInjector<BaseFragment> supertypeInjector;
  private final Provider<SingleSignOnPlugins> pluginsProvider;

  public SingleSignOnLinkOptionsFragment_MembersInjector(MembersInjector<BaseFragment> supertypeInjector, Provider<SingleSignOnPlugins> pluginsProvider) {  
    // Asserts only run when assertions are enabled. Otherwise a null argument is stored unchecked.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert pluginsProvider != null;
    this.pluginsProvider = pluginsProvider;
  }

  @Override
  public void injectMembers(SingleSignOnLinkOptionsFragment instance) {  
    // A null target is rejected up front with an explicit message.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls get on every injection. Whether that returns a shared instance depends on the
    // provider.
    instance.ssoPlugins = pluginsProvider.get();
  }

  public static MembersInjector<SingleSignOnLinkOptionsFragment> create(MembersInjector<BaseFragment> supertypeInjector, Provider<SingleSignOnPlugins> pluginsProvider) {  
    return new SingleSignOnLinkOptionsFragment_MembersInjector(supertypeInjector, pluginsProvider);
  }

}
