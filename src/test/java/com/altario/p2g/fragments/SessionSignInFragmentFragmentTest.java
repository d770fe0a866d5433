/*
 * Tests the screen that asks a signed-in user for their password again. setUp resets the
 * web-service and manager classes through WsTestSupport.setUp, creates the splash activity, then
 * signs bob in so an account is stored. Each test builds SessionSignInActivity through submit,
 * which types only a password and taps submit. The right password must finish the screen. A wrong
 * one must show an alert while the screen stays open.
 */
package com.altario.p2g.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.jobs.AccountJobsTest;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.activities.SessionSignInActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.s2g.business.ServicesApiEntryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionSignInFragmentFragmentTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, VolleyWebServiceManager.class, WebServiceManager.class,
                WSManagerAuthorizationApi.class, ServicesApiEntryManager.class, WSManagerUserApi.class, SignInManager.class,
                UserManager.class, StoreManager.class, ShoppingListManager.class);
        Robolectric.buildActivity(SplashActivity.class).create(); // the app starts from its splash screen
        // Signing in here leaves bob as the stored account that the session screen checks the
        // typed password against.
        AccountJobsTest.signIn("bob@example.com", "banana456");
    }

    /**
     * Builds a new screen on each call and fills only the password field, since the email comes
     * from the stored account. It returns without waiting, so callers idle for the answer
     * themselves.
     */
    private SessionSignInActivity submit(String password) {
        SessionSignInActivity activity = Robolectric.buildActivity(SessionSignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.signin_password_editText)).setText(password);
        activity.findViewById(R.id.signin_submitSignIn_button).performClick();
        return activity;
    }

    /** Re-entering the right password for the stored account closes the screen. */
    @Test
    public void rightPasswordClosesTheScreen() throws Exception {
        SessionSignInActivity activity = submit("banana456");
        WsTestSupport.idleUntil(activity::isFinishing);
    }

    /** Error path: a wrong password keeps the screen and shows an alert. */
    @Test
    public void wrongPasswordShowsAnAlert() throws Exception {
        SessionSignInActivity activity = submit("wrong-pass");
        // No dialog exists before the server answers, so null is checked before isShowing.
        WsTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // This is checked only after the alert is up, so the failed answer has already been
        // handled when the screen is seen to stay open.
        assertFalse(activity.isFinishing());
    }
}
