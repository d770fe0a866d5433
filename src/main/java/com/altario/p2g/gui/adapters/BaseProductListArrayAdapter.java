/*
 * Turns a list of ProductItem objects into product rows for an AbsListView, and sends row clicks
 * and scroll events to a ProductRowDelegate. getView reuses a row when needsNewView allows it.
 * Otherwise it builds one through the abstract createRowView and caches the row's child views in a
 * ProductListViewHolder kept as the row's tag. bindView then fills the row in a fixed order,
 * because the click listeners capture values set earlier in the same bind. Subclasses supply the
 * row layout, extra fields and extra visibility, and may remap positions through mapPosition
 * before the delegate sees them.
 */
package com.altario.p2g.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.gui.delegates.ProductRowDelegate;
import com.altario.p2g.gui.misc.ProductListViewHolder;
import com.altario.p2g.gui.misc.QuantityHandlerView;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public abstract class BaseProductListArrayAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {
    /**
     * Gets every click from the listeners below and every onScroll call without a null check, so
     * it must be supplied before rows are clicked or the list scrolls.
     */
    protected ProductRowDelegate rowDelegate;
    /**
     * One field shared by every row. Each bind overwrites it, and the click listeners copy it when
     * they are built, so each keeps the header of the row it was bound to.
     */
    protected String sectionHeader;
    /**
     * The same list handed to the ArrayAdapter superclass; positions passed to getView index it
     * directly.
     */
    protected List items;
    protected LayoutInflater inflater;

    /**
     * The inflater is fetched once here so createRowView implementations can reuse it for every
     * row.
     */
    public BaseProductListArrayAdapter(Activity activity, List cs, ProductRowDelegate delegate) {
        super(activity, R.layout.p2g_product_row, cs);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rowDelegate = delegate;
        this.items = cs;
    }

    /**
     * The comparison is by reference, so only the exact instance held as the selected item gets
     * the stroked background; an equal but distinct object gets the normal selector. The
     * background is reset on every bind, which clears a highlight left on a recycled row.
     */
    private void updateBackground(View convertView, ProductItem productItem) {
        if (productItem == SpecialsListManager.getInstance().getSelectedItem()) {
            convertView.setBackgroundResource(R.drawable.generic_large_stroke_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.generic_list_selector_background);
        }
    }

    /**
     * Each listener copies viewHolder.position and the current sectionHeader when it is built, so
     * this must run after both are set for the row. The plus and minus buttons share one listener
     * type, and the delegate tells them apart by the button passed in.
     */
    private void bindClickListeners(View convertView, ProductListViewHolder viewHolder, ProductItem productItem) {
        viewHolder.addToListButton.setOnClickListener(new OnAddClickListener(viewHolder.position, viewHolder, productItem));
        viewHolder.plusButton.setOnClickListener(new OnUpdateDeleteClickListener(viewHolder.position, viewHolder, productItem));
        viewHolder.minusButton.setOnClickListener(new OnUpdateDeleteClickListener(viewHolder.position, viewHolder, productItem));
        convertView.setOnClickListener(new OnItemClickListener(viewHolder.position, productItem));
    }

    /**
     * Items whose source is "Recipe" get the recipe-ingredients heading, and every other item
     * takes its section name from the shopping list manager. A null source throws here.
     */
    private void resolveSectionHeader(ProductItem productItem) {
        if (productItem.getSource().equals("Recipe")) {
            sectionHeader = DataUtils.getContext().getResources().getString(R.string.shoppingList_recipeIngredientsSection);
        } else {
            sectionHeader = ShoppingListManager.getInstance().getSectionName(productItem.getSectionId());
        }
    }

    private void bindQuantityHandler(ProductListViewHolder viewHolder, ProductItem productItem) {
        viewHolder.quantityHandlerView.getQuantityHandler().bind(productItem, viewHolder);
    }

    /**
     * Status 4 and the limited status 3 both count as preview-only.
     */
    private boolean isPreviewOnly(ProductItem productItem) {
        return productItem.getStatus().intValue() == 4 ||
                isLimitedItem(productItem);
    }

    /**
     * Cancelling first stops a load started for the row's previous item from landing on this
     * recycled view. The placeholder is then set so that a blank URL leaves the coming-soon image
     * rather than the old picture.
     */
    private void loadProductImage(ProductListViewHolder viewHolder, ProductItem productItem) {
        Picasso.with(this.getContext()).cancelRequest(viewHolder.productImage);
        viewHolder.productImage.setImageResource(R.drawable.branded_image_coming_soon);
        if (!DataUtils.isBlank(productItem.getImageUrl())) {
            Picasso.with(this.getContext()).load(productItem.getImageUrl())
                    .placeholder(R.drawable.branded_image_coming_soon)
                    .error(R.drawable.branded_image_coming_soon)
                    .into(viewHolder.productImage);
        }
    }

    private boolean isLimitedItem(ProductItem productItem) {
        return productItem.getStatus().intValue() == 3;
    }

    /**
     * Returns the position unchanged here. The click listeners pass positions through it so a
     * subclass can turn list positions into data positions.
     */
    protected int mapPosition(int position){
        return position;
    }

    abstract View createRowView(ViewGroup parent, int position);

    /**
     * The view from createRowView must contain these ids for the holder to be usable. The lookups
     * are done once per new row, so later binds skip findViewById.
     */
    protected View initViewHolder(ViewGroup parent, ProductListViewHolder viewHolder, int position) {

        View view = createRowView(parent, position);

        viewHolder.productImage = (ImageView) view.findViewById(R.id.productRow_productImage);
        viewHolder.productName = (TextView) view.findViewById(R.id.productRow_productName);
        viewHolder.addToListButton = (Button) view.findViewById(R.id.productRow_add_to_list_button);
        viewHolder.productPrice = (TextView) view.findViewById(R.id.productRow_productPrice);
        viewHolder.minusButton = (ImageButton) view.findViewById(R.id.productRow_minus_button);
        viewHolder.plusButton = (ImageButton) view.findViewById(R.id.productRow_plus_button);
        viewHolder.qtyButton = (Button) view.findViewById(R.id.productRow_qty_button);
        viewHolder.previewLabel = (TextView) view.findViewById(R.id.productRow_preview_label);
        viewHolder.labelShadow = (ImageView) view.findViewById(R.id.productRow_label_shadow);
        viewHolder.description = (TextView) view.findViewById(R.id.productRow_description);
        viewHolder.quantityHandlerView = (QuantityHandlerView) view.findViewById(R.id.productRow_buttons);
        viewHolder.priceValidity = (TextView) view.findViewById(R.id.productRow_price_validity);
        viewHolder.brandName = (TextView) view.findViewById(R.id.productRow_brandName);
        return view;
    }

    /**
     * On an empty list nothing is bound and the row comes back unchanged. The position and section
     * header are set before bindClickListeners runs.
     */
    protected View bindView(ProductListViewHolder viewHolder, View convertView, int position) {
        if (!items.isEmpty()) {
            ProductItem productItem = (ProductItem)items.get(position);
            viewHolder.productName.setText(productItem.getName());
            viewHolder.position = position;
            resolveSectionHeader(productItem);
            bindExtraFields(viewHolder, productItem);
            loadProductImage(viewHolder, productItem);
            updateVisibility(productItem, viewHolder);
            bindQuantityHandler(viewHolder, productItem);
            updateBackground(convertView, productItem);
            bindClickListeners(convertView, viewHolder, productItem);
        }
        return convertView;
    }

    abstract void setExtraVisibility(ProductListViewHolder viewHolder, int visibility);

    /**
     * Example: status 3 makes previewVisibility VISIBLE, so the add, price, minus, plus and
     * quantity views become GONE and the description shows. Any status other than 3 or 4 gives the
     * reverse. The same value goes to setExtraVisibility so the subclass's views follow the action
     * buttons.
     */
    protected void updateVisibility(ProductItem productItem, ProductListViewHolder viewHolder) {
        int previewVisibility = isPreviewOnly(productItem) ? View.VISIBLE : View.GONE;
        int extraVisibilityRequired = previewVisibility == View.VISIBLE || isLimitedItem(productItem) ? View.GONE : View.VISIBLE;

        viewHolder.addToListButton.setVisibility(extraVisibilityRequired);
        viewHolder.productPrice.setVisibility(extraVisibilityRequired);
        viewHolder.minusButton.setVisibility(extraVisibilityRequired);
        viewHolder.plusButton.setVisibility(extraVisibilityRequired);
        viewHolder.qtyButton.setVisibility(extraVisibilityRequired);

        viewHolder.description.setVisibility(previewVisibility);
        // The text is set only when the description is shown, so a hidden description may keep
        // text from an earlier bind.
        if (previewVisibility == View.VISIBLE) {
            viewHolder.description.setText(productItem.getDescription());
        }

        setExtraVisibility(viewHolder, extraVisibilityRequired);
    }

    abstract void bindExtraFields(ProductListViewHolder viewHolder, ProductItem productItem);

    /**
     * A hook for subclasses that must build a fresh row even when a recycled one is offered.
     */
    protected boolean needsNewView(View convertView, int position) {
        return convertView == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductListViewHolder viewHolder;
        View view;

        // A reused row depends on the holder that was set as its tag when the row was built.
        if (needsNewView(convertView, position)) {
            viewHolder = new ProductListViewHolder();
            view = initViewHolder(parent, viewHolder, position);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ProductListViewHolder)view.getTag();
        }

        bindView(viewHolder, view, position);
        return view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        rowDelegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Scroll state changes are ignored; only onScroll is forwarded.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Field initializers run before the constructor body, so sectionHeader is copied from the
     * adapter at creation, while position is mapped in the constructor.
     */
    class OnItemClickListener implements View.OnClickListener {

        private int position;
        private ProductItem productItem;
        private String sectionHeader = BaseProductListArrayAdapter.this.sectionHeader;

        OnItemClickListener(int position, ProductItem productItem) {
            this.position = mapPosition(position);
            this.productItem = productItem;
        }

        @Override
        public void onClick(View v) {
            rowDelegate.onProductClicked(position, sectionHeader, productItem);
        }
    }

    /**
     * Passes the tapped Button and the row's holder so the delegate can update the row in place.
     */
    class OnAddClickListener implements View.OnClickListener {

        private int position;
        private ProductListViewHolder viewHolder;
        private ProductItem productItem;
        private String sectionHeader = BaseProductListArrayAdapter.this.sectionHeader;

        OnAddClickListener(int position, ProductListViewHolder viewHolder, ProductItem productItem) {
            this.position = mapPosition(position);
            this.viewHolder = viewHolder;
            this.productItem = productItem;
        }

        @Override
        public void onClick(View v) {
            rowDelegate.onAddToListClicked((Button) v, viewHolder, sectionHeader, position, productItem);
        }
    }

    /**
     * Registered on both the plus and the minus button; the clicked ImageButton tells the delegate
     * which one was pressed.
     */
    class OnUpdateDeleteClickListener implements View.OnClickListener {

        private int position;
        private ProductListViewHolder viewHolder;
        private ProductItem productItem;
        private String sectionHeader = BaseProductListArrayAdapter.this.sectionHeader;

        OnUpdateDeleteClickListener(int position, ProductListViewHolder viewHolder, ProductItem productItem) {
            this.position = mapPosition(position);
            this.viewHolder = viewHolder;
            this.productItem = productItem;
        }

        @Override
        public void onClick(View v) {
            rowDelegate.onQuantityButtonClicked((ImageButton) v, viewHolder, sectionHeader, position, productItem);
        }
    }

}
