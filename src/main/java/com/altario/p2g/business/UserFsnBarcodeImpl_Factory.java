/*
 * Dagger factory that builds a new UserFsnBarcodeImpl on each get call. It takes a Context, a
 * ConfigurationManager and a FileManager from their providers, passes them to the constructor, and
 * then runs the members injector on the new instance before returning it. create is the static
 * entry point that wires the four dependencies into a factory.
 */
package com.altario.p2g.business;

import android.content.Context;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.FileManager;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserFsnBarcodeImpl_Factory implements Factory<UserFsnBarcodeImpl> {
  private final MembersInjector<UserFsnBarcodeImpl> membersInjector;
  private final Provider<Context> contextProvider;
  private final Provider<ConfigurationManager> configurationManagerProvider;
  private final Provider<FileManager> fileManagerProvider;

  public UserFsnBarcodeImpl_Factory(
      MembersInjector<UserFsnBarcodeImpl> membersInjector,
      Provider<Context> contextProvider,
      Provider<ConfigurationManager> configurationManagerProvider,
      Provider<FileManager> fileManagerProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later, when get dereferences it.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert configurationManagerProvider != null;
    this.configurationManagerProvider = configurationManagerProvider;
    assert fileManagerProvider != null;
    this.fileManagerProvider = fileManagerProvider;
  }

  @Override
  public UserFsnBarcodeImpl get() {
    // Every get call queries the providers again, so whether the dependencies are shared depends
    // on how each provider is scoped.
    UserFsnBarcodeImpl impl =
        new UserFsnBarcodeImpl(
            contextProvider.get(),
            configurationManagerProvider.get(),
            fileManagerProvider.get());
    // Member injection runs after the constructor, so injected members are set on an instance
    // whose constructor fields are already assigned.
    membersInjector.injectMembers(impl);
    return impl;
  }

  public static Factory<UserFsnBarcodeImpl> create(
      MembersInjector<UserFsnBarcodeImpl> membersInjector,
      Provider<Context> contextProvider,
      Provider<ConfigurationManager> configurationManagerProvider,
      Provider<FileManager> fileManagerProvider) {
    return new UserFsnBarcodeImpl_Factory(
        membersInjector, contextProvider, configurationManagerProvider, fileManagerProvider);
  }
}
