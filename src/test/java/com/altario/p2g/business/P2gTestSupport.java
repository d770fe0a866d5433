/*
 * Provides shared helpers for the business tests. setUp resets the configuration, database,
 * manager and web-service API singletons onto the current test's application. signIn writes the
 * user guid, email and card number into the app preferences that the managers read. await and
 * awaitBroadcast poll through WsTestSupport.idleUntil until a condition holds. Tests call setUp
 * first, then signIn when they need a user, before using a manager.
 */
package com.altario.p2g.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerAppConfigApi;
import com.altario.access.webservice.p2g.apis.WSManagerCouponsApi;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.access.webservice.p2g.apis.WSManagerStoreApi;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.util.DataUtils;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Fresh managers on this test's app and the replacement server; the user signs in by the prefs the managers read. */
final class P2gTestSupport {
    /**
     * These are fixed user guids that the server data knows.
     */
    static final String ALICE = "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001";
    static final String BOB = "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002";

    static void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, StoreManager.class, StartUpManager.class,
                SignInManager.class, UserManager.class, DigitalCouponManager.class, ShoppingListManager.class, WSManagerStoreApi.class,
                WSManagerCouponsApi.class, WSManagerShoppingListApi.class, WSManagerUserApi.class, WSManagerAppConfigApi.class);
    }

    static void signIn(String guid, String email, String fsn) {
        // commit() writes synchronously, so the preferences are in place before the next manager
        // call.
        DataUtils.getAppPreferences().edit().putString("UserGuid", guid).putString("UserEmail", email).putString("UserFSN", fsn).commit();
    }

    static void await(Callable<Boolean> done) throws Exception {
        WsTestSupport.idleUntil(done);
    }

    /** Waits for a broadcast of the action and returns it. */
    static Intent awaitBroadcast(final String action) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        await(() -> {
            // Scans every broadcast sent so far and keeps the last match, so a broadcast sent
            // before this call also counts.
            for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}
