/*
 * Binds Coupon objects to rows showing offer text, code, name, a target tag, an expiry date, a
 * clip button and a Picasso image, and sends clip and row taps to a CouponsDelegate. Rows are
 * recycled through a ViewHolder stored as the row's tag, so each bind sets the views an earlier
 * coupon may have changed. The target tag is decided first, then hidden again when the mymixxImage
 * view ends up visible.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.p2g.gui.delegates.CouponsDelegate;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CouponsAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private List coupons;
    private int layoutResId;
    CouponsDelegate delegate;

    public CouponsAdapter(Context context, int layoutResId, List objects, CouponsDelegate delegate) {
        super(context, layoutResId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.coupons = objects;
        this.layoutResId = layoutResId;
        this.delegate = delegate;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder viewHolder;
        // The views are looked up once per inflated row.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(layoutResId, parent, false);

            viewHolder.image = (ImageView) view.findViewById(R.id.coupon_image);
            viewHolder.priceTag = (TextView) view.findViewById(R.id.coupon_row_price_tag);
            viewHolder.brandTag = (TextView) view.findViewById(R.id.coupon_row_brand_tag);
            viewHolder.descriptionTag = (TextView) view.findViewById(R.id.coupon_row_description_tag);
            viewHolder.clipButton = (Button) view.findViewById(R.id.coupons_clipCoupon_button);
            // The colors are captured right after inflation, before any bind recolors the button,
            // so the taken state can restore the layout's original colors on a recycled row.
            viewHolder.clipButtonDefaultTextColors = viewHolder.clipButton.getTextColors();
            viewHolder.targetTag = (TextView) view.findViewById(R.id.coupon_target_tag);
            viewHolder.expDateTag = (TextView) view.findViewById(R.id.coupon_row_exp_date_tag);
            viewHolder.targetShadow = (ImageView) view.findViewById(R.id.coupon_target_label_shadow);
            viewHolder.mymixxImage = (ImageView) view.findViewById(R.id.coupons_couponMymixxImage_imageView);


            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.position = position;
        final Coupon coupon = (Coupon) coupons.get(position);

        // The offer text, code and name are parsed as HTML, so markup in them is rendered rather
        // than shown as plain text.
        viewHolder.brandTag.setText(Html.fromHtml(coupon.getOfferText()));
        viewHolder.descriptionTag.setText(Html.fromHtml(coupon.getCode()));
        viewHolder.priceTag.setText(Html.fromHtml(coupon.getName()));

        // The tag shows only when the description matches the special or the for-you string,
        // ignoring case, and each match gets its own background color. Any other or blank
        // description hides the tag and its shadow.
        if(!DataUtils.isBlank(coupon.getDescription())) {
            viewHolder.targetTag.setText(coupon.getDescription());
            if (coupon.getDescription().equalsIgnoreCase(getContext().getResources().getString(R.string.coupon_special_tag))) {
                viewHolder.targetTag.setBackgroundColor(getContext().getResources().getColor(R.color.coupons_special_text_color));
                viewHolder.targetTag.setVisibility(View.VISIBLE);
                viewHolder.targetShadow.setVisibility(View.VISIBLE);
            } else if (coupon.getDescription().equalsIgnoreCase(getContext().getResources().getString(R.string.coupon_forYou_tag))) {
                viewHolder.targetTag.setBackgroundColor(getContext().getResources().getColor(R.color.coupons_for_you_text_color));
                viewHolder.targetTag.setVisibility(View.VISIBLE);
                viewHolder.targetShadow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.targetTag.setVisibility(View.GONE);
                viewHolder.targetShadow.setVisibility(View.GONE);
            }
        } else {
            viewHolder.targetTag.setVisibility(View.GONE);
            viewHolder.targetShadow.setVisibility(View.GONE);
        }

        // The date is formatted twice. The four-digit-year pattern only decides whether a date
        // exists, and the two-digit-year pattern is what the row shows. INVISIBLE keeps the line's
        // space when there is no date.
        if(!DataUtils.isBlank(DateFormatUtils.formatDateWithPattern(coupon.getExpirationDate(), "MM/dd/yyyy", null))) {
            viewHolder.expDateTag.setVisibility(View.VISIBLE);
            viewHolder.expDateTag.setText(getContext().getString(R.string.couponsScreen_expiration_text) + " " + DateFormatUtils.formatDateWithPattern(coupon.getExpirationDate(), "MM/dd/yy", null));
        } else {
            viewHolder.expDateTag.setVisibility(View.INVISIBLE);
        }

        // getDetails must not be null here. An available coupon gets white text on the branded
        // button; any other value shows the taken text in the saved default colors.
        if(coupon.getDetails().equals(WSConstants.COUPON_AVAILABLE)) {
            viewHolder.mymixxImage.setVisibility(View.INVISIBLE);
            viewHolder.clipButton.setTextColor(getContext().getResources().getColor(R.color.white));
            viewHolder.clipButton.setText(getContext().getString(R.string.couponsScreen_couponButton_available_text));
            viewHolder.clipButton.setBackgroundResource(R.drawable.branded_action_button_selector);
        }
        else {
            // In the taken state, the mymixxImage view is made visible only when the retailer
            // setting is non-blank; otherwise its visibility stays as it was.
            if(!DataUtils.isBlank(ConfigurationManager.getInstance().getRetailerSetting("P2G_MyMixxPosition"))) {
                viewHolder.mymixxImage.setVisibility(View.VISIBLE);
            }
            viewHolder.clipButton.setBackgroundResource(R.drawable.generic_pressed_rounded_shape);
            viewHolder.clipButton.setTextColor(viewHolder.clipButtonDefaultTextColors);
            viewHolder.clipButton.setText(getContext().getString(R.string.couponsScreen_couponButton_taken_text));
        }

        // This runs after both blocks above, so a visible mymixxImage view always takes the target
        // tag's place.
        if (viewHolder.mymixxImage.getVisibility() == View.VISIBLE) {
            viewHolder.targetTag.setVisibility(View.GONE);
            viewHolder.targetShadow.setVisibility(View.GONE);
        }

        // Cancelling first keeps a load started for the row's previous coupon from replacing this
        // one. A blank URL leaves the coming-soon image in place.
        Picasso.with(this.getContext()).cancelRequest(viewHolder.image);
        viewHolder.image.setImageResource(R.drawable.branded_image_coming_soon);
        if (!DataUtils.isBlank(coupon.getImageUrl())) {
            Picasso.with(this.getContext()).load(coupon.getImageUrl()).
                    placeholder(R.drawable.branded_image_coming_soon).
                    error(R.drawable.branded_image_coming_soon).
                    into(viewHolder.image);
        }

        // New listeners are set on every bind and capture this bind's coupon and position, so a
        // recycled row reports the coupon it now shows.
        viewHolder.clipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onClipCoupon(coupon, position, viewHolder.clipButton);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onCouponDetails(coupon, position);
            }
        });

        return view;
    }

    /**
     * Holds the row's views and the clip button's original text colors for reuse across binds.
     */
    private class ViewHolder{
        protected ImageView image;
        protected TextView priceTag;
        protected TextView brandTag;
        protected TextView descriptionTag;
        protected TextView targetTag;
        protected TextView expDateTag;
        protected Button clipButton;
        protected ColorStateList clipButtonDefaultTextColors;
        protected int position;
        protected ImageView targetShadow;
        protected ImageView mymixxImage;

    }

}
