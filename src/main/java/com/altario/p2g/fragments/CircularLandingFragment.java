/*
 * Builds the circular landing screen as a category ListView. When the "FeatureCircularPageEnabled"
 * setting is true, the list also gets a header holding a ViewPager of circular covers with left
 * and right slide buttons, plus a footer. The SpecialsListManager singleton loads circulars and
 * categories for the store id kept in app preferences, then reports back through
 * onCircularsLoaded, onSuccess or the error callbacks. Pager positions index straight into the
 * manager's getProductList(), which the pager adapter, page-change handler and slide buttons all
 * share. onAttach must run before onCreateView, because the activity field is used for the ad
 * view, dialogs and the category adapter.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.common.activities.BaseActivity;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.callbacks.CircularCategoriesDelegate;
import com.altario.p2g.business.callbacks.CircularsDelegate;
import com.altario.p2g.gui.adapters.CircularCategoriesAdapter;
import com.altario.p2g.gui.misc.ZoomOutPageTransformer;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the circular landing screen. From this screen the user can browse
 * through circular categories or view circular pages from the current circular.
 */
public class CircularLandingFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, CircularCategoriesDelegate, CircularsDelegate {
    /**
     * Found inside headerView only when the circular page setting is true; the pager, slide-button
     * and no-circulars methods expect it to be set.
     */
    private ViewPager viewPager;
    private View browseView;
    private View headerView;
    private View footerView;
    /**
     * Set in onAttach from the host context; category taps are forwarded to it.
     */
    protected CircularLandingCallback callback;
    /**
     * Outlives the fragment's view: when it is non-null, onCreateView reattaches it through
     * setupViewPager instead of loading circulars again.
     */
    private PagerAdapter pagerAdapter;
    private CircularCategoriesAdapter categoriesAdapter;
    /**
     * The same list object is handed to categoriesAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    protected List<Category> categories;
    private ListView categoryListView;
    private Resources resources;
    private LayoutInflater layoutInflater;
    private ImageButton leftSlideButton;
    private ImageButton rightSlideButton;
    /**
     * Built once by showErrorDialog; later errors reuse it and only change its message.
     */
    private AlertDialog alertDialog;
    /**
     * The host context cast in onAttach, used for dialogs, the ad view and the category adapter.
     */
    BaseActivity activity;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // unused
    }

    @Override
    public void onPageSelected(int position) {
        // The selected index is also the index into getProductList(), which supplies the adapter's
        // count, so the header text follows the visible cover.
        showCircularInfo((Circular) SpecialsListManager.getInstance().getProductList().get(position));
        updateSlideButtons(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // unused
    }

    @Override
    public void onCategoriesError(ErrorMessage error) {
        // The footer added in onCreateView comes off before the error dialog appears. Codes 400
        // and 404 pick the categories-failed message; any other code, for example 500, picks the
        // connection-error message.
        categoryListView.removeFooterView(footerView);
        if (error.getCode() == 400 || error.getCode() == 404) {
            showErrorDialog(getString(R.string.message_getSpecialsCategoriesFailed));
        } else {
            showErrorDialog(getString(R.string.message_connectionErrorShoppingList));
        }
    }

    @Override
    public void onCircularsError() {
        // Dismisses the progress dialog opened by loadCirculars, then swaps the pager for the
        // no-circulars text in the header.
        ActivityUtil.dismissDialog(activity);
        setNoCircularsVisible(true);
    }

    @Override
    public void onSuccess() {
        // callback for category call
        if (ConfigurationManager.getInstance().getAppSetting("FeatureCircularPageEnabled")
                .equalsIgnoreCase(Boolean.toString(Boolean.FALSE))) {
            ActivityUtil.dismissDialog(activity);
        }

        // An empty specials cursor counts as a failed load. OK returns to the previous screen, and
        // Retry requests the categories again.
        if (SpecialsListManager.getInstance().getCursor().getCount() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.message_getSpecialsError);
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marks the data stale, so the next onCreateView fetches categories from the
                    // manager rather than from its cached categories.
                    SpecialsListManager.getInstance().setNeedsRefresh(true);
                    activity.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.alert_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ConfigurationManager.getInstance().getAppSetting("FeatureCircularPageEnabled")
                            .equalsIgnoreCase(Boolean.toString(Boolean.FALSE))) {
                        ActivityUtil.showProgressDialog(activity);
                    }
                    // The retry result comes back to this fragment through onSuccess or
                    // onCategoriesError, just like the first request.
                    SpecialsListManager.getInstance().loadCategories(CircularLandingFragment.this, getStoreId());
                }
            });
            builder.create().show();
        } else {
            loadCategories();
        }
    }

    @Override
    public void onClick(View v) {
        // The left button stops at index 0 and the right one at size minus one. With 3 circulars
        // on index 2, a right tap does nothing.
        if (v.getId() == R.id.circular_left_slide) {
            int curPage = viewPager.getCurrentItem();
            if (curPage != 0) {
                viewPager.setCurrentItem(curPage - 1);
            }
        } else if (v.getId() == R.id.circular_right_slide) {
            int curPage = viewPager.getCurrentItem();
            if (curPage < SpecialsListManager.getInstance().getProductList().size() - 1) {
                viewPager.setCurrentItem(curPage + 1);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // With the pager header added, ListView positions count the header as row 0. A tap at
        // position 1 therefore maps to categories.get(0).
        int adjustedPosition = position;
        if (categoryListView.getHeaderViewsCount() != 0) {
            adjustedPosition = adjustedPosition - categoryListView.getHeaderViewsCount();
        }
        callback.onCategorySelected((Category) categories.get(adjustedPosition));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // For down, move and up events, the pager's ancestors are told not to intercept, so
        // horizontal swipes are not taken by the list's vertical scrolling. Returning false still
        // lets the pager handle the event itself.
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_MOVE):
            case (MotionEvent.ACTION_UP):
                v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Interface for callbacks to parent Activity.
     */
    public static interface CircularLandingCallback {

        /**
         * Called when a circular category is selected.
         */
        public void onCategorySelected(Category category);

        /**
         * called when a circular is selected.
         *
         * @param circular the circular to load the landing screen for
         * @param storeId  the store to use to look up the specific circular pages
         */
        public void onCircularSelected(Circular circular, String storeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        resources = getResources();

        browseView = inflater.inflate(R.layout.p2g_circular_page_view_browse_circulars_fragment, container, false);

        categoryListView = (ListView) browseView.findViewById(R.id.circular_page_view_category_list);
        categoryListView.setOnItemClickListener(this);
        // The fragment can outlive its view, and loadCategories only appends. Clearing here keeps
        // a recreated view from showing every category twice.
        if (categories == null) {
            categories = new ArrayList();
        } else {
            categories.clear();
        }
        LinearLayout linearLayout = (LinearLayout) browseView.findViewById(R.id.category_list_adlayout);
        View view = activity.getAdView();
        // The ad view is shared through the activity and may still sit in an earlier layout; a
        // View can have only one parent, so it is detached before addView.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        linearLayout.addView(view);

        // The header and footer are added before setupCategoryList sets the adapter, because
        // ListView on older platform versions rejects header views added after setAdapter.
        if (ConfigurationManager.getInstance().getAppSetting("FeatureCircularPageEnabled")
                .equalsIgnoreCase(Boolean.toString(Boolean.TRUE))) {
            addListHeader();
            addListFooter();
            viewPager = (ViewPager) headerView.findViewById(R.id.circular_page_view_pager);

            // A retained adapter means circulars were already loaded for an earlier view, so the
            // pager is wired up directly without a new request.
            if (pagerAdapter != null) {
                setupViewPager();
            } else {
                loadCirculars();
            }
        }
        setupCategoryList();
        // When the data is stale, categories are fetched for the store and arrive via onSuccess.
        // Otherwise the manager's cached categories are used immediately. The progress dialog here
        // is shown only with the setting false, since otherwise loadCirculars has already shown
        // one.
        if (SpecialsListManager.getInstance().isNeedsRefresh()) {
            if (ConfigurationManager.getInstance().getAppSetting("FeatureCircularPageEnabled")
                    .equalsIgnoreCase(Boolean.toString(Boolean.FALSE))) {
                ActivityUtil.showProgressDialog(activity);
            }

            SpecialsListManager.getInstance().loadCategories(this, getStoreId());
        } else { //Loading categories from cache
            loadCategories();
        }
        return browseView;
    }

    @Override
    public void onCircularsLoaded() {
        ActivityUtil.dismissDialog(activity);
        setupViewPager();
    }

    /**
     * Each page is a CircularCoverViewFragment for its index. The count is read live from the
     * manager, so it matches whatever list onPageSelected and the slide buttons index into.
     */
    static class CircularSlidePagerAdapter extends FragmentStatePagerAdapter {
        final CircularLandingFragment owner;

        public CircularSlidePagerAdapter(CircularLandingFragment owner, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.owner = owner;
        }

        @Override
        public Fragment getItem(int position) {
            return CircularCoverViewFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return SpecialsListManager.getInstance().getProductList().size();
        }
    }

    /**
     * Load the circulars for the current store.
     */
    final void loadCirculars() {
        // The dialog stays up until onCircularsLoaded or onCircularsError dismisses it.
        ActivityUtil.showProgressDialog(activity);
        SpecialsListManager.getInstance().loadCirculars(this, getStoreId());
    }

    /**
     * Get the currently selected store id.
     *
     * @return the current store id
     */
    protected String getStoreId() {
        // Reads the "StoreId" app preference, which is used for both the circulars and the
        // categories requests.
        return DataUtils.getAppPreferences().getString("StoreId", "");
    }

    private void setupViewPager() {
        // Listeners are attached on every call, because onCreateView finds a new ViewPager
        // instance each time.
        this.viewPager.setOnTouchListener(this);
        this.viewPager.setOnPageChangeListener(this);

        configurePageMargins();
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // The slide buttons are wired only when there is more than one circular; with 0 or 1, they
        // keep the visibility set by the header layout.
        if (SpecialsListManager.getInstance().getProductList().size() > 1) {
            showSlideButtons();
        }
        setupPagerAdapter();
        updateCircularPages();

        // Jumps to the manager's current circular when it is in the list; when the index differs
        // from the current page, onPageSelected then updates the header and buttons. An index of
        // -1 leaves the pager on page 0.
        if (SpecialsListManager.getInstance().getProductList().indexOf(SpecialsListManager.getInstance().getCircular()) != -1) {
            viewPager.setCurrentItem(SpecialsListManager.getInstance().getProductList().indexOf(SpecialsListManager.getInstance().getCircular()));
        }
    }

    private void setupCategoryList() {
        // The adapter is created once around the shared categories list, then attached to each
        // newly inflated ListView.
        if (categoriesAdapter == null) {
            categoriesAdapter = new CircularCategoriesAdapter(activity, R.layout.p2g_category_row, categories);
        }
        categoryListView.setAdapter(categoriesAdapter);
    }

    protected void loadCategories() {
        // The footer is taken off once categories are available.
        if (categoryListView.getFooterViewsCount() != 0) {
            categoryListView.removeFooterView(footerView);
        }
        // Appends only categories with a non-zero count. For counts 5, 0 and 2, two rows are
        // added. Callers depend on the earlier clear in onCreateView.
        for (Category category : (List<Category>) SpecialsListManager.getInstance().getCategories()) {
            if (category.getCount() != 0) {
                categories.add(category);
            }
        }
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    private void configurePageMargins() {
        // Example: a 1080 px screen with a 600 px image gives 1080 - 600 - 10 = 470, so the page
        // margin is -470. Neighbouring covers are pulled into view, and the offscreen limit of 2
        // keeps them attached.
        int screenWidth = DisplayUtils.getDisplayWidth(activity);
        int imageWidth = resources.getDimensionPixelSize(R.dimen.circular_page_view_browse_image_width);
        int difference = (screenWidth - imageWidth) - 10;
        viewPager.setPageMargin(-difference);
        viewPager.setOffscreenPageLimit(2);
    }

    private void addListHeader() {
        // Inflated with a null parent because ListView takes ownership in addHeaderView; the slide
        // buttons are looked up here so later methods can toggle them.
        headerView = layoutInflater.inflate(R.layout.p2g_circular_page_view_list_header, null, false);
        leftSlideButton = (ImageButton) headerView.findViewById(R.id.circular_left_slide);
        rightSlideButton = (ImageButton) headerView.findViewById(R.id.circular_right_slide);
        if (categoryListView.getHeaderViewsCount() == 0) {
            categoryListView.addHeaderView(headerView, null, false);
        }
    }

    private void addListFooter() {
        // Added as a non-selectable footer, and only when the list has none yet.
        footerView = layoutInflater.inflate(R.layout.p2g_circular_page_view_list_footer, null, false);
        if (categoryListView.getFooterViewsCount() == 0) {
            categoryListView.addFooterView(footerView, null, false);
        }
    }

    private void setupPagerAdapter() {
        if (pagerAdapter == null) {
            // Uses the child fragment manager, since the cover fragments are nested inside this
            // fragment.
            pagerAdapter = new CircularSlidePagerAdapter(this, getChildFragmentManager());
        }
        viewPager.setAdapter(pagerAdapter);
    }

    private void showSlideButtons() {
        // The pager starts at index 0, so only the right button is shown at first.
        leftSlideButton.setVisibility(View.GONE);
        rightSlideButton.setVisibility(View.VISIBLE);
        leftSlideButton.setOnClickListener(this);
        rightSlideButton.setOnClickListener(this);
    }

    private void updateCircularPages() {
        // With no circulars, the no-circulars text replaces the pager; otherwise the header
        // describes the first circular, which is the one on page 0.
        setBrowseHeaderText(resources.getString(R.string.circular_pageView_categoriesHeader_multipleCirculars));
        switch (SpecialsListManager.getInstance().getProductList().size()) {
            case 0:
                setNoCircularsVisible(true);
                break;
            case 1:
                setNoCircularsVisible(false);
                showCircularInfo((Circular) SpecialsListManager.getInstance().getProductList().get(0));
                break;
            default:
                setNoCircularsVisible(false);
                showCircularInfo((Circular) SpecialsListManager.getInstance().getProductList().get(0));
        }
    }

    private void showCircularInfo(Circular circular) {
        TextView title = (TextView) headerView.findViewById(R.id.circular_page_view_title);
        TextView date = (TextView) headerView.findViewById(R.id.circular_page_view_date);
        title.setText(circular.getFileUrl());
        // The date is formatted as MM/dd/yy and inserted, together with the run date's name, into
        // the availability string resource.
        date.setText(String.format(getString(R.string.circular_pageView_availabilityDate, DateFormatUtils.formatDate(circular.getRunDate().getDate(), "MM/dd/yy"), circular.getRunDate().getName())));
    }

    private void setNoCircularsVisible(boolean visible) {
        // Exactly one of the pager and the no-circulars text is visible after each call.
        TextView noCirculars = (TextView) headerView.findViewById(R.id.circular_page_view_no_circulars);
        if (visible) {
            viewPager.setVisibility(View.GONE);
            noCirculars.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            noCirculars.setVisibility(View.GONE);
        }
    }

    private void setBrowseHeaderText(String text) {
        TextView browseHeaderText = (TextView) browseView.findViewById(R.id.circular_page_view_browse_categories_header);
        browseHeaderText.setText(text);
    }

    /**
     * Gets a reference to the view pager for this circular
     *
     * @return the view pager
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * With 3 circulars: index 2 shows only the left button, index 0 shows only the right one, and
     * index 1 shows both. The last-page test runs before the first-page test.
     */
    private void updateSlideButtons(int position) {
        if (position == SpecialsListManager.getInstance().getProductList().size() - 1) {
            // at last page. Show left slide button only.
            if (rightSlideButton.getVisibility() == View.VISIBLE) {
                rightSlideButton.setVisibility(View.GONE);
            }
            if (leftSlideButton.getVisibility() == View.GONE) {
                leftSlideButton.setVisibility(View.VISIBLE);
            }
        } else if (position == 0) {
            // at first page. Show right slide button only.
            if (leftSlideButton.getVisibility() == View.VISIBLE) {
                leftSlideButton.setVisibility(View.GONE);
            }
            if (rightSlideButton.getVisibility() == View.GONE) {
                rightSlideButton.setVisibility(View.VISIBLE);
            }
        } else {
            // somewhere in the middle. Show both slide buttons.
            if (rightSlideButton.getVisibility() == View.GONE) {
                rightSlideButton.setVisibility(View.VISIBLE);
            }
            if (leftSlideButton.getVisibility() == View.GONE) {
                leftSlideButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the interface check. A host that is not a BaseActivity fails with
        // ClassCastException; a BaseActivity that does not implement the callback fails with
        // IllegalStateException.
        activity = (BaseActivity) context;
        if (context instanceof CircularLandingCallback) {
            callback = (CircularLandingCallback) context;
        } else {
            throw new IllegalStateException("Activity must implement CircularLandingCallback");
        }
    }

    private void showErrorDialog(String message) {
        // The dialog cannot be cancelled, so the user has to choose Retry or Cancel.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (ConfigurationManager.getInstance().getAppSetting("FeatureCircularPageEnabled")
                                    .equalsIgnoreCase(Boolean.toString(Boolean.TRUE))) {
                                // With the circular page setting true, Retry reloads the circulars
                                // as well as the categories; both requests report back to this
                                // fragment.
                                loadCirculars();
                            }
                            SpecialsListManager.getInstance().loadCategories(CircularLandingFragment.this, getStoreId());
                        }
                    })
                    .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Cancel also closes any progress dialog the activity still shows.
                            ActivityUtil.dismissDialog(activity);
                        }
                    }).setMessage(message)
                    .setCancelable(false)
                    .create();
        } else {
            alertDialog.setMessage(message);
        }
        alertDialog.show();
    }
}
