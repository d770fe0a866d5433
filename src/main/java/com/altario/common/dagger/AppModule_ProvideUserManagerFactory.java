/*
 * Supplies UserManager by calling AppModule.provideUserManager, which returns
 * UserManager.getInstance(). The factory holds only the module, so it returns the same object
 * whenever getInstance() does.
 */
package com.altario.common.dagger;

import com.altario.p2g.business.UserManager;

import dagger.internal.Factory;

public final class AppModule_ProvideUserManagerFactory implements Factory<UserManager> {
    private final AppModule module;

    public AppModule_ProvideUserManagerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<UserManager> create(AppModule module) {
        return new AppModule_ProvideUserManagerFactory(module);
    }

    @Override
    public UserManager get() {
        UserManager userManager = module.provideUserManager();
        // A null from getInstance() becomes a NullPointerException here.
        if (userManager == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return userManager;
    }
}
