/*
 * Shows a pager of product details over every item in SpecialsListManager's list, opened from a
 * page of a circular. The arguments carry the circular page number, the start position and the
 * product id. onCreateView sets up the pager and finds the opening product by scanning the list,
 * then logs it. Screen names use the circular's file URL and the page number, both on the first
 * load and on each swipe. The title bar shows the page number through a string resource.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.business.SpecialsListManager;

import java.util.HashMap;

public class ProductDetailsCircularFragment extends ProductDetailsBaseFragment {

    /**
     * Used only for the title and for screen names; it does not limit which items become pages.
     */
    private int pageNumber;
    private int currentPosition;

    /**
     * Filled from the "ProductId" key, with a capital P, which differs from the key the category
     * fragment uses.
     */
    private long productId;

    /**
     * @param aPageNumber
     *            The page number the product belongs to
     * @param aCurrentPosition
     *            the current position in the page
     * @return the new Circular Fragment
     */
    public static ProductDetailsCircularFragment newInstance(final int aPageNumber, final int aCurrentPosition, final long aProductId) {
        ProductDetailsCircularFragment lFragment = new ProductDetailsCircularFragment();
        Bundle args = new Bundle();
        args.putInt("pageNumber", aPageNumber);
        args.putInt("currentPosition", aCurrentPosition);
        // onCreate must read the same "ProductId" key.
        args.putLong("ProductId", aProductId);
        lFragment.setArguments(args);
        return lFragment;
    }

    /**
     * get the page count from the specials list
     *
     * @return the number of items in the specials list
     */
    @Override
    protected int getPageCount() {
        // Counts every item in the shared list, not only the items on pageNumber's page.
        return SpecialsListManager.getInstance().getItems().size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View lParent = super.onCreateView(inflater, container, savedInstanceState);
        // The pager opens on currentPosition, which onCreate read before this method runs.
        setupPager(currentPosition);

        // Matching uses getProductId, so productId must be a product id, not the item's getId
        // value.
        ProductItem product = findProduct(productId);

        trackProductDetail(product);

        return lParent;
    }

    /**
     * Scans the items in list order and returns the first one whose getProductId equals aId. It
     * returns null for no match or an empty list. A CircularItem is returned as a ProductItem.
     */
    protected ProductItem findProduct(long aId)
    {
        for(CircularItem item : SpecialsListManager.getInstance().getItems())
        {
            if(item.getProductId() == aId)
            {
                return item;
            }
        }

        return null;
    }

    protected void trackProductDetail(ProductItem product)
    {
        // Only the product is checked; getCircular() and its file URL are used without checks.
        if (product == null)
        {
            return;
        }

        // The page number is substituted first, then the file URL, then the name. For example,
        // page 3, file URL "weekly" and product "Milk" give
        // "/planning/circular/weekly/3/detail/Milk/", with a trailing slash.
        final String pageName = "/planning/circular/{circular name}/{page #}/detail/{item}/"
                .replace("{page #}", Integer.toString(pageNumber))
                .replace("{circular name}", SpecialsListManager.getInstance().getCircular().getFileUrl())
                .replace("{item}", product.getName());

        Logger.getInstance().logPageView(pageName);
        Logger.getInstance().logData(new HashMap<String, Object>()
        {
            {
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", pageName);
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }
        });
    }

    @Override
    public void onPageSelected(int aPage) {
        // pageNumber stays the fragment's own page number whichever item is swiped to.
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

        // Logging comes before the base class handles the page change.
        super.onPageSelected(aPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, pageNumber, currentPosition and productId stay 0.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt("pageNumber");
            currentPosition = getArguments().getInt("currentPosition");
            productId = getArguments().getLong("ProductId");
        }
    }

    @Override
    protected int getAdType() {
        return 2;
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
        // Unlike the category fragment, each page's id argument is the item's own getId().
        CircularItem item = SpecialsListManager.getInstance().getItems().get(aPosition);
        fragment.setArguments(createArguments(item, ProductDetailsEnum.CIRCULAR_PAGE, item.getId()));

        return fragment;
    }

    /**
     * set the circular page title
     */
    @Override
    protected void updateTitleBar(int aPosition) {
        ((ProductDetailsActivity) (getActivity())).setTitleBar(String.format(getString(R.string.circular_pageView_details_product_title, pageNumber)));
    }

}
