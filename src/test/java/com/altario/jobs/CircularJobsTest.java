package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerCircularApi;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.activities.SpecialsActivity;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Section C: the weekly circular of store 101 (circulars.json: "Weekly Ad", page 1 "Fresh Deals" with 3 items, one of them a group of 2). */
@RunWith(RobolectricTestRunner.class)
public class CircularJobsTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, StoreManager.class, SpecialsListManager.class,
                WSManagerCircularApi.class, WebServiceManager.class);
        // a click on a ButterKnife-bound view in an earlier test may have left its debounce switched off
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        DataUtils.getAppPreferences().edit().putString("StoreId", "101").commit();
    }

    private final List<ActivityController> opened = new ArrayList<>();

    private <T> T open(Class<T> screen, Intent intent) {
        ActivityController controller = Robolectric.buildActivity((Class) screen, intent.putExtra("fromNotification", true)).setup();
        opened.add(controller);
        return (T) controller.get();
    }

    /** Screens left open would be laid out again during the next test, with that test's (empty) managers. */
    @After
    public void closeScreens() {
        for (ActivityController controller : opened) controller.pause().stop().destroy();
    }

    private static String text(View screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static View tagged(View root, Object tag, int id) {
        for (View v : root.getTouchables()) if (v.getId() == id && tag.equals(v.getTag())) return v;
        return null;
    }

    /** A finger's tap at (x, y) of the window. */
    private static void tap(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The store's circular is listed; its cover opens the pages with the first page's items and their prices; a
     * tap on an item's area of the page puts that item first in the list; an item opens its details.
     */
    @Test
    public void theCircularIsBrowsedFromCoverToItem() throws Exception {
        CircularPageViewActivity screen = open(CircularPageViewActivity.class, new Intent());
        View root = screen.getWindow().getDecorView();
        WsTestSupport.idleUntil(() -> text(root, R.id.circular_page_view_title).equals("Weekly Ad")
                && tagged(root, 0, R.id.circulars_circularPage_imageView) != null);

        tagged(root, 0, R.id.circulars_circularPage_imageView).performClick();
        WsTestSupport.idleUntil(() -> text(root, R.id.handle_pull_page_number).endsWith("items)"));
        assertEquals("Page 1 of 2 (5 items)", text(root, R.id.handle_pull_page_number));
        ListView items = (ListView) screen.findViewById(R.id.circular_page_view_item_list);
        assertEquals("$1.99/lb", text(items.getAdapter().getView(0, null, items), R.id.productRow_productPrice));

        final ImageView[] page = new ImageView[1];
        WsTestSupport.idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the image loader hands its results on in batches
            return (page[0] = (ImageView) tagged(root, 0, R.id.circulars_circularPage_imageView)) != null;
        });
        float[] at = {700, 250}; // in the area of Boneless Chicken Breast, the second item (Left 520 to 950, Top 100 to 500)
        page[0].getImageMatrix().mapPoints(at);
        int[] origin = new int[2];
        page[0].getLocationInWindow(origin);
        tap(root, origin[0] + at[0], origin[1] + at[1]);
        WsTestSupport.idleUntil(() -> true);
        assertEquals("Boneless Chicken Breast", text(items.getAdapter().getView(0, null, items), R.id.productRow_productName));
        items.getAdapter().getView(0, null, items).performClick();

        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(ProductDetailsEnum.CIRCULAR_PAGE, details.getSerializableExtra("fromScreen"));
        ProductDetailsActivity product = open(ProductDetailsActivity.class, details);
        ViewPager pager = (ViewPager) product.findViewById(R.id.product_details_pager);
        assertEquals(5, pager.getAdapter().getCount());
    }

    /** The device is turned while a page is shown; swiped to after that, the next page shows its image in its place. */
    @Test
    public void turningTheDeviceKeepsThePages() throws Exception {
        CircularPageViewActivity screen = open(CircularPageViewActivity.class, new Intent());
        WsTestSupport.idleUntil(() -> tagged(screen.getWindow().getDecorView(), 0, R.id.circulars_circularPage_imageView) != null);
        tagged(screen.getWindow().getDecorView(), 0, R.id.circulars_circularPage_imageView).performClick();
        WsTestSupport.idleUntil(() -> text(screen.getWindow().getDecorView(), R.id.handle_pull_page_number).startsWith("Page 1 of 2"));

        View root = ((Activity) opened.get(0).recreate().get()).getWindow().getDecorView();
        WsTestSupport.idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return tagged(root, 0, R.id.circulars_circularPage_imageView) != null;
        });
        ((ViewPager) root.findViewById(R.id.circular_full_page_pager)).setCurrentItem(1);
        WsTestSupport.idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return tagged(root, 1, R.id.circulars_circularPage_imageView) != null;
        });
    }

    /** A notification names a circular item; its details are fetched for the notification's store and shown. */
    @Test
    public void aNotifiedProductIsFetchedAndShown() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("notification.preference", Context.MODE_PRIVATE).edit()
                .putString("proximity.store.id.key", "101").commit();
        ProductDetailsActivity product = open(ProductDetailsActivity.class, new Intent()
                .putExtra("fromScreen", ProductDetailsEnum.NOTIFICATION).putExtra("circularId", "5001").putExtra("itemId", "9002")
                .putExtra("typeNotification", TypeNotificationEnum.BEACON));
        WsTestSupport.idleUntil(() -> text(product.getWindow().getDecorView(), R.id.productDetails_name).equals("Boneless Chicken Breast"));
    }

    /** A notification naming a specials category opens that category's specials for the notification's store. */
    @Test
    public void aNotifiedCategoryOpensItsSpecials() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("notification.preference", Context.MODE_PRIVATE).edit()
                .putString("proximity.store.id.key", "101").commit();
        CircularPageViewActivity screen = open(CircularPageViewActivity.class, new Intent()
                .putExtra("typeNotification", TypeNotificationEnum.BEACON).putExtra("categoryId", 12L));
        final Intent[] next = new Intent[1];
        WsTestSupport.idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(SpecialsActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(12L, SpecialsListManager.getInstance().getSelectedCategory().getId());
    }
}
