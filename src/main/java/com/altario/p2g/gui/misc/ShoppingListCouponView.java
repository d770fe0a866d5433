/*
 * Builds or recycles a shopping-list row for one coupon and fills it with the coupon's name, code,
 * expiration date and image. getView inflates the row layout once, caches its widgets in a
 * ShoppingListCouponView$ViewHolder stored as the view tag, and reuses that holder on later calls.
 * Each call then rebinds every field from this instance's coupon. The check toggle is looked up
 * but hidden as soon as the row is inflated.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.delegates.ShoppingListItemView;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.squareup.picasso.Picasso;

public class ShoppingListCouponView implements ShoppingListItemView  {
    Coupon coupon;

    private Context context;

    ShoppingListItemDelegate delegate;
    public ShoppingListCouponView(Context context, ShoppingListItemDelegate md,
                                  Coupon coupon) {
        this.delegate = md;
        this.coupon = coupon;
        this.context = context;
    }

    @Override
    public View getView(LayoutInflater inflater, int i, View view,
                        ViewGroup viewgroup, ShoppingListSection section) {
        ShoppingListCouponView$ViewHolder holder;

        // A recycled view must have been inflated by this class, since its tag is cast to the
        // coupon holder.
        if(view == null) {
            holder = new ShoppingListCouponView$ViewHolder(this);

            view = inflater.inflate(R.layout.p2g_shopping_list_coupon_row, viewgroup, false);
            holder.image = (ImageView) view.findViewById(R.id.couponRow_couponImage);
            holder.amount = (TextView) view.findViewById(R.id.couponRow_couponAmount);
            holder.description = (TextView) view.findViewById(R.id.couponRow_couponDescription);
            holder.expiration = (TextView) view.findViewById(R.id.couponRow_couponExpiration);
            holder.checkToggle = (android.widget.ToggleButton) view.findViewById(R.id.couponRow_checkOnOff);
            holder.checkToggle.setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (ShoppingListCouponView$ViewHolder) view.getTag();
        }

        holder.amount.setText(coupon.getName());
        holder.description.setText(coupon.getCode());

        holder.expiration.setText(context.getString(R.string.couponsScreen_expiration_text) + " " + DateFormatUtils.formatDateWithPattern(coupon.getExpirationDate(), "MM/dd/yy", null));

        // Cancelling first stops a load started earlier for this recycled image view from
        // finishing after the rebind. This matters most when the new coupon has no URL, because
        // then no new load replaces the old one.
        Picasso.with(context).cancelRequest(holder.image);
        holder.image.setImageResource(R.drawable.branded_image_coming_soon);

        // A blank URL leaves the placeholder drawable in place; otherwise Picasso shows that
        // drawable while loading and again if the load fails.
        if(!DataUtils.isBlank(coupon.getImageUrl())) {
            Picasso.with(context).load(coupon.getImageUrl()).placeholder(R.drawable.branded_image_coming_soon).error(R.drawable.branded_image_coming_soon).into(holder.image);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

}
