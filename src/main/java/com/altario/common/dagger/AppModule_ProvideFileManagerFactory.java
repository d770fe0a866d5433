/*
 * Supplies FileManager by taking a LocalFileManager from its provider and returning it through
 * AppModule.provideFileManager. The module method adds nothing, so the result is exactly the
 * provider's object.
 */
package com.altario.common.dagger;

import com.altario.access.persistence.FileManager;
import com.altario.access.persistence.LocalFileManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppModule_ProvideFileManagerFactory implements Factory<FileManager> {
    private final AppModule module;
    private final Provider<LocalFileManager> provider;

    public AppModule_ProvideFileManagerFactory(AppModule module, Provider<LocalFileManager> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public static Factory<FileManager> create(AppModule module, Provider<LocalFileManager> provider) {
        return new AppModule_ProvideFileManagerFactory(module, provider);
    }

    @Override
    public FileManager get() {
        // This factory caches nothing itself, so whether repeated calls share one LocalFileManager
        // depends on that provider.
        FileManager fileManager = module.provideFileManager(provider.get());
        if (fileManager == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return fileManager;
    }
}
