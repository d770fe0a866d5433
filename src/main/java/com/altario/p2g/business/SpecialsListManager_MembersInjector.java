/*
 * Fills a SpecialsListManager's package-visible fileManager and context fields from two providers,
 * after the object has been built. create only wraps the providers; the work happens in
 * injectMembers, which reads each provider once per call.
 */
package com.altario.p2g.business;

import android.content.Context;

import com.altario.access.persistence.FileManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SpecialsListManager_MembersInjector implements MembersInjector<SpecialsListManager> {
  private final Provider<FileManager> fileManagerProvider;

  private final Provider<Context> contextProvider;

  public SpecialsListManager_MembersInjector(Provider<FileManager> fileManagerProvider,
      Provider<Context> contextProvider) {
    assert fileManagerProvider != null;
    this.fileManagerProvider = fileManagerProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<SpecialsListManager> create(Provider<FileManager> fileManagerProvider, 
      Provider<Context> contextProvider) {
    return new SpecialsListManager_MembersInjector(fileManagerProvider, contextProvider);
  }

  @Override
  public void injectMembers(SpecialsListManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fileManager = fileManagerProvider.get();
    // context must be set before loadCategories' success callback runs, because that callback
    // reads it to name the uncategorized category.
    instance.context = contextProvider.get();
  }

}
