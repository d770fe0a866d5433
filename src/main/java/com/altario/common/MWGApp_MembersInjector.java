/*
 * Fills MWGApp's injected field. injectMembers rejects a null instance, runs the supertype
 * injector first, then sets fileManager from its provider, which is why that field is
 * package-private rather than private.
 */
package com.altario.common;

import com.altario.access.persistence.FileManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MWGApp_MembersInjector implements MembersInjector<MWGApp> {
  private final MembersInjector supertypeInjector;
  private final Provider<FileManager> fileManagerProvider;

  public MWGApp_MembersInjector(
      MembersInjector supertypeInjector, Provider<FileManager> fileManagerProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise null arguments are
    // stored as given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert fileManagerProvider != null;
    this.fileManagerProvider = fileManagerProvider;
  }

  public static MembersInjector create(
      MembersInjector supertypeInjector, Provider<FileManager> fileManagerProvider) {
    return new MWGApp_MembersInjector(supertypeInjector, fileManagerProvider);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void injectMembers(MWGApp instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls get() on each injection; whether it returns a shared FileManager depends on the
    // provider's binding.
    instance.fileManager = fileManagerProvider.get();
  }
}
