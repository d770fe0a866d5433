/*
 * Registration row for one email campaign: a checkbox showing the campaign subject and whether it
 * was sent, plus an info button. The constructor inflates the layout into this view and binds the
 * views. bindCampaign must be called afterwards to fill in the data and send check changes and
 * info taps to the delegate.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.EmailCampaign;
import com.altario.util.DataUtils;
import com.altario.util.TintUtils;

public class EmailCampaignView extends LinearLayout {
    @InjectView(R.id.registration_email_campaign_checkbox)
    CheckBox campaignCheckBox;
    @InjectView(R.id.registration_email_campaign_details_button)
    Button campaignDetailsButton;

    public EmailCampaignView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.common_registration_email_campaign, this, true);
        ButterKnife.inject(this);
        // The right margin is 14 dp in pixels, plus the register left margin, minus half the info
        // icon size, with the half-icon value truncated first. Example: at density 2, with a 20 px
        // margin and a 24 px icon, this gives 28 + 20 - 12 = 36 px.
        int additionalMargin = (int) (14 * getResources().getDisplayMetrics().density
                + getResources().getDimension(R.dimen.register_layout_marginLeft) -
                (int) (getResources().getDimension(R.dimen.register_info_icon_size)/2));
        // The button's current params are copied and wrapped as LinearLayout params, so only the
        // right margin changes and the type fits this LinearLayout.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                campaignDetailsButton.getLayoutParams());
        layoutParams.setMargins(0, 0, additionalMargin, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutParams);
        campaignDetailsButton.setLayoutParams(params);
    }

    public void bindCampaign(final EmailCampaign itemViewModel, final EmailCampaignDelegate delegate) {
        ColorStateList checkList = getResources().getColorStateList(R.color.checkmark_statelist);
        // Tints the checkbox's left drawable with a state list, so its colour follows the checked
        // state.
        Drawable drawable = TintUtils.tintWithStateList(campaignCheckBox.getCompoundDrawables()[0], checkList, PorterDuff.Mode.SRC_IN);
        campaignCheckBox.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        campaignCheckBox.setText(itemViewModel.getSubject());
        campaignCheckBox.setTag(itemViewModel.getSubject());
        // The checked state is set before the listener is attached, so a first bind does not
        // report the starting state to the delegate.
        campaignCheckBox.setChecked(itemViewModel.isSent());
        campaignCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                delegate.onCampaignCheckedChanged(itemViewModel, isChecked);
            }
        });
        ColorStateList infoButtonList = getResources().getColorStateList(R.color.info_button_statelist);
        // The button's background is tinted and also set as its left compound drawable.
        drawable = TintUtils.tintWithStateList(campaignDetailsButton.getBackground(), infoButtonList, PorterDuff.Mode.SRC_IN);
        campaignDetailsButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        campaignDetailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onCampaignInfoRequested(EmailCampaignView.this, itemViewModel);
            }
        });

        // Hides the details button when the campaign has a blank name.
        if (DataUtils.isBlank(itemViewModel.getName())) {
            campaignDetailsButton.setVisibility(GONE);
        }
    }

    /**
     * Receives the campaign's check changes and its details requests.
     */
    public interface EmailCampaignDelegate {
        void onCampaignCheckedChanged(EmailCampaign campaign, boolean checked);

        void onCampaignInfoRequested(EmailCampaignView view, EmailCampaign campaign);
    }
}
