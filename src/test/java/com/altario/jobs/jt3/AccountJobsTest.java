package com.altario.jobs.jt3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.p2g.activities.AuthenticationActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.util.DataUtils;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Section H: signing in, out and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, VolleyWebServiceManager.class, WebServiceManager.class,
                WSManagerUserApi.class, SignInManager.class, UserManager.class, StoreManager.class, ShoppingListManager.class);
        Robolectric.buildActivity(SplashActivity.class).create();
        // a click on a ButterKnife-bound view in an earlier test may have left its debounce switched off
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
    }

    /** J59: e-mail and password on the sign-in screen sign me in; my account is remembered and the screen closes. */
    @Test
    public void signInWithEmailAndPassword() throws Exception {
        final AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        screen.findViewById(R.id.facebook_submitSignIn_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.signin_email_editText) != null);
        ((EditText) screen.findViewById(R.id.signin_email_editText)).setText("alice@example.com");
        ((EditText) screen.findViewById(R.id.signin_password_editText)).setText("apple123");
        screen.findViewById(R.id.signin_submitSignIn_button).performClick();
        WsTestSupport.idleUntil(screen::isFinishing);
        assertEquals("0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001", DataUtils.getAppPreferences().getString("UserGuid", ""));
        assertEquals("alice@example.com", DataUtils.getAppPreferences().getString("UserEmail", ""));
    }

    /** J65: "forgot password" on the sign-in screen sends the reset for my e-mail and confirms it. */
    @Test
    public void forgotPasswordSendsTheReset() throws Exception {
        final AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        screen.findViewById(R.id.facebook_submitSignIn_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.signin_forgotPassword_button) != null);
        screen.findViewById(R.id.signin_forgotPassword_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.forgotPassword_email_editText) != null);
        ((EditText) screen.findViewById(R.id.forgotPassword_email_editText)).setText("alice@example.com");
        screen.findViewById(R.id.forgotPassword_submitForgotPassword_button).performClick();
        WsTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && screen.getString(R.string.recovery_successAlert_message).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** J66: signing out from the drawer forgets my account but keeps my store, and returns home. */
    @Test
    public void signOutFromTheDrawer() throws Exception {
        DataUtils.getAppPreferences().edit().putString("UserEmail", "alice@example.com").putString("StoreId", "101")
                .putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("fromNotification", true)).setup().get();
        find(home.findViewById(R.id.menu_container), MenuEnum.SIGN_IN_ITEM).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WsTestSupport.idleUntil(() -> true);
        assertEquals("", DataUtils.getAppPreferences().getString("UserEmail", ""));
        assertEquals("", DataUtils.getAppPreferences().getString("UserGuid", ""));
        assertEquals("101", DataUtils.getAppPreferences().getString("StoreId", ""));
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static View find(View view, MenuEnum entry) {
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
