/*
 * Dagger members injector for GoogleLocationModule. injectMembers casts its argument and delegates
 * to injectModule, which first runs the parent injector for inherited members and then assigns
 * apiClient from the provider.
 */
package com.altario.p2g.misc;

import com.altario.p2g.business.GoogleLocationAPIClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GoogleLocationModule_MembersInjector
implements MembersInjector
{

    private final MembersInjector membersInjector;
    private final Provider provider;

    public GoogleLocationModule_MembersInjector(MembersInjector membersinjector, Provider provider1)
    {
        // These asserts run only when assertions are enabled; otherwise a null argument is stored
        // and fails later when used.
        assert membersinjector != null;
        membersInjector = membersinjector;
        assert provider1 != null;
        provider = provider1;
    }

    public static MembersInjector create(MembersInjector membersinjector, Provider provider1)
    {
        return new GoogleLocationModule_MembersInjector(membersinjector, provider1);
    }

    @Override
    public void injectMembers(Object obj)
    {
        injectModule((GoogleLocationModule)obj);
    }

    public void injectModule(GoogleLocationModule googlelocationmodule)
    {
        // A null target throws NullPointerException with a message rather than being skipped.
        if (googlelocationmodule == null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else
        {
            // The parent injector runs first, so supertype members are set before apiClient.
            membersInjector.injectMembers(googlelocationmodule);
            googlelocationmodule.apiClient = (GoogleLocationAPIClient)provider.get();
            return;
        }
    }
}
