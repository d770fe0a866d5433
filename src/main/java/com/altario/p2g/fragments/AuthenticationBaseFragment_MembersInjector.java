/*
 * Dagger members injector for AuthenticationBaseFragment. It first runs the BaseFragment injector
 * on the instance, then sets the bus field by asking the provider on each call.
 */
package com.altario.p2g.fragments;

import com.altario.common.fragments.BaseFragment;
import com.altario.util.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthenticationBaseFragment_MembersInjector
  implements MembersInjector<AuthenticationBaseFragment>
{
  private final Provider<Bus> busProvider;
  private final MembersInjector<BaseFragment> superInjector;
  
  public AuthenticationBaseFragment_MembersInjector(MembersInjector<BaseFragment> superInjector, Provider<Bus> busProvider)
  {
    // These asserts check only when Java assertions are enabled.
    assert superInjector != null;
    this.superInjector = superInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
  }
  
  public static MembersInjector<AuthenticationBaseFragment> create(MembersInjector<BaseFragment> superInjector, Provider<Bus> busProvider)
  {
    return new AuthenticationBaseFragment_MembersInjector(superInjector, busProvider);
  }
  
  @Override
  public void injectMembers(AuthenticationBaseFragment fragment)
  {
    // Null is rejected with an explicit NullPointerException before any field is touched.
    if (fragment == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected first, then this class's bus.
    this.superInjector.injectMembers(fragment);
    fragment.bus = this.busProvider.get();
  }
}
