/*
 * Binds Product objects to rich list rows: an image loaded with Picasso, name and size text, a
 * price with optional loading spinner, a sale tag, and add, plus, minus, quantity and sizes
 * controls. Rows are reused through a ProductListViewHolder in the view tag unless that holder is
 * marked stale, in which case a fresh row is inflated. Every bind sets the holder's product and
 * position, then sets each control's visibility, state and color from the product flags and the
 * showSalePrice setting. Button clicks go to per-bind listener objects holding the adapter,
 * position and holder. Scroll events are forwarded to the delegate.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Product;
import com.altario.s2g.activities.S2GSlideMainActivity;
import com.altario.s2g.gui.delegates.ProductListingRowDelegate;
import com.altario.s2g.gui.misc.ProductListViewHolder;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductListArrayAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {


    private int layoutResource;
    /**
     * Receives this adapter's onScroll callbacks.
     */
    ProductListingRowDelegate delegate;
    private List products;
    String sourceName;
    /**
     * Chooses package size over brand for the price, gates the "Item price" line, and enables the
     * spinner-instead-of-price state for taxable products.
     */
    private boolean showSalePrice;
    private S2GSlideMainActivity activity;
    /**
     * Every holder created by this adapter is added here. Recycled rows are not re-added, so its
     * size equals the number of rows inflated.
     */
    private List holders;

    public ProductListArrayAdapter(S2GSlideMainActivity activity, Context context, int layoutResourceId, List products, String sName, ProductListingRowDelegate delegate, boolean showSalePrice) {
        super(context, layoutResourceId, products);
        this.products = products;
        sourceName = sName;
        layoutResource = layoutResourceId;
        this.delegate = delegate;
        this.showSalePrice = showSalePrice;
        this.activity = activity;
        holders = new ArrayList();
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductListViewHolder holder;
        // A recycled view whose holder has its stale flag set is discarded and a new row inflated,
        // so stale holders are never rebound.
        if (convertView == null || ((ProductListViewHolder) convertView.getTag()).stale) {
            holder = new ProductListViewHolder(activity, showSalePrice);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResource, parent, false);
            convertView.setEnabled(true);
            convertView.setBackgroundResource(R.drawable.generic_list_selector_background);

            holder.productImage = (ImageView) convertView.findViewById(R.id.browse_product_row_image);
            holder.nameText = (TextView) convertView.findViewById(R.id.browse_product_row_name_text);
            holder.sizeText = (TextView) convertView.findViewById(R.id.browse_product_row_size_text);
            holder.priceText = (TextView) convertView.findViewById(R.id.browse_product_row_price_text);
            holder.itemPriceText = (TextView) convertView.findViewById(R.id.browse_product_row_item_price_text);
            holder.addToCartButton = (Button) convertView.findViewById(R.id.browse_product_row_add_to_cart_button);
            holder.plusButton = (ImageButton) convertView.findViewById(R.id.browse_product_row_plus_button);
            holder.minusButton = (ImageButton) convertView.findViewById(R.id.browse_product_row_minus_button);
            holder.quantityButton = (Button) convertView.findViewById(R.id.browse_product_row_qty_button);
            holder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.browse_product_row_add_update_button_progress);
            holder.sizesButton = (Button) convertView.findViewById(R.id.browse_product_row_sizes_button);
            holder.saleTag = (ImageView) convertView.findViewById(R.id.browse_product_row_sale_tag);
            holder.spinner = (ProgressBar) convertView.findViewById(R.id.browse_product_row_spinner);

            // The holder's position is updated on both paths, since a recycled row now shows
            // another product.
            holder.position = position;
            convertView.setTag(holder);

            holders.add(holder);
        } else {
            holder = (ProductListViewHolder) convertView.getTag();
            holder.position = position;
        }

        Product product = (Product) products.get(position);
        holder.setProduct(product);
        StringBuilder builder = new StringBuilder();

        // Name plus a trailing space, then the size, for example "Soup " and "12 oz" give "Soup 12
        // oz". The name view is shown only when the size is non-blank, so a product with a name
        // but no size hides it.
        if (!DataUtils.isBlank(product.getName())) {
            builder.append(product.getName());
            builder.append(" ");
        }

        if (!DataUtils.isBlank(product.getSize())) {
            builder.append(product.getSize());
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(builder);
        } else {
            holder.nameText.setVisibility(View.GONE);
        }

        // With no labels, the sizes button is hidden and the display name goes in the size text.
        // The price is the package size only when it is non-blank and sale prices are shown.
        // Otherwise it is the brand value.
        if (product.getLabels().isEmpty()) {
            holder.sizesButton.setVisibility(View.INVISIBLE);
            holder.sizeText.setVisibility(View.VISIBLE);
            holder.sizeText.setText(product.getDisplayName());
            if (DataUtils.isBlank(product.getPackageSize()) || !showSalePrice) {
                holder.priceText.setText(product.getBrand());
            } else {
                holder.priceText.setText(product.getPackageSize());
            }
        } else {
            // With labels, the size text is hidden and the sizes button appears only for selected
            // products. Its text changes only when the display name is non-blank.
            holder.sizeText.setVisibility(View.INVISIBLE);
            if (product.isSelected()) {
                holder.sizesButton.setVisibility(View.VISIBLE);
                String buttonText = product.getDisplayName();
                if (!DataUtils.isBlank(buttonText)) {
                    holder.sizesButton.setText(buttonText);
                }
            } else {
                holder.sizesButton.setVisibility(View.INVISIBLE);
            }
            if (DataUtils.isBlank(product.getPackageSize()) || !showSalePrice) {
                holder.priceText.setText(product.getBrand());
            } else {
                holder.priceText.setText(product.getPackageSize());
            }
            if (product.isCheckedOff()) {
                holder.priceText.setTextColor(Color.RED);
            }
        }
        // When sale prices are shown, a taxable product shows the spinner in place of the price
        // text. INVISIBLE keeps the price's space in the layout.
        if (showSalePrice) {
            if (!product.isTaxable()) {
                holder.spinner.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.VISIBLE);
            } else {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.priceText.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.spinner.setVisibility(View.GONE);
            holder.priceText.setVisibility(View.VISIBLE);
        }

        // The progress layout is visible for limited or featured products and removed otherwise.
        if (product.isLimited() || product.isFeatured()) {
            holder.progressLayout.setVisibility(View.VISIBLE);
        } else {
            holder.progressLayout.setVisibility(View.GONE);
        }

        // Prefers the brand and falls back to the price. If neither applies, the text is cleared.
        if (!DataUtils.isBlank(product.getBrand()) && showSalePrice) {
            holder.itemPriceText.setText("Item price: " + product.getBrand());
        } else if (!DataUtils.isBlank(product.getPrice()) && showSalePrice) {
            holder.itemPriceText.setText("Item price: " + product.getPrice());
        } else {
            holder.itemPriceText.setText("");
        }
        // A non-empty "large" attribute is loaded as the image with the placeholder used while
        // loading and on error. Otherwise any pending Picasso request on this recycled image view
        // is cancelled first, so it cannot later overwrite the placeholder.
        if (!TextUtils.isEmpty((CharSequence) product.getAttributes().get("large"))) {
            Picasso.with(getContext()).load((String) product.getAttributes().get("large")).placeholder(R.drawable.branded_image_coming_soon).error(R.drawable.branded_image_coming_soon).into(holder.productImage);
        } else {
            Picasso.with(getContext()).cancelRequest(holder.productImage);
            holder.productImage.setImageResource(R.drawable.branded_image_coming_soon);
        }
        // The quantity button shows getPosition() as text.
        holder.quantityButton.setText(Integer.toString(product.getPosition()));

        // Selected and not limited: the quantity stepper is shown. At quantity 0 the add button
        // keeps its fixed width. Above 0 its width is set to 0 so the stepper takes the space. At
        // the max_quantity integer the plus button is disabled and faded to wash_alpha.
        if (product.isSelected()) {
            if (!product.isLimited()) {
                holder.plusButton.setVisibility(View.VISIBLE);
                holder.minusButton.setVisibility(View.VISIBLE);
                holder.quantityButton.setVisibility(View.VISIBLE);
                holder.addToCartButton.setEnabled(true);
                holder.addToCartButton.setText(getContext().getString(R.string.mcProductCell_quantityButton_default_text));

                holder.addToCartButton.getBackground().setAlpha(getContext().getResources().getInteger(R.integer.max_alpha));
                if (product.getPosition() == 0) {
                    holder.addToCartButton.getLayoutParams().width = getContext().getResources().getDimensionPixelSize(R.dimen.productRow_add_to_list_btn_width);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.addToCartButton.getLayoutParams();
                    params.width = 0;
                    holder.addToCartButton.setLayoutParams(params);
                    if (product.getPosition() == getContext().getResources().getInteger(R.integer.max_quantity)) {
                        holder.plusButton.setEnabled(false);
                        holder.plusButton.getBackground().setAlpha(getContext().getResources().getInteger(R.integer.wash_alpha));
                    } else {
                        holder.plusButton.setEnabled(true);
                        holder.plusButton.getBackground().setAlpha(getContext().getResources().getInteger(R.integer.max_alpha));
                    }
                }
            } else {
                // Selected but limited: only the add button, enabled at full width and opacity,
                // with no stepper.
                holder.plusButton.setVisibility(View.GONE);
                holder.minusButton.setVisibility(View.GONE);
                holder.quantityButton.setVisibility(View.GONE);
                holder.addToCartButton.setEnabled(true);
                holder.addToCartButton.setText(getContext().getString(R.string.mcProductCell_quantityButton_default_text));
                holder.addToCartButton.getLayoutParams().width = getContext().getResources().getDimensionPixelSize(R.dimen.productRow_add_to_list_btn_width);
                holder.addToCartButton.getBackground().setAlpha(getContext().getResources().getInteger(R.integer.max_alpha));
            }
        } else {
            // Not selected: the stepper is hidden and the add button is disabled, faded and
            // labelled out of stock.
            holder.plusButton.setVisibility(View.GONE);
            holder.minusButton.setVisibility(View.GONE);
            holder.quantityButton.setVisibility(View.GONE);
            holder.addToCartButton.setEnabled(false);
            holder.addToCartButton.getBackground().setAlpha(getContext().getResources().getInteger(R.integer.wash_alpha));
            holder.addToCartButton.getLayoutParams().width = getContext().getResources().getDimensionPixelSize(R.dimen.productRow_add_to_list_btn_width);
            holder.addToCartButton.setText(getContext().getString(R.string.mcProductCell_quantityButton_outOfStock_text));
        }

        // Checked-off products show the sale tag and a red price. The black else resets rows
        // recycled from a checked-off product.
        if (product.isCheckedOff()) {
            holder.saleTag.setVisibility(View.VISIBLE);
            holder.priceText.setTextColor(Color.RED);
        } else {
            holder.saleTag.setVisibility(View.GONE);
            holder.priceText.setTextColor(Color.BLACK);
        }

        // New listeners are built on every bind so they carry the current position and holder, not
        // those from the row's previous use.
        holder.addToCartButton.setOnClickListener(new ProductListArrayAdapter$OnProductClickListener(this, position, holder));
        holder.plusButton.setOnClickListener(new ProductListArrayAdapter$OnProductClickListener(this, position, holder));
        holder.minusButton.setOnClickListener(new ProductListArrayAdapter$OnProductClickListener(this, position, holder));
        holder.sizesButton.setOnClickListener(new ProductListArrayAdapter$OnProductClickListener(this, position, holder));
        convertView.setOnClickListener(new ProductListArrayAdapter$OnItemClickListener(this, position));
        return convertView;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // All scroll notifications go straight to the delegate.
        delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
