/*
 * Declares the injection entry points of the app's dependency graph. Each inject overload takes an
 * object that was already built elsewhere, such as the application, an activity, a manager, a
 * fragment or the location module, and the component implementation supplies that object's
 * dependencies.
 */
package com.altario.common.dagger;

import com.altario.common.MWGApp;
import com.altario.p2g.activities.AuthenticationActivity;
import com.altario.p2g.activities.FsnBarcodeActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.UserFsnBarcodeImpl;
import com.altario.p2g.fragments.AddTextItemFragment;
import com.altario.p2g.fragments.AuthenticationBaseFragment;
import com.altario.p2g.fragments.AuthenticationChoiceFragment;
import com.altario.p2g.fragments.DirectionsFragment;
import com.altario.p2g.fragments.RegisterFragment;
import com.altario.p2g.fragments.SignInFragment;
import com.altario.p2g.fragments.SingleSignOnLinkAccountsFragment;
import com.altario.p2g.fragments.SingleSignOnLinkOptionsFragment;
import com.altario.p2g.misc.GoogleLocationModule;
import com.altario.s2g.fragments.StoreLocatorFragment;

public interface AppComponent {
    void inject(MWGApp app);
    void inject(AuthenticationActivity authenticationActivity);
    void inject(FsnBarcodeActivity fsnBarcodeActivity);

    void inject(ShoppingListManager manager);
    void inject(SpecialsListManager manager);

    void inject(UserFsnBarcodeImpl manager);

    void inject(AddTextItemFragment addTextItemFragment);


    /**
     * A reference typed as AuthenticationBaseFragment binds to this overload whatever its runtime
     * class is, because Java chooses among overloads by the declared type at compile time.
     */
    void inject(AuthenticationBaseFragment fragment);
    void inject(AuthenticationChoiceFragment fragment);
    void inject(DirectionsFragment fragment);
    void inject(RegisterFragment fragment);
    void inject(SignInFragment fragment);
    void inject(SingleSignOnLinkAccountsFragment fragment);
    void inject(SingleSignOnLinkOptionsFragment fragment);

    void inject(GoogleLocationModule impl);
    void inject(StoreLocatorFragment fragment);
}
