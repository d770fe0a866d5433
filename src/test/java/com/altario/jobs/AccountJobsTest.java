/*
 * Walks the app's account screens under Robolectric against the stub server: e-mail and Facebook
 * sign-in, linking a Facebook login, registering with a club, the forgotten password and signing
 * out. Each test drives real activities by clicking views found by id, by hint (field) or by menu
 * tag (find), and waits with WsTestSupport.idleUntil for the server's replies. Results are checked
 * in the app preferences read through DataUtils, in the next activity started, or in the server's
 * own state. signIn is public and static, so other test classes can sign in the same way.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerReceiptsApi;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.p2g.activities.AuthenticationActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.ReceiptListingActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.util.DataUtils;

import butterknife.internal.DebouncingOnClickListener;

import com.facebook.login.LoginManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;
import stubserver.StubServer;

/** Section H: signing in (e-mail, Facebook), registering, my profile, signing out and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The guid that signing in as alice must store as UserGuid.
     */
    private static final String ALICE = "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001";

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, VolleyWebServiceManager.class, WebServiceManager.class,
                WSManagerUserApi.class, SignInManager.class, UserManager.class, StoreManager.class, ShoppingListManager.class,
                WSManagerReceiptsApi.class, ReceiptsManager.class);
        Robolectric.buildActivity(SplashActivity.class).create();
        // a click on a ButterKnife-bound view in an earlier test may have left its debounce switched off
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        // true lets the next click through; left false, performClick on a ButterKnife-bound button
        // would do nothing.
        debounce.set(null, true);
    }

    /** Signs in with e-mail and password on the sign-in screen and returns that screen once it has closed. */
    public static AuthenticationActivity signIn(String email, String password) throws Exception {
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        final AuthenticationActivity screen = controller.get();
        // Pressing facebook_submitSignIn_button is what brings up the e-mail and password fields
        // that the wait below looks for.
        screen.findViewById(R.id.facebook_submitSignIn_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.signin_email_editText) != null);
        ((EditText) screen.findViewById(R.id.signin_email_editText)).setText(email);
        ((EditText) screen.findViewById(R.id.signin_password_editText)).setText(password);
        screen.findViewById(R.id.signin_submitSignIn_button).performClick();
        return closed(controller);
    }

    /** Waits until the screen closes, then takes it through the rest of its life as Android does, so it hears no later events. */
    private static <T extends Activity> T closed(ActivityController<T> controller) throws Exception {
        WsTestSupport.idleUntil(controller.get()::isFinishing);
        // pause, stop and destroy run in Android's order; get still returns the same activity
        // after destroy.
        return controller.pause().stop().destroy().get();
    }

    /** E-mail and password on the sign-in screen sign me in and open a session; my receipts, opened from the drawer, are listed the first time. */
    @Test
    public void signInThenMyReceiptsAreListed() throws Exception {
        signIn("alice@example.com", "apple123");
        // Sign-in writes the guid and e-mail to the app preferences and stores a token under
        // authorization.token.
        assertEquals(ALICE, DataUtils.getAppPreferences().getString("UserGuid", ""));
        assertEquals("alice@example.com", DataUtils.getAppPreferences().getString("UserEmail", ""));
        assertNotNull(DataUtils.getAuthorizationToken("authorization.token"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("fromNotification", true)).setup().get();
        // The drawer entry is found through its menu item tag with category RECEIPT_ITEM, not by
        // view id.
        find(home.findViewById(R.id.menu_container), MenuEnum.RECEIPT_ITEM).performClick();
        // The receipt screen is built from the very intent the home screen started, so any extras
        // it set reach the screen.
        Intent next = shadowOf(home).getNextStartedActivity();
        final ListView rows = (ListView) Robolectric.buildActivity(ReceiptListingActivity.class, next).setup().get()
                .findViewById(R.id.receipts_list_view);
        WsTestSupport.idleUntil(() -> rows.getCount() == 3);
    }

    /** Signing in stores my profile: my name, ZIP code, phone and city. */
    @Test
    public void signInStoresMyProfile() throws Exception {
        signIn("bob@example.com", "banana456");
        SharedPreferences prefs = DataUtils.getAppPreferences();
        // First and last names are stored apart and joined here with one space.
        assertEquals("Bob Carter", prefs.getString("UserFirstName", "") + " " + prefs.getString("UserLastName", ""));
        assertEquals("19063", prefs.getString("UserZipcode", ""));
        assertEquals("610-555-1002", prefs.getString("UserPhone", ""));
        assertEquals("Media", prefs.getString("UserCity", ""));
    }

    /** Registering with the clubs block: the screen closes and the server holds my account and the club I joined. */
    @Test
    public void registerWithAClub() throws Exception {
        final boolean[] chosen = {false};
        // Store 101's details are loaded and waited for before the register screen opens; the club
        // value is later read under the key 101.
        StoreManager.getInstance().fetchStoreDetails("101", new StoreDetailsDelegate() {
            public void onStoreDetailsLoaded(Store store) {
                chosen[0] = true;
            }

            public void onStoreDetailsFailed() {
            }
        });
        WsTestSupport.idleUntil(() -> chosen[0]);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        final AuthenticationActivity screen = controller.get();
        screen.findViewById(R.id.signin_register_button).performClick();
        // Waits for the register form, recognised by its clubs container.
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.preferences_screen_clubs_container) != null);
        View root = screen.findViewById(R.id.fragment_container);
        // Each pair is a field hint and the text typed into it. field finds the EditText by hint,
        // so a changed hint makes it return null and the cast line fail with NullPointerException.
        String[][] form = {{"Email", "dana@example.com"}, {"Confirm email", "dana@example.com"}, {"Password", "cherry789"},
                {"First name", "Dana"}, {"Last name", "Evans"}, {"ZIP code", "19064"}};
        for (String[] field : form) {
            ((EditText) field(root, field[0])).setText(field[1]);
        }
        ((EditText) field(root, "Name")).setText("Rex");
        screen.findViewById(R.id.register_submitRegister_button).performClick();
        closed(controller);

        State.User dana = StubServer.start(18080).state().findUser("dana@example.com");
        assertEquals("Dana", dana.firstName);
        assertTrue(dana.clubs.get(1).enrolled);
        // The values map for store 101, the store loaded above, must hold the Name field's text
        // under key 1002.
        assertEquals("Rex", dana.clubs.get(1).values.get(101).get(1002));
    }

    /** The Facebook button signs in the account that my Facebook login is linked to. */
    @Test
    public void signInWithFacebook() throws Exception {
        // The Facebook account is set before the screen is built and its button is pressed.
        facebook("alice@example.com", "fb-token-alice");
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        ((ViewGroup) controller.get().findViewById(R.id.social_sign_on_container)).getChildAt(0).performClick();
        // The first child of the social sign-on container is the button pressed here.
        closed(controller);
        assertEquals(ALICE, DataUtils.getAppPreferences().getString("UserGuid", ""));
    }

    /** A Facebook login not yet linked, with the e-mail of my account, asks for my password; with it the two are linked and I am signed in. */
    @Test
    public void linkFacebookToMyAccount() throws Exception {
        facebook("bob@example.com", "fb-token-bob");
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        final AuthenticationActivity screen = controller.get();
        ((ViewGroup) screen.findViewById(R.id.social_sign_on_container)).getChildAt(0).performClick();
        // A login that is not yet linked but matches an account's e-mail brings up the link form,
        // with the e-mail already filled in as checked below.
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.sso_link_accounts_password) != null);
        assertEquals("bob@example.com", ((EditText) screen.findViewById(R.id.sso_link_accounts_email)).getText().toString());
        ((EditText) screen.findViewById(R.id.sso_link_accounts_password)).setText("banana456");
        screen.findViewById(R.id.sso_link_accounts_continue_button).performClick();
        closed(controller);
        // Bob's guid must be both the signed-in user and the account the server now links to
        // fb-token-bob.
        assertEquals("0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002", DataUtils.getAppPreferences().getString("UserGuid", ""));
        assertEquals("0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002", StubServer.start(18080).state().findByExternal("facebook", "fb-token-bob").guid);
    }

    /** The Facebook account that its sign-in accepts, with the access token that the server knows for it. */
    private static void facebook(String email, String token) throws Exception {
        // The token serves both as the id in the account JSON and as the access token.
        LoginManager.setAccount(new JSONObject().put("id", token).put("email", email), token);
    }

    /** "forgot password" on the sign-in screen sends the reset for my e-mail and confirms it. */
    @Test
    public void forgotPasswordSendsTheReset() throws Exception {
        final AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // As in signIn, this button brings up the e-mail form that holds the forgot-password
        // button.
        screen.findViewById(R.id.facebook_submitSignIn_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.signin_forgotPassword_button) != null);
        screen.findViewById(R.id.signin_forgotPassword_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.forgotPassword_email_editText) != null);
        ((EditText) screen.findViewById(R.id.forgotPassword_email_editText)).setText("alice@example.com");
        screen.findViewById(R.id.forgotPassword_submitForgotPassword_button).performClick();
        // Done only when the latest alert shows the recovery success message; an alert with any
        // other text keeps the wait going.
        WsTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && screen.getString(R.string.recovery_successAlert_message).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Signing out from the drawer forgets my account but keeps my store, and returns home. */
    @Test
    public void signOutFromTheDrawer() throws Exception {
        // commit writes the preferences at once, so home opens with alice signed in and store 101
        // chosen.
        DataUtils.getAppPreferences().edit().putString("UserEmail", "alice@example.com").putString("StoreId", "101")
                .putString("UserGuid", ALICE).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("fromNotification", true)).setup().get();
        // With a user signed in, the SIGN_IN_ITEM entry signs out after a dialog, and its positive
        // button confirms.
        find(home.findViewById(R.id.menu_container), MenuEnum.SIGN_IN_ITEM).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WsTestSupport.idleUntil(() -> true);
        assertEquals("", DataUtils.getAppPreferences().getString("UserEmail", ""));
        assertEquals("", DataUtils.getAppPreferences().getString("UserGuid", ""));
        assertEquals("101", DataUtils.getAppPreferences().getString("StoreId", ""));
        // Signing out restarts HomeActivity, read as the next activity the home screen started.
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The form field with this hint. */
    private static View field(View view, String hint) {
        // String.valueOf turns a missing hint into "null", so a view without a hint does not match
        // a real hint.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        // Searches depth-first in child order: the first match wins, and null comes back when no
        // EditText in the tree has the hint.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, MenuEnum entry) {
        // Menu views are recognised by a GenericMenuItem tag with the wanted category; any other
        // view, with or without a tag, is searched through.
        if (view.getTag() instanceof GenericMenuItem && ((GenericMenuItem) view.getTag()).getCategory() == entry) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), entry);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
