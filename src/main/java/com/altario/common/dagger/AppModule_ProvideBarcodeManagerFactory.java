/*
 * Supplies UserFsnBarcode objects through Dagger's Factory interface. It pulls a
 * UserFsnBarcodeImpl from the given provider and passes it through
 * AppModule.provideBarcodeManager, which returns it unchanged.
 */
package com.altario.common.dagger;

import com.altario.p2g.business.UserFsnBarcode;
import com.altario.p2g.business.UserFsnBarcodeImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppModule_ProvideBarcodeManagerFactory implements Factory<UserFsnBarcode> {
    private final AppModule module;
    private final Provider<UserFsnBarcodeImpl> provider;

    public AppModule_ProvideBarcodeManagerFactory(AppModule module, Provider<UserFsnBarcodeImpl> provider) {
        // These assert checks run only when assertions are enabled. Otherwise a null argument is
        // stored and fails later with a NullPointerException in get().
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static Factory<UserFsnBarcode> create(AppModule module, Provider<UserFsnBarcodeImpl> provider) {
        return new AppModule_ProvideBarcodeManagerFactory(module, provider);
    }

    @Override
    public UserFsnBarcode get() {
        UserFsnBarcode userFsnBarcode = module.provideBarcodeManager(provider.get());
        if (userFsnBarcode == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return userFsnBarcode;
    }
}
