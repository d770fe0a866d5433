/*
 * Shows product details reached from a proximity notification. When the arguments carry both a
 * circular id and an item id, onCreateView asks SpecialsListManager to load that product and shows
 * a spinner. The manager's callback, onProductSelected, hides the spinner, stores the loaded
 * item's id and description as the category, builds the pager and logs the product. Otherwise the
 * pager is built at once, and any category saved by onSaveInstanceState is restored first.
 * onProductDetailsRequested opens the circular page view with the circular id and notification
 * type.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.gui.delegates.ProximityProductDetailsDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.HashMap;

public class ProductDetailsProximityFragment extends ProductDetailsBaseFragment implements ProximityProductDetailsDelegate {

    /**
     * Parsed with Long.parseLong in onProductSelected, so it must be numeric when a load
     * completes.
     */
    private String itemId;
    /**
     * Shown as the title when set; it comes from the loaded item's description or from saved
     * state.
     */
    private String productCategoryName;
    /**
     * Starts from the arguments, is replaced by the loaded item's getId(), and is passed to every
     * page.
     */
    private long categoryId;
    private String circularId;
    /**
     * Visible while a proximity load is pending and hidden by onProductSelected.
     */
    private RelativeLayout spinnerLayout;
    /**
     * Used only in the screen names built by onPageSelected.
     */
    private int pageNumber;
    /**
     * Forwarded unchanged to the circular page view by buildArguments.
     */
    private TypeNotificationEnum typeNotification;


    /**
     * @param aCircularId
     *            the id of the circular
     * @param aProductId
     *            the id of the item to load
     * @param aCategoryId
     *            the category id of the item
     * @param pageNumber
     *            the circular page number
     * @param aTypeNotification
     *            the type of the notification
     * @return the new Proximity Fragment
     */
    public static ProductDetailsProximityFragment newInstance(final String aCircularId, final String aProductId, final long aCategoryId, final int pageNumber, final TypeNotificationEnum aTypeNotification) {
        // Keys must match those read in onCreate.
        ProductDetailsProximityFragment lFragment = new ProductDetailsProximityFragment();
        Bundle args = new Bundle();
        args.putString("circularId", aCircularId);
        args.putString("itemId", aProductId);
        args.putLong("categoryId", aCategoryId);
        args.putInt("pageNumber", pageNumber);
        args.putSerializable("typeNotification", aTypeNotification);
        lFragment.setArguments(args);
        return lFragment;
    }

    /**
     * Opens the circular page view for this notification.
     */
    @Override
    public void onProductDetailsRequested() {

        // Starts CircularPageViewActivity with the bundle from buildArguments and the two given
        // animations.
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), CircularPageViewActivity.class, true, buildArguments(),
                R.anim.slide_out_right, R.anim.slide_in_left, true);
    }

    /**
     * Build the arguments for the circular page view.
     */
    private Bundle buildArguments()
    {
        // The circular id and notification type come from this fragment's arguments, with
        // NOTIFICATION stored under "fromScreen".
        Bundle bundle = new Bundle();
        bundle.putString("circularId", circularId);
        bundle.putSerializable("fromScreen", ProductDetailsEnum.NOTIFICATION);
        bundle.putSerializable("typeNotification", typeNotification);

        return bundle;
    }

    /**
     * get the page count from the specials list.
     *
     * @return the number of items in the specials list
     */
    @Override
    protected int getPageCount() {
        // Every item in the shared specials list becomes a page.
        return SpecialsListManager.getInstance().getItems().size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);

        // The spinner is looked up before the load starts, because the load branch shows it and
        // the callback hides it.
        spinnerLayout = (RelativeLayout) parent.findViewById(R.id.product_details_image_spinner);


        // A load needs both ids; the store id comes from DataUtils.getProximityStoreId.
        if ((itemId != null) && (circularId != null)) {
            // The pager is not built in this branch; setupPager waits for onProductSelected, and
            // saved state is not read here.
            SpecialsListManager.getInstance().loadProximityProduct(this, DataUtils.getProximityStoreId(), circularId, itemId);
            spinnerLayout.setVisibility(View.VISIBLE);

        } else {
            // With no load pending, the values written by onSaveInstanceState replace the categoryId from
            // the arguments.
            if (savedInstanceState != null) {
                // Bundle.getLong gives 0 when the key is absent. getString gives null, which
                // leaves the default title in place.
                categoryId = savedInstanceState.getLong("categoryId");
                productCategoryName = savedInstanceState.getString("productCategoryName");
            }
            // Without a load, the pager opens on the first item.
            setupPager(0);
        }
        return parent;
    }

    /*
     * Called when the requested proximity product has been loaded.
     */
    @Override
    public void onProductSelected(CircularItem aProduct) {
        // Relies on onCreateView having set spinnerLayout, so the callback must arrive after the
        // view exists.
        spinnerLayout.setVisibility(View.GONE);
        // The loaded item's id and description become the category id and title used by later
        // pages and by updateTitleBar.
        categoryId = aProduct.getId();
        productCategoryName = aProduct.getDescription();
        setupPager(0);
        // Looks up the product by the notification's item id for logging; a null result logs
        // nothing.
        ProductItem product = SpecialsListManager.getInstance().findItemById(Long.parseLong(itemId));

        trackProductDetail(product);

    }

    protected void trackProductDetail(ProductItem product)
    {
        if (product == null)
        {
            return;
        }

        // Unlike onPageSelected, this name uses the circular id. For example, "c1" and "Milk" give
        // "/planning/circular/c1/detail/Milk".
        final String pageName = "/planning/circular/{circular id}/detail/{item}"
                .replace("{circular id}", circularId)
                .replace("{item}", product.getName());


        Logger.getInstance().logPageView(pageName);
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", pageName);
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
    }

    @Override
    public void onPageSelected(int aPage) {
        // Swipes are logged with the circular's file URL and pageNumber, in the same format as the
        // circular fragment.
        String pageName = "/planning/circular/{circular name}/{page #}/detail/{item}/"
                .replace("{page #}", Integer.toString(pageNumber))
                .replace("{circular name}", SpecialsListManager.getInstance().getCircular().getFileUrl())
                .replace("{item}", SpecialsListManager.getInstance().getItems().get(aPage).getName());

        Logger.getInstance().logPageView(pageName);
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", pageName);
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        super.onPageSelected(aPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, the ids stay null, which sends onCreateView down the no-load branch.
        if (getArguments() != null) {
            circularId = getArguments().getString("circularId");
            itemId = getArguments().getString("itemId");
            categoryId = getArguments().getLong("categoryId");
            pageNumber = getArguments().getInt("pageNumber");
            typeNotification = (TypeNotificationEnum)getArguments().getSerializable("typeNotification");
        }
    }

    @Override
    protected int getAdType() {
        return 0;
    }

    /**
     *
     * @param aPosition
     *            the page number
     * @return the page fragment at this position
     */
    @Override
    protected Fragment createPageFragment(final int aPosition) {
        CircularItemFragment fragment = new CircularItemFragment();
        // Pages carry NOTIFICATION as their origin and the current categoryId.
        fragment.setArguments(createArguments(SpecialsListManager.getInstance().getItems().get(aPosition),
                ProductDetailsEnum.NOTIFICATION, categoryId));
        return fragment;
    }

    /**
     * set the product category title
     */
    @Override
    protected void updateTitleBar(int aPosition) {
        ((ProductDetailsActivity) getActivity()).setTitleBar(getString(R.string.productDetail_title_text));
        // The generic title is set first and is overwritten by the category name once one is
        // known.
        if (productCategoryName != null) {
            ((ProductDetailsActivity) getActivity()).setTitleBar(productCategoryName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name is saved only when present; categoryId is always saved, and onCreateView reads
        // both back.
        if (productCategoryName != null) {
            outState.putString("productCategoryName", productCategoryName);
        }
        outState.putLong("categoryId", categoryId);
    }

}
