package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.CircularPage;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.p2g.data.enums.ViewTypeEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.callbacks.CircularItemsDelegate;
import com.altario.p2g.business.callbacks.CircularPagesDelegate;
import com.altario.p2g.gui.adapters.BaseProductListArrayAdapter;
import com.altario.p2g.gui.adapters.CircularItemArrayAdapter;
import com.altario.p2g.gui.delegates.CoordinateProductDelegate;
import com.altario.p2g.gui.delegates.LayoutMeasureDelegate;
import com.altario.p2g.gui.delegates.ProductRowDelegate;
import com.altario.p2g.gui.misc.CacheFragmentStatePagerAdapter;
import com.altario.p2g.gui.misc.MultiTouchViewPager;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.SlidingUpPanelLayout;
import com.altario.p2g.gui.misc.TouchImageView;
import com.altario.p2g.gui.misc.ZoomOutPageTransformer;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CircularPagesBrowseFragment handles interaction between the full page view
 * and the item list that's revealed by sliding up the bottom
 * panel. The class also manages click handling for both the list items and the product coordinates
 * on the page. Data reads from SpecialsListManager.
 *
 */
public class CircularPagesBrowseFragment extends Fragment implements
        CircularItemsDelegate, CircularPagesDelegate, CoordinateProductDelegate,
        LayoutMeasureDelegate,
        ProductRowDelegate,
        SlidingUpPanelLayout.PanelSlideListener {

    MultiTouchViewPager minimizedPagePager;
    MultiTouchViewPager fullPagePager;
    CircularPageViewActivity activity;

    private ImageView handlePullImage;
    private SlidingUpPanelLayout slidingLayout;
    private TextView availabilityDateText;
    private TextView pageNumberText;
    private ListView itemListView;
    private ProgressBar itemListSpinner;
    private BaseProductListArrayAdapter itemAdapter;
    /**
     * Image view of the current full page, resized while the panel slides.
     */
    private ImageView zoomedImageView;

    /**
     * Full page image width, in pixels.
     */
    private int imageWidth;

    private AlertDialog errorDialog;

    /**
     * Storage for all circular items keyed by page ID.
     */
    private Map pageItemsMap;

    private List circularPages;

    String storeId;

    /**
     * Items of the current page, reordered with the selected item first.
     */
    private List currentItems;

    private int selectedItemIndex;

    /**
     * Last clicked add to list button, clicked again after sign-in.
     */
    private Button addToListButton;

    public static CircularPagesBrowseFragment newInstance(String storeId) {
        CircularPagesBrowseFragment fragment = new CircularPagesBrowseFragment();
        Bundle args = new Bundle();
        // The "storeID" key must match the one read when the fragment is created, where a missing
        // value becomes an empty string.
        args.putString("storeID", storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            storeId = getArguments().getString("storeID","");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Everything below needs a circular; when none is loaded, the inflated view is returned
        // with the pagers, list and texts unbound, and those fields stay null.
        Circular circular = SpecialsListManager.getInstance().getCircular();

        View view = inflater.inflate(R.layout.p2g_circular_full_page_view_pager, container, false);
        imageWidth = getResources().getDimensionPixelSize(R.dimen.circular_full_page_view_image_width);
        pageItemsMap = SpecialsListManager.getInstance().getItemsByPage();

        if (circular != null) {
            ((CircularPageViewActivity) getActivity()).setTitleBar(circular.getFileUrl());

            // A run date later than now marks the circular as a preview in the title.
            if (circular.getRunDate().getDate().after(new Date())) {
                activity.setTitle(circular.getFileUrl() + " " + getString(R.string.circular_pageView_fullPage_preview));
            } else {
                activity.setTitle(circular.getFileUrl());
            }

            bindSlidingPanel(view);

            minimizedPagePager = (MultiTouchViewPager) view.findViewById(R.id.circular_minimized_page_pager);
            fullPagePager = (MultiTouchViewPager) view.findViewById(R.id.circular_full_page_pager);

            int frameWidth = DisplayUtils.getScreenWidth(activity)
                    - getResources().getDimensionPixelSize(R.dimen.circular_full_page_view_image_frame_width);
            // The negative margin pulls neighbouring pages under the current one, so several
            // minimized pages show side by side. For example, a 1080 px screen and a 300 px frame
            // give a margin of -780 px, so the next page starts 300 px after the current one.
            minimizedPagePager.setPageMargin(-frameWidth);

            // The handler names are crossed: a selection in the minimized pager calls
            // onFullPageSelected, which updates the full pager, and the full pager's listener
            // calls onMinimizedPageSelected. Together they keep both pagers on the same page.
            minimizedPagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    onFullPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            fullPagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    onMinimizedPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            itemListView = (ListView) view.findViewById(R.id.circular_page_view_item_list);
            itemListSpinner = (ProgressBar) view.findViewById(R.id.circular_page_view_item_list_spinner);

            availabilityDateText = (TextView) view.findViewById(R.id.handle_pull_availability_date_text);
            pageNumberText = (TextView) view.findViewById(R.id.handle_pull_page_number);
            
            ActivityUtil.showProgressDialog(activity);
            SpecialsListManager.getInstance().loadPages(this, storeId);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be a CircularPageViewActivity, or this cast throws.
        activity = (CircularPageViewActivity) context;
    }

    public ViewPager getMinimizedPagePager() {
        return minimizedPagePager;
    }

    private void bindSlidingPanel(View view) {
        RelativeLayout handle = (RelativeLayout) view.findViewById(R.id.handle);
        handlePullImage = (ImageView) view.findViewById(R.id.handle_pull_image);

        slidingLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(this);
        slidingLayout.setDragView(handle);
        slidingLayout.setDelegate(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check if the user logged in, when user try to add items into list
        if (SignInManager.getInstance().isLoggedIn() && SignInManager.getInstance().hasUserEmail()) {
            // Clearing the flag means the replayed click below runs once per sign-in, not on every
            // later resume.
            SignInManager.getInstance().setLoggedIn(false);
            if(addToListButton != null){
                // Repeats the add-to-list click that was made before the user signed in, so the
                // item is added without a second tap.
                addToListButton.performClick();
            }
        }

        // itemAdapter is only assigned in showPageItems, which requires circularPages to be set,
        // so this guard also keeps the lookup below from running before the pages arrive.
        if(itemAdapter != null){
            List items = (List) pageItemsMap.get(Long.toString(((CircularPage) circularPages.get(fullPagePager.getCurrentItem()))
                    .getId()));
            if(items != null && !items.isEmpty()) {
                // The adapter is rebuilt from whatever list the map now holds for the current
                // page. Missing or empty lists leave the previous adapter in place.
                itemAdapter = new CircularItemArrayAdapter(activity, items, this);
                itemListView.setAdapter(itemAdapter);
            }
        }
    }

    /**
     * Shows the dialog with the instructions about minimized and full page view.
     *
     * @param instructionResource Resource ID of the screen with the instructions
     */
    private void showInstructionOverlay(int instructionResource) {

        final Dialog dialog = new Dialog(activity, R.style.InstructionsOverlayTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(instructionResource);
        dialog.show();

        RelativeLayout layoutView = (RelativeLayout) dialog.findViewById(
                R.id.circular_overlay_instruction_layout_screen_close);

        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Handles coordinates, that user clicked on the full page. Iterates through the list of items
     * on the given page and compares item coordinates, scaled by the page zoom, with the click location.
     *
     * @param x     horizontal coordinate of the click location
     * @param y     vertical coordinate of the click location
     * @param width not used
     */
    @Override
    public void onCoordinateSelected(float x, float y, int width) {
        updateSelectedItem();
        List currentPageItems = (List) pageItemsMap.get(Long.toString(((CircularPage) circularPages.get(fullPagePager.getCurrentItem()))
                .getId()));
        CircularPage page = (CircularPage) circularPages.get(fullPagePager.getCurrentItem());
        if (currentPageItems == null || page == null) {
            return;
        }

        for (int i = 0; i < currentPageItems.size(); i++) {
            CircularItem item = (CircularItem) currentPageItems.get(i);
            // Item coordinates are in unzoomed page units and are scaled by the page zoom before
            // comparison. For example, with X1=100, X2=200 and zoom 1.5, a click between x=150 and
            // x=300 hits, bounds included. The first matching item wins because of the break
            // below.
            if (x >= item.getCoordinates().getLeft() * page.getZoom()
                    && x <= item.getCoordinates().getRight() * page.getZoom()
                    && y >= item.getCoordinates().getTop() * page.getZoom()
                    && y <= item.getCoordinates().getBottom() * page.getZoom()) {

                SpecialsListManager.getInstance().setSelectedItem(item);
                selectedItemIndex = i;

                if(pageItemsMap.containsKey(Long.toString(((CircularPage) circularPages.get(fullPagePager.getCurrentItem()))
                        .getId()))){
                    currentItems= (List) pageItemsMap.get(Long.toString(((CircularPage) circularPages.get(fullPagePager.getCurrentItem()))
                            .getId()));

                    // The list from the map is reordered in place to put the selected item first.
                    // selectedItemIndex keeps its original position so updateSelectedItem can put
                    // it back when the panel collapses or the page changes.
                    currentItems.remove(selectedItemIndex);
                    currentItems.add(0, SpecialsListManager.getInstance().getSelectedItem());

                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                }

                // Opens the item list with the clicked item at the top.
                slidingLayout.expandPanel();
                break;
            }
        }
    }

    /**
     * Handles a click on the product name in the item list. Caches the items before moving to the product
     * details page.
     *
     * @param position    position of the product in the list
     * @param searchField not used
     * @param product selected product
     */
    @Override
    public void onProductClicked(int position, String searchField, ProductItem product) {
        SpecialsListManager.getInstance().setItems((List) pageItemsMap.get(Long.toString(((CircularPage) circularPages
                .get(fullPagePager.getCurrentItem())).getId())));

        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra(ProductItem.class.getCanonicalName(), product.getProductId());
        intent.putExtra("Position", position);
        // The page number passed on is 1-based, while pager positions are 0-based.
        intent.putExtra("page.number", fullPagePager.getCurrentItem() + 1);
        intent.putExtra("fromScreen", ProductDetailsEnum.CIRCULAR_PAGE);
        startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Sets the height of the minimized page pager to the minimum height of the sliding layout.
     *
     * @param width measured value, not used
     */
    @Override
    public void onMeasured(int width) {
        LinearLayout.LayoutParams layoutsLayoutParams = (LinearLayout.LayoutParams)
                minimizedPagePager.getLayoutParams();
        // Keeps the minimized strip exactly as tall as the collapsed panel.
        layoutsLayoutParams.height = slidingLayout.getMinHeight();
        minimizedPagePager.setLayoutParams(layoutsLayoutParams);
    }

    /**
     * Logs the listing page view, switches the handle image and shows the item instructions once.
     *
     * @param panel sliding panel
     */
    @Override
    public void onPanelExpanded(View panel) {
        // The page number in the logged path is 1-based. The path differs from the collapsed one
        // only by the "listing" segment.
        final String url = "/planning/circular/{circular name}/listing/{page#}/"
                .replace("{page#}", Integer.toString(fullPagePager.getCurrentItem() + 1))
                .replace("{circular name}", SpecialsListManager.getInstance().getCircular().getFileUrl());
        Logger.getInstance().logPageView(url);

        Map lotameData = new HashMap() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", url);
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }};
        Logger.getInstance().logData(lotameData);

        // update the image on the handle pull down
        handlePullImage.setImageResource(R.drawable.brandable_pull_down_circular_list_view);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // The preference flag limits this overlay to the first expansion. apply() stores the flag
        // asynchronously.
        if (!preferences.getBoolean("item.Instructions", false)) {
            showInstructionOverlay(R.layout.p2g_circular_page_view_instruction_secondary_overlay);

            // save that we saw the instruction so we won't show it next time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("item.Instructions", true);
            editor.apply();
        }
    }

    /**
     * Logs the page view, refreshes the item list and switches the handle image.
     *
     * @param panel sliding panel
     */
    @Override
    public void onPanelCollapsed(View panel) {

        // Set the Page value to what we're currently looking at
        final String url = "/planning/circular/{circular name}/{page#}/"
                .replace("{page#}", Integer.toString(fullPagePager.getCurrentItem() + 1))
                .replace("{circular name}", SpecialsListManager.getInstance().getCircular().getFileUrl());
        Logger.getInstance().logPageView(url);

        Map lotameData = new HashMap() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", url);
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }};
        Logger.getInstance().logData(lotameData);

        // put the selected item back in place and scroll the list to the top
        if (itemAdapter != null) {
            // This must run before notifying the adapter, so that the list shows the selected item
            // back at its original position. It then scrolls to the top.
            updateSelectedItem();
            itemAdapter.notifyDataSetChanged();
            itemListView.setSelectionAfterHeaderView();
        }
        // update the image on the handle pull down
        handlePullImage.setImageResource(R.drawable.brandable_pull_up_circular_list_view);
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    /**
     * Changes the height of the full page image pager when user is sliding panel up and down,
     * switches between the full and minimized pagers and resizes the current page image.
     *
     * @param slideView panel view
     * @param slideOffset value from 0 to 1 representing the level of panel pull up
     */
    @Override
    public void onPanelSlide(View slideView, float slideOffset) {
        setFullPageHeight(slideOffset);

        // An offset of 0 means fully collapsed. The swap to the minimized pager waits 200 ms. The
        // visibility check inside run() makes repeated 0 callbacks swap only once.
        if (slideOffset == 0.0f) {
            // Show the minimized pager after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (minimizedPagePager.getVisibility() == View.GONE) {
                        fullPagePager.setVisibility(View.GONE);
                        minimizedPagePager.setVisibility(View.VISIBLE);
                        minimizedPagePager.setPageTransformer(true, new ZoomOutPageTransformer());
                        updateMinimizedHighlight();
                    }
                }
            }, 200);

        } else if (fullPagePager.getVisibility() == View.GONE) {
            fullPagePager.setVisibility(View.VISIBLE);
            minimizedPagePager.setVisibility(View.GONE);
            minimizedPagePager.setPageTransformer(true, null);
        }

        for (int i = 0; i < fullPagePager.getChildCount(); i++) {
            View child = fullPagePager.getChildAt(i);
            TouchImageView imageView = (TouchImageView) child.findViewById(R.id.circulars_circularPage_imageView);
            // The tag holds the page position, so only the image of the current page is reset and
            // widened.
            if ((Integer) imageView.getTag() == fullPagePager.getCurrentItem()) {
                //reset zoom for full image
                imageView.resetZoom();
                zoomedImageView = imageView;
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Width grows linearly from imageWidth to the layout width. For example, with
                // imageWidth 600, a layout width of 1080 and offset 0.5, the width is 600 + 480 ×
                // 0.5 = 840.
                int width = imageWidth +
                        (int) ((slidingLayout.getLayoutWidth() - imageWidth) * slideOffset);
                params.width = width;
                imageView.setLayoutParams(params);
            }
        }
    }

    /**
     * Sets new height for full page viewer as the sliding panel moves up or down.
     *
     * @param panelOffset value from 0 to 1, where 0 means page pager is in the minimized state and
     *                    value 1 means the panel is expanded.
     */
    private void setFullPageHeight(float panelOffset) {
        ViewGroup.LayoutParams layoutParams = fullPagePager.getLayoutParams();
        // Height grows linearly from the panel's min height to its max height. For example, with
        // min 200, max 1200 and offset 0.25, the height is 1000 × 0.25 + 200 = 450.
        layoutParams.height = (int) (
                (slidingLayout.getMaxHeight() - slidingLayout.getMinHeight()) * panelOffset
                        + slidingLayout.getMinHeight());
        fullPagePager.setLayoutParams(layoutParams);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onError(ErrorMessage error) {
        ActivityUtil.dismissDialog(activity);

        String message;
        // 400 and 404 are reported as pages being unavailable. Every other code is treated as a
        // connection problem.
        if (error.getCode() == 400 || error.getCode() == 404) {
            message = getString(R.string.circularPageView_pagesError_message);
        } else {
            message = getString(R.string.message_connectionError);
        }
        showItemsErrorDialog(message);
    }

    @Override
    public void onPagesLoaded(List pages) {
        ActivityUtil.dismissDialog(activity);
        circularPages = pages;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The full-page overlay is shown only until the flag has been stored once, the same way as
        // the item overlay.
        if (!preferences.getBoolean("fullPage.Instructions", false)) {
            showInstructionOverlay(R.layout.p2g_circular_page_view_instruction_overlay_layout);

            // save that we saw the instruction so we won't show it next time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("fullPage.Instructions", true);
            editor.apply();
        }

        CacheFragmentStatePagerAdapter fullPageAdapter
                = new CacheFragmentStatePagerAdapter(getChildFragmentManager(),ViewTypeEnum.NORMAL, pages);

        CacheFragmentStatePagerAdapter minimizedAdapter
                = new CacheFragmentStatePagerAdapter(getChildFragmentManager(),ViewTypeEnum.MINIMIZED, pages);

        minimizedPagePager.setAdapter(minimizedAdapter);
        // The minimized pager starts hidden. It only appears once the panel has slid fully down
        // (see onPanelSlide).
        minimizedPagePager.setVisibility(View.GONE);

        fullPagePager.setAdapter(fullPageAdapter);

        int pageNumber=1;

        // The extra is a 1-based page number. Values above the page count fall back to page 1.
        // Without the extra, both pagers stay at their first page and page 1 is loaded.
        if(!DataUtils.isBlank(getActivity().getIntent().getStringExtra("circularPageNumber"))){
            pageNumber= Integer.parseInt(getActivity().getIntent().getStringExtra("circularPageNumber"));

            if( pageNumber > pages.size() ){
                pageNumber = 1;
            }
           minimizedPagePager.setCurrentItem(pageNumber - 1);
           fullPagePager.setCurrentItem(pageNumber - 1);
        }

        final String url = "/planning/circular/{circular name}/{page#}/"
                .replace("{page#}", Integer.toString(fullPagePager.getCurrentItem() + 1))
                .replace("{circular name}", SpecialsListManager.getInstance().getCircular().getFileUrl());
        Logger.getInstance().logPageView(url);

        Map lotameData = new HashMap() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", url);
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }};
        Logger.getInstance().logData(lotameData);

        updatePageNumberText();

        String date = DateFormatUtils.formatDate(SpecialsListManager.getInstance().getCircular().getRunDate().getDate(),
                "MM/dd/yy");
        String time = SpecialsListManager.getInstance().getCircular().getRunDate().getName();
        availabilityDateText.setText(getString(R.string.circular_pageView_availabilityDate, date, time));
        
        // loadItemsForPage takes the 1-based page number, matching pageNumber here.
        SpecialsListManager.getInstance().loadItemsForPage(this, storeId, pageNumber);
    }

    /**
     * Handles situation when user moved from one minimized page to another so the full page viewer
     * would show the corresponding selected page.
     *
     * @param position current page index
     */
    private void onFullPageSelected(int position) {
        fullPagePager.setCurrentItem(position, false);
        
        if (zoomedImageView != null) {
            //Reset full image size (no horizontal border) when user swipes the current image
            ViewGroup.LayoutParams params = zoomedImageView.getLayoutParams();
            // The image is widened back to the full layout width only if the slide left it
            // narrower. Wider images are left as they are.
            if (params.width < slidingLayout.getLayoutWidth()) {

                params.width = slidingLayout.getLayoutWidth();
                zoomedImageView.setLayoutParams(params);
            }
        }

        updateMinimizedHighlight();
        updateSelectedItem();
    }

    /**
     * Handles situation when user moved from one full page to another: moves the minimized pager
     * to the same page, updates the page number and shows or requests the items of that page.
     *
     * @param position current page index
     */
    private void onMinimizedPageSelected(final int position) {
        minimizedPagePager.setCurrentItem(position, false);

        if (minimizedPagePager.getChildCount() < 3) {
            ((CircularPageViewActivity) getActivity()).dimNonCurrentPages(minimizedPagePager);
        }

        updatePageNumberText();
        // The list stays hidden with the spinner showing until showPageItems finds items for this
        // page.
        itemListView.setVisibility(View.GONE);
        itemListSpinner.setVisibility(View.VISIBLE);

        // Items already cached for the page are shown directly. Otherwise they are requested with
        // the 1-based page number, and onItemsLoaded shows them.
        if ((pageItemsMap != null) &&
                pageItemsMap.containsKey(Long.toString(((CircularPage) circularPages.get(position)).getId()))) {
            showPageItems(position);
        } else {
            SpecialsListManager.getInstance().requestCircularItems();
            SpecialsListManager.getInstance().loadItemsForPage(this, storeId, position + 1);
        }
    }

    /**
     * Puts the selected item back at its position in the current items.
     */
    private void updateSelectedItem(){
        // Reverses the reordering done in onCoordinateSelected, using the index saved there.
        if (currentItems != null) {
            SpecialsListManager.getInstance().insertSelectedItemAt(currentItems,selectedItemIndex);
            currentItems = null;
        }
    }

    /**
     * Sets the text for the page indicator in handle view anchored to bottom.
     */
    private void updatePageNumberText() {

        // Shows "current of total" with a 1-based current page, e.g. page index 2 of 10 pages
        // reads as 3 and 10.
        String pageNumberString = String.format(getResources().getString(R.string.circular_pageView_pageListing_pageNumber),
                fullPagePager.getCurrentItem() + 1,
                circularPages.size());

        pageNumberText.setText(pageNumberString);
    }

    /**
     * Shows the error dialog whose retry reloads the circular pages.
     *
     * @param message error message
     */
    private void showItemsErrorDialog(String message) {
        // One dialog instance is shared with showPagesErrorDialog. Later calls from either method
        // replace the message and the retry action, while OK keeps the action set by whichever
        // method created it. Here retry reloads the page list, and OK leaves the screen.
        if (errorDialog == null) {
            errorDialog = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityUtil.showProgressDialog(activity);
                            SpecialsListManager.getInstance().loadPages(CircularPagesBrowseFragment.this, storeId);
                        }
                    })
                    .setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onBackPressed();
                        }
                    })
                    .setMessage(message)
                    .setCancelable(false)
                    .create();
        } else {
            errorDialog.setMessage(message);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityUtil.showProgressDialog(activity);
                    SpecialsListManager.getInstance().loadPages(CircularPagesBrowseFragment.this, storeId);
                }
            });
        }
        errorDialog.show();
    }

    /**
     * Handles situation when the item list for a page is not available.
     *
     * @param error the error of the items request
     */
    @Override
    public void onItemsError(ErrorMessage error) {
        if (isAdded()) {
            String message;
            if (error.getCode() == 400 || error.getCode() == 404) {
                message = getString(R.string.message_circularPageItemsUnavailable);
            } else {
                message = getString(R.string.message_connectionError);
            }
            showPagesErrorDialog(message);
        }
    }

    /**
     * Handles button click and navigate to the corresponding page.
     *
     * @param pageIndex page position in pager
     */
    public void onMinimizedPageClicked(int pageIndex) {
        // Tapping the page that is already current collapses the panel. Tapping any other page
        // navigates to it.
        if (minimizedPagePager.getCurrentItem() == pageIndex) {
            //collapsing sliding panel if the current page is clicked
            slidingLayout.collapsePanel();
        } else {
            minimizedPagePager.setCurrentItem(pageIndex);
        }
    }

    /**
     * Outlines the current minimized page and sets a black background for the others.
     */
    final void updateMinimizedHighlight() {
        for (int i = 0; i < minimizedPagePager.getChildCount(); i++) {
            View child = minimizedPagePager.getChildAt(i);
            View imageLayout = child.findViewById(R.id.circular_minimized_image_layout);
            // The tag holds the page position. Only the current page gets the outline colour, and
            // every other visible child is reset to black.
            if ((Integer) imageLayout.getTag() == minimizedPagePager.getCurrentItem()) {
                imageLayout.setBackgroundColor(getResources().getColor(R.color.branded_circular_page_outline_color));
            } else {
                imageLayout.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Shows the error dialog whose retry reloads the items of the current page.
     *
     * @param message error message
     */
    private void showPagesErrorDialog(String message) {
        // Retry reloads the items of the current page, using the 1-based page number. The dialog
        // object is the same one shared with showItemsErrorDialog.
        if (errorDialog == null) {
            errorDialog = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SpecialsListManager.getInstance().loadItemsForPage(CircularPagesBrowseFragment.this, storeId, fullPagePager.getCurrentItem() + 1);
                        }
                    })
                    .setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onBackPressed();
                        }
                    })
                    .setMessage(message)
                    .setCancelable(false)
                    .create();
        } else {
            errorDialog.setMessage(message);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SpecialsListManager.getInstance().loadItemsForPage(CircularPagesBrowseFragment.this, storeId, fullPagePager.getCurrentItem() + 1);
                }
            });
        }
        errorDialog.show();
    }

    /**
     * Handles successful item list request and displays items for the current page.
     *
     */
    @Override
    public void onItemsLoaded() {
        showPageItems(fullPagePager.getCurrentItem());
    }

    /**
     * Binds items to adapter and displays them on the vertical list view.
     */
    private void showPageItems(int page) {
        if ((pageItemsMap != null) && (circularPages != null) && !isDetached()) {
            // Items are keyed by the page ID in string form, the same key used everywhere else in
            // this class.
            String pageIdString = Long.toString(((CircularPage) circularPages.get(page)).getId());
            List circularPageItems = (List) pageItemsMap.get(pageIdString);
            if ((circularPageItems != null) && isAdded()) {
                itemAdapter = new CircularItemArrayAdapter(activity, circularPageItems, this);
                itemListView.setAdapter(itemAdapter);
                itemListView.setVisibility(View.VISIBLE);
                itemListSpinner.setVisibility(View.GONE);
                // The header repeats the "page of total" text and appends the item count,
                // replacing the plain page number set by updatePageNumberText.
                String header = String.format(getResources().getString(R.string.circular_pageView_pageListing_pageNumber),
                        fullPagePager.getCurrentItem() + 1,
                        circularPages.size());
                header += " " + String.format(getResources().getString(R.string.circular_pageView_pageListing_itemsNumber),
                        circularPageItems.size());

                pageNumberText.setText(header);
            }
        }
    }

    /**
     * Handles click on the Add to List button: logs the event, remembers the button and adds
     * the item through the quantity handler of the row.
     *
     * @param addListButton Button that was being clicked
     * @param productHolder Corresponding row ViewHolder
     * @param searchField   not used
     * @param position      Item position in the list
     * @param item          Item that should be added
     */
    @Override
    public void onAddToListClicked(final Button addListButton, final ProductListViewHolder productHolder, String searchField,
                                 final int position, final ProductItem item) {
        Logger.getInstance().logAnalytics(new HashMap() {{
            put("KeyEventCategory", "Circular Page Listing");
            put("KeyEventAction", "Add to List");
            put("KeyEventLabel", "");
            // The label is empty and the value is -1 for this event.
            put("KeyEventValue", -1);
        }});

        // The button is remembered so the resume handler can click it again after sign-in.
        addToListButton = addListButton;
        productHolder.quantityHandlerView.getQuantityHandler().addToList(item, item.getQuantity(), productHolder);
    }

    @Override
    public void onQuantityButtonClicked(final ImageButton imageButton, final ProductListViewHolder productHolder, 
                      String searchField, int position, final ProductItem item) {

            // Only the plus and minus buttons change the quantity. Clicks on any other button ID
            // are ignored.
            if (imageButton.getId() == R.id.productRow_plus_button) {
                productHolder.quantityHandlerView.getQuantityHandler().increaseQuantity(item, productHolder, false, "Circular Page Listing");
            } else if (imageButton.getId() == R.id.productRow_minus_button) {
                productHolder.quantityHandlerView.getQuantityHandler().decreaseQuantity(item,
                        item.getDescription(),
                        false,
                        null,
                        productHolder, "Circular Page Listing");
            }
        }

}
