/*
 * Specializes the product row adapter for circular items, where the list may also hold inline ad
 * rows stored as LinearLayout views. getItemViewType tells the two kinds apart. Ad rows are
 * returned as they are, always take the new-view path and skip binding. Product rows use the pages
 * layout when a circular is loaded, and the standard row otherwise. Click positions are mapped
 * back to data positions by discounting the ads before them, using start and repeat values read
 * once at construction.
 */
package com.altario.p2g.gui.adapters;

import android.app.Activity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.business.InlineAdsManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.gui.delegates.ProductRowDelegate;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.util.TintUtils;

import java.util.List;

/**
 * Custom ArrayAdapter for the circular list view items.
 */
public class CircularItemArrayAdapter extends BaseProductListArrayAdapter {

    /**
     * When true, the price-validity and brand views are left untouched during binding.
     */
    private boolean usesPagesLayout = false;
    private int adInterval;
    private int firstAdPosition;
    private boolean adsEnabled;


    /**
     * The ad settings are read once here, so later changes in InlineAdsManager do not affect
     * position mapping.
     */
    public CircularItemArrayAdapter(Activity activity, List cs, ProductRowDelegate delegate) {
        super(activity, cs, delegate);
        usesPagesLayout = SpecialsListManager.getInstance().getCircular() != null;

        firstAdPosition = InlineAdsManager.getInstance().getAdStart();
        adInterval = InlineAdsManager.getInstance().getAdRepeat();
        adsEnabled = InlineAdsManager.getInstance().isInlineAdsEnabled();
    }

    // Discounts the inline ad rows placed before the given list position.
    private int toDataPosition(int position){

        // Example with firstAdPosition 4 and adInterval 5: position 3 stays 3, while position 10
        // is at or past 5, so 10 / 5 = 2 ads are subtracted, giving 8. adInterval must be non-zero
        // when ads are enabled, or the division throws.
        if(adsEnabled){
            if(position >= (firstAdPosition+1)){
                int multiplier = Math.abs(position / adInterval);
                position = position - multiplier;
            }
        }
        return position;
    }

    protected int mapPosition(int position) {
        return toDataPosition(position);
    }

    @Override
    protected View createRowView(ViewGroup parent, int position) {
        View view = null;

        // An ad row is the list element itself, already built, so it is returned without
        // inflating.
        if(getItemViewType(position) == 1) {
            view = (View) items.get(position);
        } else {
            if (SpecialsListManager.getInstance().getCircular() != null) {
                view = inflater.inflate(R.layout.p2g_circular_pages_product_row, parent, false);
                // The flag is also set here, so a row inflated after a circular is loaded switches
                // it for later binds.
                usesPagesLayout = true;
            } else {
                view = inflater.inflate(R.layout.p2g_product_row, parent, false);
            }

            if (TintUtils.hasTint(getContext().getResources(), R.color.branded_action_button_text)) {
                ImageButton minus = (ImageButton) view.findViewById(R.id.productRow_minus_button);
                ImageButton plus = (ImageButton) view.findViewById(R.id.productRow_plus_button);
                int color = getContext().getResources().getColor(R.color.branded_action_button_text);
                DrawableCompat.setTint(minus.getDrawable(), color);
                DrawableCompat.setTint(plus.getDrawable(), color);
            }
        }
        return view;
    }

    @Override
    protected View bindView(ProductListViewHolder viewHolder, View convertView, int position) {
        if(getItemViewType(position) == 1)
            return convertView;

        return super.bindView(viewHolder,convertView,position);
    }

    @Override
    protected void setExtraVisibility(ProductListViewHolder viewHolder, int visibility) {
        if (!usesPagesLayout) {
            viewHolder.priceValidity.setVisibility(visibility);
        }
    }

    @Override
    protected void bindExtraFields(ProductListViewHolder viewHolder, ProductItem productItem) {

        if (!usesPagesLayout) {
            viewHolder.brandName.setVisibility(View.GONE);
        }

        // Items must be CircularItem instances. Active items show the preview label with the
        // preview date. Other items hide the label with INVISIBLE, which keeps its space, and show
        // the validity text with the date and the second description.
        if (SpecialsListManager.getInstance().isItemActive((CircularItem) productItem)) {
            viewHolder.labelShadow.setVisibility(View.VISIBLE);
            viewHolder.previewLabel.setVisibility(View.VISIBLE);
            if(!usesPagesLayout) {
                viewHolder.priceValidity.setVisibility(View.VISIBLE);
                viewHolder.priceValidity.setText(getContext().getString(R.string.circular_pageView_raw_preview_item_date,
                        ((CircularItem)productItem).getShortDate()));
            }
        } else {
            viewHolder.labelShadow.setVisibility(View.INVISIBLE);
            viewHolder.previewLabel.setVisibility(View.INVISIBLE);
            if(!usesPagesLayout) {
                viewHolder.priceValidity.setVisibility(View.VISIBLE);
                viewHolder.priceValidity.setText(getContext().getString(R.string.circular_pageView_raw_price_validation,
                        ((CircularItem)productItem).getShortDate(),
                        ((CircularItem)productItem).getDescription2()));
            }
        }

        // An unavailable offer shows the expired message in gray and hides the validity line,
        // which overrides the text set above.
        if (SpecialsListManager.getInstance().isItemAvailable((CircularItem) productItem)) {
            viewHolder.productPrice.setText(((CircularItem)productItem).getNote());
            viewHolder.productPrice.setTextColor(getContext().getResources().getColor(R.color.red));
        } else {
            viewHolder.productPrice.setText(R.string.retailerConfig_expiredOfferMessage);
            viewHolder.productPrice.setTextColor(getContext().getResources().getColor(R.color.light_gray));
            if(!usesPagesLayout) {
                viewHolder.priceValidity.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A recycled row could be another ad's view, so every ad row goes through the new-view path
     * that returns its own view.
     */
    @Override
    protected boolean needsNewView(View convertView, int position) {
        return convertView == null || getItemViewType(position) == 1;
    }

    // Inline ad rows are stored in the list as LinearLayouts.
    @Override
    public int getItemViewType(int position){
        return items.get(position) instanceof LinearLayout ? 1 : 0;
    }

    /**
     * Two types match the 0 and 1 returned by getItemViewType, so the list keeps a separate
     * recycling pool for each.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
