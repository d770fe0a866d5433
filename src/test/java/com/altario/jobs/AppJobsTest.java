/*
 * Drives the app's start-up, home screen, drawer, about screen, session handling and rating prompt
 * through Robolectric activities backed by the stub server on port 18080. Each test seeds
 * preferences, configuration settings or injected server responses, then reaches a screen either
 * through start(), which runs the splash until it launches its next screen, or through open(),
 * which builds one screen directly. It then idles until the asynchronous work shows and asserts on
 * started intents, dialogs, views or the server's recorded state. setUp resets shared state before
 * each test, and clearFaults removes injected responses afterwards so they do not reach later
 * tests.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerAppConfigApi;
import com.altario.access.webservice.p2g.apis.WSManagerReceiptsApi;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.p2g.activities.AboutActivity;
import com.altario.p2g.activities.AddTextItemActivity;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.ReceiptListingActivity;
import com.altario.p2g.activities.SessionSignInActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StartUpManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.p2g.fragments.dialogs.AppRatingDialogFragment;
import com.altario.util.DataUtils;

import org.junit.After;
import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

/** Section A: start-up with the remote configuration, the home screen, the drawer, the session alerts and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Before
    public void setUp() throws Exception {
        // These are the same process-wide classes whose state the other job tests start afresh, so
        // one test's configuration, stores or requests do not carry into the next.
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, StoreManager.class, StartUpManager.class,
                WSManagerAppConfigApi.class, WebServiceManager.class, VolleyWebServiceManager.class, WSManagerReceiptsApi.class);
        // a click on a ButterKnife-bound view in an earlier test may have left its debounce switched off
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        // The field is read with getDeclaredField, so access must be opened before it can be
        // written.
        debounce.setAccessible(true);
        // A null receiver works here only because the field is static.
        debounce.set(null, true);
    }

    @After
    public void clearFaults() throws Exception {
        // Faults set through fault(), such as the kill-switch configuration or the 403 on
        // receipts, would otherwise answer later tests too.
        StubServer.start(18080).clearFaults();
    }

    private static SharedPreferences configName() {
        // This file is separate from DataUtils.getAppPreferences(), and it is where the tests put
        // the configuration name that start-up reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app.config.name.shared.preferences", Context.MODE_PRIVATE);
    }

    private static Intent start() throws Exception {
        // setup() runs the splash through create, start and resume, which begins its start-up
        // requests.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // intent out of it, and the loop idles until the splash has started a screen.
        WsTestSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    private static <T> T open(Class<T> screen) {
        // The fromNotification extra lets the screen open directly as if from inside the app, and
        // the raw Class cast lets one helper build any activity type, at the cost of an unchecked
        // cast back to T.
        return (T) Robolectric.buildActivity((Class) screen, new Intent().putExtra("fromNotification", true)).setup().get();
    }

    /** A named configuration's settings replace the bundled ones at start-up and the name is remembered as the last that loaded. */
    @Test
    public void theNamedRemoteConfigurationIsMergedAtStart() throws Exception {
        configName().edit().putString("app.config.name", "altario_android_beta").commit();
        // The returned intent is not needed here; the test only waits for start-up to finish
        // before checking what it stored.
        start();
        // A value of 50 can only come from the named configuration the server returns, so this
        // shows the merge happened.
        assertEquals("50", ConfigurationManager.getInstance().getAppSetting("StoreLocatorRadius"));
        assertEquals("altario_android_beta", DataUtils.getAppPreferences().getString("LastSuccessfulAppConfigName", null));
    }

    /** Error path: a name the server doesn't know (404) is dropped, and the app still starts. */
    @Test
    public void anUnknownConfigurationNameIsDropped() throws Exception {
        configName().edit().putString("app.config.name", "nosuch").commit();
        start();
        // Removing the stored name means the next start does not ask for the unknown name again.
        assertNull(configName().getString("app.config.name", null));
    }

    /** A kill switch in the remote configuration stops the start-up with its message. */
    @Test
    public void aKillSwitchStopsTheStart() throws Exception {
        // The injected answer is a successful 200 whose AppConfig holds a DisableAppDelete entry,
        // so start-up sees the kill switch rather than a network error.
        StubServer.start(18080).fault("/appconfig/", 200,
                "{\"AppConfig\":[{\"Key\":\"DisableAppDelete\",\"Data\":\"This app is retired.\"}]}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        WsTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows the entry's Data text unchanged.
        assertEquals("This app is retired.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No started activity means the splash stopped at the dialog instead of moving on.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * This is a depth-first search that checks a view's own tag before its children. It returns
     * the first view tagged with a GenericMenuItem of the given category, or null when none
     * matches, so one helper finds entries in both the quick menu and the drawer.
     */
    private static View menuEntry(View root, MenuEnum item) {
        if (root.getTag() instanceof GenericMenuItem && ((GenericMenuItem) root.getTag()).getCategory() == item) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = menuEntry(((ViewGroup) root).getChildAt(i), item);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** With a store chosen, the home screen's weekly-ad tile opens the circular. */
    @Test
    public void theHomeTileOpensTheCircular() throws Exception {
        DataUtils.getAppPreferences().edit().putBoolean("SignInAlertShown", true).commit();
        final boolean[] loaded = {false};
        // The home screen needs store 101's details to be loaded before it opens.
        // onStoreDetailsFailed leaves loaded false, so a failed fetch keeps the wait below from
        // finishing.
        StoreManager.getInstance().fetchStoreDetails("101", new StoreDetailsDelegate() {
            public void onStoreDetailsLoaded(Store store) {
                loaded[0] = true;
            }

            public void onStoreDetailsFailed() {
            }
        });
        WsTestSupport.idleUntil(() -> loaded[0]);
        HomeActivity home = open(HomeActivity.class);
        // The tiles are the children of the container's first child, and at least six are
        // expected.
        ViewGroup rows = (ViewGroup) ((ViewGroup) home.findViewById(R.id.quick_menu_container)).getChildAt(0);
        assertTrue(rows.getChildCount() >= 6);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.slide_menu_entry_text);
            // The label text is passed as the assertion message, so a failure names the tile that
            // was not visible.
            assertTrue(label.getText().toString(), WsTestSupport.seen(label));
        }
        menuEntry(home.findViewById(R.id.quick_menu_container), MenuEnum.SPECIAL_ITEM).performClick();
        assertEquals(CircularPageViewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(WsTestSupport.seen(home.findViewById(R.id.home_myMixxCircular_layout)));
    }

    /** A configuration that turns the weekly ad off the home screen leaves no weekly-ad tile there. */
    @Test
    public void theWeeklyAdTileFollowsItsSetting() throws Exception {
        // The setting is changed before the screen is built, so the home screen reads it as it
        // lays out.
        ConfigurationManager.getInstance().setAppSetting("ShowWeeklyAdOnHome", "false");
        HomeActivity home = open(HomeActivity.class);
        assertFalse(home.findViewById(R.id.home_myMixxCircular_layout).isShown());
    }

    /** The drawer's About entry opens the about screen, which shows the version and opens the retailer's privacy policy. */
    @Test
    public void theDrawerOpensAboutAndItsPolicy() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        menuEntry(home.findViewById(R.id.menu_container), MenuEnum.ABOUT_ITEM).performClick();
        // getNextStartedActivity consumes the intent, so the about screen is built separately
        // below instead of from that intent.
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = open(AboutActivity.class);
        String version = ((TextView) about.findViewById(R.id.about_version_textView)).getText().toString();
        // The test only requires the label to end with the version name, which leaves room for any
        // prefix text.
        assertTrue(version, version.endsWith(DataUtils.getVersionName()));
        about.findViewById(R.id.about_retailerPrivacy_button).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The browser screen learns which page to load from the browser.Page extra.
        assertEquals(BrowserEnum.PRIVACY_POLICY, next.getSerializableExtra("browser.Page"));
    }

    /** When the server forbids (403) a request of the screen in front, that screen opens the session sign-in. */
    @Test
    public void aForbiddenRequestOpensTheSessionSignIn() throws Exception {
        // A stored email and GUID make the receipts screen send its request, which the injected
        // fault then answers with 403.
        DataUtils.getAppPreferences().edit().putString("UserEmail", "alice@example.com")
                .putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001").commit();
        StubServer.start(18080).fault("/receipts/", 403, "Forbidden");
        final ReceiptListingActivity receipts = open(ReceiptListingActivity.class);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line still finds it.
        WsTestSupport.idleUntil(() -> shadowOf(receipts).peekNextStartedActivity() != null);
        assertEquals(SessionSignInActivity.class.getName(), shadowOf(receipts).getNextStartedActivity().getComponent().getClassName());
    }

    /** Five items put on the list bring the rating prompt home; its "rate" opens the store page and ends the prompting. */
    @Test
    public void ratingThePromptOpensTheStoreOnce() throws Exception {
        // This test resets the list, sign-in and shopping-list classes as well, because it adds
        // items and syncs them.
        WsTestSupport.setUp(ApplicationDatabaseAdapter.class, ShoppingListManager.class, SignInManager.class, WSManagerShoppingListApi.class);
        State state = StubServer.start(18080).state();
        // A random address registers a new user on every run, so lists from earlier tests cannot
        // count toward the five items.
        State.User user = state.register(UUID.randomUUID() + "@example.com", "pear789", "Pat", "Lee");
        DataUtils.getAppPreferences().edit().putString("UserGuid", user.guid).putString("UserEmail", user.email).commit();
        open(ShoppingListActivity.class);
        // Opening the shopping list creates the user's list on the server, and each item below
        // goes into that first list.
        WsTestSupport.idleUntil(() -> !state.listsOf(user.guid).isEmpty());
        for (int i = 1; i <= 5; i++) {
            AddTextItemActivity add = open(AddTextItemActivity.class);
            ((EditText) add.findViewById(R.id.add_free_text_item_name_field)).setText("Item " + i);
            add.findViewById(R.id.add_free_text_item_addButton).performClick();
            // The copy of i is final, so the lambda can compare the server's item count against
            // this step's count, which runs from 1 to 5.
            final int n = i;
            WsTestSupport.idleUntil(() -> state.listsOf(user.guid).get(0).items.size() == n);
        }
        // The wait ends once loadDirtyItems returns null, which is when the adapter reports no
        // local items waiting to sync.
        WsTestSupport.idleUntil(() -> ApplicationDatabaseAdapter.getInstance().loadDirtyItems() == null);

        HomeActivity home = open(HomeActivity.class);
        WsTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rate) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The Play-store style URI is only checked to contain the app's package name.
        assertTrue(store.getDataString(), store.getDataString().contains(home.getPackageName()));

        HomeActivity again = open(HomeActivity.class);
        // A condition that is already true just lets pending main-thread work run once before the
        // fragment lookup.
        WsTestSupport.idleUntil(() -> true);
        // After "rate", a new home screen adds no rating fragment under its class-name tag.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(AppRatingDialogFragment.class.getSimpleName()));
    }
}
