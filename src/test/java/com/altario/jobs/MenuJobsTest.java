package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.webservice.WsTestSupport;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer opens the retailer's pages, the pharmacy app, the store review page and a share with friends. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("fromNotification", true)).setup().get();
    }

    /**
     * Fails with the entry's name when the row is absent. Returns null when the click starts no
     * activity, which the first share check relies on. getNextStartedActivity removes the intent
     * it returns, so each tap reads only its own.
     */
    private Intent tap(MenuEnum entry) {
        View row = find(home.findViewById(R.id.menu_container), entry);
        assertNotNull(entry + " is in the drawer", row);
        row.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Depth-first: the view itself is checked before its children, and the first match in child
     * order wins, so with a repeated category only the earliest row would be found. Null means no
     * view in the subtree carries that category.
     */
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

    @Test
    public void theDrawerOpensTheRetailerPagesThePharmacyTheReviewAndTheShare() {
        Intent facebook = tap(MenuEnum.FACEBOOK_LIKE_ITEM);
        assertEquals(BrowserActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(BrowserEnum.FACEBOOK_ITEM, facebook.getSerializableExtra("browser.Page"));

        Intent review = tap(MenuEnum.WRITE_A_REVIEW);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), review.getDataString());

        // The pharmacy app is not installed: its store page opens instead.
        Intent pharmacy = tap(MenuEnum.PHARMACY_ITEM);
        assertEquals("market://details?id=" + ConfigurationManager.getInstance().getAppSetting("PharmacyIntentName"),
                pharmacy.getDataString());

        // With no mail app on the device, sharing explains itself instead.
        assertEquals(null, tap(MenuEnum.TELL_FRIEND));
        assertEquals(home.getString(R.string.message_131),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Registers a handler for ACTION_SEND of type message/rfc822, so the second TELL_FRIEND
        // tap finds something to send with.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        Intent share = tap(MenuEnum.TELL_FRIEND);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must include the AppStoreLink setting from the configuration.
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains(ConfigurationManager.getInstance().getAppSetting("AppStoreLink")));
    }
}
