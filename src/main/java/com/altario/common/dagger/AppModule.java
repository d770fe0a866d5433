/*
 * Maps the app's abstract service types to the objects that supply them. The constructor keeps the
 * Application. Each provide method either hands back the concrete implementation it receives as a
 * parameter, returns a process-wide instance from getInstance(), or builds a new object. The
 * AppModule_ factory classes call these methods from their get() and reject a null result.
 */
package com.altario.common.dagger;

import android.app.Application;
import android.content.Context;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.FileManager;
import com.altario.access.persistence.LocalFileManager;
import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.business.AuthenticationFlowResolverImpl;
import com.altario.p2g.business.GoogleLocationAPIClient;
import com.altario.p2g.business.UserFsnBarcode;
import com.altario.p2g.business.UserFsnBarcodeImpl;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.misc.GoogleLocationModule;
import com.altario.p2g.misc.LocationModule;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.p2g.misc.SingleSignOnPluginsImpl;
import com.altario.util.Bus;
import com.altario.util.DefaultEventBus;

public class AppModule {
    private Application application;

    /**
     * The Application passed here is the module's only state, and provideContext returns it, so
     * every injected Context is that Application object.
     */
    public AppModule(Application application) {
        this.application = application;
    }

    Context provideContext() {
        return application;
    }

    /**
     * Binding methods of this shape do no work of their own: the parameter arrives already built,
     * and returning it lets callers ask for FileManager while receiving LocalFileManager.
     */
    FileManager provideFileManager(LocalFileManager implementation) {
        return implementation;
    }

    AuthenticationFlowResolver provideAuthenticationFlowResolver(AuthenticationFlowResolverImpl implementation) {
        return implementation;
    }

    UserFsnBarcode provideBarcodeManager(UserFsnBarcodeImpl implementation) {
        return implementation;
    }

    LocationModule provideLocationModule(GoogleLocationModule implementation) {
        return implementation;
    }

    SingleSignOnPlugins provideSingleSignOnPlugins(SingleSignOnPluginsImpl implementation) {
        return implementation;
    }

    Bus provideBus(DefaultEventBus implementation) {
        return implementation;
    }

    ConfigurationManager provideConfigurationManager() {
        return ConfigurationManager.getInstance();
    }

    UserManager provideUserManager() {
        return UserManager.getInstance();
    }

    /**
     * Unlike the getInstance() providers above, this method creates a fresh client on every call.
     */
    GoogleLocationAPIClient provideGoogleLocationAPIClient() {
        return new GoogleLocationAPIClient();
    }
}
