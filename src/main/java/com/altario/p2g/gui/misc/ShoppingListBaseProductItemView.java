package com.altario.p2g.gui.misc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.delegates.ShoppingListItemView;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

/**
 * An abstract implementation of {@link ShoppingListItemView} that inflates the product row layout
 * and contains logic for working with product images, the check toggle button
 * and the individual list elements of the {@link com.altario.CircularData.p2g.data.ProductItem}.
 */
public abstract class ShoppingListBaseProductItemView implements ShoppingListItemView {

    /** The delegate for actions on the item views. */
    protected ShoppingListItemDelegate delegate;

    /** The related product item data. */
    ProductItem productItem;

    /**
     * Used to resolve string resources while binding.
     */
    protected Activity activity;

    /**
     * Creates the item view.
     *
     * @param activity The hosting activity.
     * @param delegate The delegate for actions on the item views.
     * @param productItem The product item data.
     */
    public ShoppingListBaseProductItemView(Activity activity, ShoppingListItemDelegate delegate,
            ProductItem productItem) {

        this.delegate = delegate;
        this.productItem = productItem;
        this.activity = activity;
    }

    @Override
    public View getView(LayoutInflater inflater, final int position, View convertView, ViewGroup parent, final ShoppingListSection shoppingListSection) {

        final ViewHolder vh;

        if (convertView == null) {
            vh = new ViewHolder();
            // Passing false uses the parent's layout params without attaching the row; the list
            // attaches it itself.
            convertView = inflater.inflate(R.layout.p2g_shopping_list_product_row,
                    parent, false);

            vh.washOut = convertView.findViewById(R.id.productRow_washOut);
            vh.productImage = (ImageView) convertView.findViewById(R.id.productRow_productImage);
            vh.productName = (TextView) convertView.findViewById(R.id.productRow_productName);
            vh.firstPlaceHolder = (TextView) convertView.findViewById(R.id.productRow_firstPlaceHolder);
            vh.checkItemButton = (ToggleButton) convertView.findViewById(R.id.shoppingList_checkItem_button);
            vh.priceValidation = (TextView) convertView.findViewById(R.id.productRow_price_validation);
            vh.previewLabel = (TextView) convertView.findViewById(R.id.productRow_preview_label);
            vh.productQty = (TextView) convertView.findViewById(R.id.productRow_product_qty);
            vh.productSize= (TextView) convertView.findViewById(R.id.productRow_product_size);
            vh.description = vh.productSize;
            vh.price = vh.firstPlaceHolder;

            convertView.setTag(vh);
        } else {
            // A reused row keeps whatever the last bind left on it, so every view that can differ
            // between items must be set again below.
            vh = (ViewHolder) convertView.getTag();
        }

        vh.position = position;
        vh.productName.setText(productItem.getName());
        vh.productQty.setText(String.format(activity.getResources().getString(R.string.shopping_list_qty_label), productItem.getUnitCount()));

        // Replaced on each bind for the same reason as the toggle listener: a reused row must open
        // this product.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                delegate.onItemClick(productItem);
            }
        });

        bindDetails(vh, productItem);

        // The toggle is bound inverted: the button shows unchecked while the item is checked. The
        // click handler below reads it back with the same inversion, so both places must change
        // together.
        vh.checkItemButton.setChecked(!productItem.isChecked());
        vh.checkItemButton.setBackgroundResource(R.drawable.brandable_checkmark_selector);
        if (productItem.isChecked()) {
            vh.washOut.setVisibility(View.GONE);
        } else {
            vh.washOut.setVisibility(View.VISIBLE);
        }
        // Listeners are replaced on every bind so that a recycled row acts on this item and
        // section rather than the ones it was first built for.
        vh.checkItemButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The button has already flipped by the time onClick runs, so negating it gives
                // the item's new checked state.
                boolean checked = !((ToggleButton) view).isChecked();
                productItem.setChecked(checked);
                ShoppingListManager.getInstance().saveItem(productItem, checked);
                if (checked) {
                    // The section's checked count only moves here, one step per click, so it stays
                    // in line with the items' flags as long as every change goes through this
                    // handler.
                    shoppingListSection.incrementCheckedCount();
                    vh.washOut.setVisibility(View.GONE);
                } else {
                    shoppingListSection.decrementCheckedCount();
                    vh.washOut.setVisibility(View.VISIBLE);
                }
            }
        });

        convertView.setBackgroundResource(R.drawable.generic_list_selector_background);

        return convertView;
    }

    /**
     * Sets the visibility for the price label and a preview marker.
     *
     * @param priceVisibility The {@link View#GONE} or {@link View#VISIBLE} value.
     * @param previewVisibility The {@link View#GONE} or {@link View#VISIBLE} value.
     * @param vh The view holder.
     */
    protected void setPriceAndPreviewVisibility(int priceVisibility, int previewVisibility, ViewHolder vh) {

        vh.priceValidation.setVisibility(priceVisibility);
        vh.previewLabel.setVisibility(previewVisibility);
    }

    /**
     * Loads the product image onto the view.
     *
     * @param productItem The product item data to extract the image URL from.
     * @param vh The view holder.
     */
    protected void loadProductImage(ProductItem productItem, ViewHolder vh) {
        // The fallback image is set first, so a reused row never keeps the previous product's
        // picture. It also stays in place when the URL is blank.
        Picasso.with(vh.productImage.getContext()).cancelRequest(vh.productImage);
        vh.productImage.setImageResource(R.drawable.branded_image_coming_soon);
        if (!DataUtils.isBlank(productItem.getImageUrl())) {
                // Picasso is keyed to the target view, so rebinding a reused row starts a new load
                // for the same ImageView.
                Picasso.with(vh.productImage.getContext())
                        .load(productItem.getImageUrl())
                        .placeholder(R.drawable.branded_image_coming_soon)
                        .error(R.drawable.branded_image_coming_soon)
                        .into(vh.productImage);
            }
    }

    /**
     * Sets the visibility for the first place holder item.
     *
     * @param vh The view holder.
     * @param visibility The {@link View#GONE} or {@link View#VISIBLE} value.
     */
    protected void setPlaceholderVisibility(ViewHolder vh, int visibility) {

        vh.firstPlaceHolder.setVisibility(visibility);
    }

    /**
     * The wrapper method to call bind for the individual product item data.
     *
     * @param vh The view holder.
     * @param productItem The product item data.
     */
    protected abstract void bindDetails(ViewHolder vh, ProductItem productItem);

    /**
     * Sets the list place holder with the given values.
     * Null values mean ignoring the value completely.
     *
     * @param firstPlaceHolder Optional first place holder value.
     * @param priceValidation Optional second place holder value.
     * @param vh The view holder.
     */
    protected void setPlaceholderTexts(String firstPlaceHolder, String priceValidation, ViewHolder vh) {

        if (firstPlaceHolder != null) {
            vh.firstPlaceHolder.setText(firstPlaceHolder);
            // Only shown here; hiding it is left to setPlaceholderVisibility.
            setPlaceholderVisibility(vh, View.VISIBLE);
        }

        if (priceValidation != null) {
            vh.priceValidation.setText(priceValidation);
        }
    }

    /**
     * Sets the visibility for product size.
     *
     * @param vh Data holder.
     * @param visibility Either {@link View#GONE} or {@link View#VISIBLE}
     */
    protected void setSizeVisibility(ViewHolder vh, int visibility) {

        vh.productSize.setVisibility(visibility);
    }

    /**
     * Views of one product row; description shows the size text and price the placeholder.
     */
    public static class ViewHolder {
        public int position;
        public View washOut;
        public ImageView productImage;
        public TextView productName;
        public TextView firstPlaceHolder;
        public ToggleButton checkItemButton;
        public TextView priceValidation;
        public TextView previewLabel;
        public TextView productQty;
        public TextView productSize;
        public TextView description;
        public TextView price;
    }
}
