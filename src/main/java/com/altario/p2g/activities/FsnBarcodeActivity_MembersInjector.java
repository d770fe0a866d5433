/*
 * Dagger member injector for FsnBarcodeActivity that first runs the P2GSlideMainActivity injector
 * and then sets userFsnBarcode from its provider.
 */
package com.altario.p2g.activities;

import com.altario.p2g.business.UserFsnBarcode;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FsnBarcodeActivity_MembersInjector implements
    MembersInjector<FsnBarcodeActivity> {
  private final MembersInjector<P2GSlideMainActivity> supertypeInjector;
  private final Provider<UserFsnBarcode> userFsnBarcodeProvider;

  public FsnBarcodeActivity_MembersInjector(
      MembersInjector<P2GSlideMainActivity> supertypeInjector,
      Provider<UserFsnBarcode> userFsnBarcodeProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise null arguments are
    // stored as given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert userFsnBarcodeProvider != null;
    this.userFsnBarcodeProvider = userFsnBarcodeProvider;
  }

  public static MembersInjector<FsnBarcodeActivity> create(
      MembersInjector<P2GSlideMainActivity> supertypeInjector,
      Provider<UserFsnBarcode> userFsnBarcodeProvider) {  
    return new FsnBarcodeActivity_MembersInjector(supertypeInjector, userFsnBarcodeProvider);
  }

  @Override
 public void injectMembers(FsnBarcodeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members are injected before the field, and the provider decides whether get()
    // returns a new or a shared UserFsnBarcode.
    supertypeInjector.injectMembers(instance);
    instance.userFsnBarcode = userFsnBarcodeProvider.get();
  }
}
