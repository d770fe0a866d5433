/*
 * Shows a featured product on the base product screen, adding brand, size and UPC and hiding the
 * price label and preview badges. It overrides BaseProductFragment's hooks: inflateViews finds the
 * extra views, while bindProductName and refreshViews fill and adjust them. product must be a
 * FeaturedProduct, or the casts throw ClassCastException.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.util.DataUtils;

import java.util.Timer;

public class FeaturedProductFragment extends BaseProductFragment implements View.OnClickListener {
    /**
     * Cancelled in onDestroy, which discards any tasks still scheduled on it and ends its thread.
     */
    public Timer refreshTimer = new Timer();
    private TextView sizeView;
    private TextView upcView;

    @Override
    protected void bindProductName() {
        super.bindProductName();
        brandNameView.setText(product.getBrand());
        brandNameView.setVisibility(View.VISIBLE);
        // sizeView and upcView are null until inflateViews has run.
        sizeView.setText(((FeaturedProduct) product).getSize());
        upcView.setText(((FeaturedProduct) product).getUpc());
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        hideViews(new View[]{previewLabel, labelShadow});
        loadImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        refreshTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected ViewGroup inflateViews(LayoutInflater inflater, ViewGroup container) {
        ViewGroup layout = super.inflateViews(inflater, container);
        sizeView = (TextView) layout.findViewById(R.id.productDetails_size);
        TextView upcLabel = (TextView) layout.findViewById(R.id.productDetails_upc_label);
        upcView = (TextView) layout.findViewById(R.id.productDetails_upc);
        priceLabel.setVisibility(View.GONE);
        // The UPC label and value are made visible only for a non-blank UPC; otherwise they keep
        // the visibility set in the layout.
        if (!DataUtils.isBlank(((FeaturedProduct) product).getUpc())) {
            upcLabel.setVisibility(View.VISIBLE);
            upcView.setVisibility(View.VISIBLE);
        }
        return layout;
    }
}
