/*
 * Supplies a ShoppingListManager with its FileManager after the object already exists: create only
 * wraps the provider, and each injectMembers call fetches a value from it and writes it straight
 * into the instance's fileManager field.
 */
package com.altario.p2g.business;

import com.altario.access.persistence.FileManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShoppingListManager_MembersInjector implements MembersInjector<ShoppingListManager> {
  private final Provider<FileManager> fileManagerProvider;

  public ShoppingListManager_MembersInjector(Provider<FileManager> fileManagerProvider) {
    assert fileManagerProvider != null;
    this.fileManagerProvider = fileManagerProvider;
  }

  public static MembersInjector<ShoppingListManager> create(Provider<FileManager> fileManagerProvider) {
    return new ShoppingListManager_MembersInjector(fileManagerProvider);
  }

  @Override
  public void injectMembers(ShoppingListManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A fresh get() happens on every injection, so whether instances share one FileManager depends
    // on the provider's scope.
    instance.fileManager = fileManagerProvider.get();
  }

}
