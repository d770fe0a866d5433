/*
 * Shows one coupon's detail screen from a Coupon passed in the fragment arguments and lets the
 * user clip it. newInstance stores the coupon under "currentCoupon" and onCreate reads it back.
 * onResume logs the page view and fills the views, but only when a coupon was found. The clip
 * button hands the coupon to DigitalCouponManager together with the parent fragment, and onAttach
 * keeps the activity so the click handler can show the progress dialog.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CouponFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private Coupon coupon;

	private Activity activity;
	
	/**
	 * Putting the coupon in the arguments lets it survive re-creation of the fragment; onCreate
	 * reads the same "currentCoupon" key, so the two strings must match.
	 */
	public static CouponFragment newInstance(Coupon currentCoupon) {
		CouponFragment fragment = new CouponFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("currentCoupon", currentCoupon);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	private void populateViews()
	{
		TextView priceView = (TextView) rootView.findViewById(R.id.coupon_detail_price);
		TextView brandView = (TextView) rootView.findViewById(R.id.coupon_detail_brand);
		TextView descriptionView = (TextView) rootView.findViewById(R.id.coupon_detail_description);
		TextView expirationDateView = (TextView) rootView.findViewById(R.id.coupon_detail_expiration_date);
		TextView targetTagView = (TextView) rootView.findViewById(R.id.coupon_target_tag);
		ImageView targetLabelShadowView = (ImageView) rootView.findViewById(R.id.coupon_target_label_shadow);
		TextView disclaimerView = (TextView) rootView.findViewById(R.id.coupon_detail_disclaimer);
		ImageView myMixxLogoView = (ImageView) rootView.findViewById(R.id.coupon_details_mymixx_logo);
		ImageView detailImageView = (ImageView) rootView.findViewById(R.id.coupon_detail_image);
		Button clipButton = (Button) rootView.findViewById(R.id.couponsDetail_clipCoupon_button);
		TextView clippedTextView = (TextView) rootView.findViewById(R.id.couponsDetail_clippedCoupon_textView);
		
		// The tag shows only for the two known tag texts, compared ignoring case. Any other
		// description, or a blank one, hides both the tag and its shadow, while the two visible
		// cases leave the shadow as the layout sets it.
		if(!DataUtils.isBlank(coupon.getDescription()))
		{ 
			targetTagView.setText(coupon.getDescription());
			
			if(coupon.getDescription().equalsIgnoreCase(getString(R.string.coupon_special_tag)))
			{
				targetTagView.setBackgroundColor(getResources().getColor(R.color.coupons_special_text_color));
				targetTagView.setVisibility(View.VISIBLE);
			}
			else if(coupon.getDescription().equalsIgnoreCase(getString(R.string.coupon_forYou_tag)))
			{
				targetTagView.setBackgroundColor(getResources().getColor(R.color.coupons_for_you_text_color));
				targetTagView.setVisibility(View.VISIBLE);
			}
			else
			{
				targetTagView.setVisibility(View.GONE);
				targetLabelShadowView.setVisibility(View.GONE);
			}
		}
		else
		{
			targetTagView.setVisibility(View.GONE);
			targetLabelShadowView.setVisibility(View.GONE);
		}
		
		// With a blank URL nothing is loaded and the image keeps its layout default; otherwise the
		// same drawable serves while loading and after a failed load.
		if (!DataUtils.isBlank(coupon.getImageUrl())) {
			Picasso.with(getActivity()).load(coupon.getImageUrl()).placeholder(R.drawable.branded_image_coming_soon).error(R.drawable.branded_image_coming_soon).into(detailImageView);
		}
		priceView.setText(Html.fromHtml(coupon.getId2()));
		brandView.setText(Html.fromHtml(coupon.getOfferText()));
		// The expiration label is joined with the date formatted as two-digit month, day and year.
		expirationDateView.setText(Html.fromHtml(getString(R.string.couponDetailScreen_expiration_text)) + DateFormatUtils.formatDateWithPattern(coupon.getExpirationDate(), "MM/dd/yy", null));
		descriptionView.setText(Html.fromHtml(coupon.getId2() + " " + coupon.getBrand()));

		// A blank getCode2 hides the disclaimer instead of showing empty text.
		if (DataUtils.isBlank(coupon.getCode2())) {
            disclaimerView.setVisibility(View.GONE);
        } else {
			disclaimerView.setText(Html.fromHtml(coupon.getCode2()));
		}
		
		// Only two clip states change the controls. WSConstants.a, in any case, shows the clip
		// button. WSConstants.b, exact case only, shows the clipped text, plus the logo when the
		// P2G_MyMixxPosition retailer setting is not blank. Any other value leaves visibility as
		// the layout sets it.
		if (coupon.getDetails().equalsIgnoreCase(WSConstants.a)) {
		    clippedTextView.setVisibility(View.GONE);
		    clipButton.setVisibility(View.VISIBLE);
			clipButton.setText(getString(R.string.couponsScreen_couponButton_available_text));	
		} else if (coupon.getDetails().equals(WSConstants.b)) {
			if(!DataUtils.isBlank(ConfigurationManager.getInstance().getRetailerSetting("P2G_MyMixxPosition"))){
				myMixxLogoView.setVisibility(View.VISIBLE);
			}
		    clipButton.setVisibility(View.GONE);
			clippedTextView.setVisibility(View.VISIBLE);
			clippedTextView.setText(getString(R.string.couponsScreen_couponButton_taken_text));
		}
		// The listener is set in every state, and onClick checks the state again before it acts.
		clipButton.setOnClickListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.p2g_coupon_fragment_layout, container, false);
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
		{
			// Without arguments coupon stays null, and onResume checks for that before it touches
			// the views.
			coupon = (Coupon)getArguments().getSerializable("currentCoupon");
		}
	}
	
	@Override
	public void onClick(View view) {
		
		// Uses the same check as populateViews, so only a clippable coupon starts a request. The
		// parent fragment goes in the first array slot, where the listing fragments pass
		// themselves.
		if(coupon.getDetails().equalsIgnoreCase(WSConstants.a))
		{
			ActivityUtil.showProgressDialog(activity);
			DigitalCouponManager.getInstance().addToShoppingList(new Object[] {getParentFragment(), coupon});
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onResume()
	{
	    super.onResume();
		if(coupon != null)
		{
			// The brand fills the {coupon text} placeholder, so a brand of Soup gives
			// /planning/coupons/detail/Soup/.
			final String screenName = "/planning/coupons/detail/{coupon text}/".replace("{coupon text}", coupon.getBrand());
			Logger.getInstance().logPageView(screenName);
			Logger.getInstance().logData(new HashMap() {{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName", screenName);
				put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
			}});
			
			// Runs after the logging, and after onCreateView has set rootView, which every lookup
			// in populateViews needs.
			populateViews();
		}
	}
}
