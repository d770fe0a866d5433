/*
 * Hosts a single product details fragment, chosen by the screen the user came from. onCreate
 * copies the launch intent's extras into fields, and createFragment picks the fragment subtype and
 * passes each one the extras it needs. The fragment is added under the tag "parent" only on first
 * creation. Back from a screen opened by a notification goes to the circular page view with a
 * bundle rebuilt from the same intent; every other screen uses the default back handling.
 */
package com.altario.p2g.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.p2g.fragments.ProductDetailsAdFragment;
import com.altario.p2g.fragments.ProductDetailsBaseFragment;
import com.altario.p2g.fragments.ProductDetailsCategoryFragment;
import com.altario.p2g.fragments.ProductDetailsCircularFragment;
import com.altario.p2g.fragments.ProductDetailsProximityFragment;
import com.altario.p2g.fragments.ProductDetailsScanFragment;
import com.altario.p2g.fragments.ProductDetailsShoppingListFragment;
import com.altario.util.ActivityUtil;

/**
 * <p/>
 * This activity shows product details activity
 */
public class ProductDetailsActivity extends P2GSlideMainActivity {

    /**
     * Source screen read from the "fromScreen" extra; it chooses both the fragment and the back
     * behaviour.
     */
    private ProductDetailsEnum screen;
    private long categoryId;
    private int pageNumber;
    private int position;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shutdown then this Bundle contains the data it most recently
     *                           supplied in {@link #onSaveInstanceState}. <b><i>Note: Otherwise it
     *                           is <code>null</code>.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screen = (ProductDetailsEnum) getIntent().getSerializableExtra("fromScreen");
        categoryId = getIntent().getLongExtra("Category", 0);
        // Defaults when the extras are absent: category 0, page -1, position 0.
        pageNumber = getIntent().getIntExtra("page.number", -1);
        // Goes through getExtras(), which returns null for an intent with no extras, so the launch
        // must carry extras.
        position = getIntent().getExtras().getInt("Position", 0);
        // The fragment is built on every creation but used only when it is actually added below.
        Fragment mainFragment = createFragment(screen);

        // To Prevent fragment duplication in back stack, do not add a fragment
        // explicitly using this statement again after orientation change
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mainFragment,
                            "parent").commit();
        }

    }

    private Fragment createFragment(ProductDetailsEnum screen) {
        ProductDetailsBaseFragment fragment = null;
        // screen must be non-null, because a switch on a null enum throws NullPointerException; a
        // constant with no case here returns null.
        switch (screen) {
            case SHOPPING_LIST:
                fragment = ProductDetailsShoppingListFragment.newInstance(position);
                break;
            case AD_LANDING_PAGE:
                // The featured product id is keyed by ProductItem's canonical class name and
                // defaults to 0; CATEGORY and CIRCULAR_PAGE read it the same way.
                long featureProductId = getIntent().getLongExtra(ProductItem.class.getCanonicalName(), 0);
                fragment = ProductDetailsAdFragment.newInstance(position, featureProductId, categoryId);
                break;
            case NOTIFICATION:
                // DEEP_LINK below builds the same proximity fragment from the same three extras
                // plus the category and page fields.
                String circularId = getIntent().getStringExtra("circularId");
                String notificaionItemID = getIntent().getStringExtra("itemId");
                TypeNotificationEnum type = (TypeNotificationEnum) getIntent().getSerializableExtra("typeNotification");
                fragment = ProductDetailsProximityFragment.newInstance(circularId, notificaionItemID, categoryId, pageNumber, type);
                break;
            case DEEP_LINK:
                circularId = getIntent().getStringExtra("circularId");
                notificaionItemID = getIntent().getStringExtra("itemId");
                type = (TypeNotificationEnum) getIntent().getSerializableExtra("typeNotification");
                fragment = ProductDetailsProximityFragment.newInstance(circularId, notificaionItemID, categoryId, pageNumber, type);
                break;
            case CATEGORY:
                featureProductId = getIntent().getLongExtra(ProductItem.class.getCanonicalName(), 0);
                fragment = ProductDetailsCategoryFragment.newInstance(categoryId, position, featureProductId);
                break;
            case CIRCULAR_PAGE:
                featureProductId = getIntent().getLongExtra(ProductItem.class.getCanonicalName(), 0);
                fragment = ProductDetailsCircularFragment.newInstance(pageNumber, position, featureProductId);
                break;
            case SCAN:
                // The scanned product arrives as a serialized FeaturedProduct keyed by its
                // canonical class name.
                FeaturedProduct data = (FeaturedProduct) getIntent().getSerializableExtra(FeaturedProduct.class.getCanonicalName());
                fragment = ProductDetailsScanFragment.newInstance(data);
                break;
        }
        return fragment;
    }

    /**
     * Builds the bundle for returning from a notification: the circular id and notification type
     * from this intent, tagged with NOTIFICATION as the source.
     */
    private Bundle onSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("circularId", getIntent().getStringExtra("circularId"));
        bundle.putSerializable("fromScreen", ProductDetailsEnum.NOTIFICATION);
        bundle.putSerializable("typeNotification", getIntent().getSerializableExtra("typeNotification"));
        return bundle;
    }

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    public String getMessage() {
        // Supplies the shopping list item sign-in text as this screen's message.
        return getString(R.string.signInAlert_shoppingListItem);
    }

    @Override
    public void onBackPressed() {
        if (screen == ProductDetailsEnum.NOTIFICATION) {
            // The animation pair is the reverse of the slide-in-right and slide-out-left pair used
            // for forward launches.
            ActivityUtil.launchActivityWithBundleAnimationAndFlags(this, CircularPageViewActivity.class, true, onSuccess(), R.anim.slide_out_right,
                    R.anim.slide_in_left, true);
        } else {
            super.onBackPressed();
        }
    }
}
