/*
 * Dagger factory that builds a GoogleLocationModule with its no-argument constructor and then runs
 * the supplied members injector on it; get delegates to createInstance, so each call returns a new
 * instance.
 */
package com.altario.p2g.misc;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class GoogleLocationModule_Factory
implements Factory
{

    private final MembersInjector membersInjector;

    public GoogleLocationModule_Factory(MembersInjector membersinjector)
    {
        assert membersinjector != null;
        membersInjector = membersinjector;
    }

    public static Factory create(MembersInjector membersinjector)
    {
        return new GoogleLocationModule_Factory(membersinjector);
    }

    @Override
    public Object get()
    {
        return createInstance();
    }

    public GoogleLocationModule createInstance()
    {
        GoogleLocationModule googlelocationmodule = new GoogleLocationModule();
        // The constructor has already injected through the app component; this sets apiClient
        // again from the injector's provider.
        membersInjector.injectMembers(googlelocationmodule);
        return googlelocationmodule;
    }
}
