/*
 * Binds EmailCampaignView's campaign checkbox and details button from its inflated layout by id,
 * and clears both references on reset.
 */
package com.altario.p2g.gui.misc;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.altario.AlbertsonsMarketCircular.R;

public class EmailCampaignView$$ViewInjector implements Injector<EmailCampaignView> {
  @Override
  public void inject(Finder finder, final EmailCampaignView target, Object source) {
    View view;
    // findRequiredView fails with the given field description if the id is missing; castView then
    // converts the view to the field's type.
    view = finder.findRequiredView(source, R.id.registration_email_campaign_checkbox, "field 'campaignCheckBox'");
    target.campaignCheckBox = finder.castView(view, R.id.registration_email_campaign_checkbox, "field 'campaignCheckBox'");
    view = finder.findRequiredView(source, R.id.registration_email_campaign_details_button, "field 'campaignDetailsButton'");
    target.campaignDetailsButton = finder.castView(view, R.id.registration_email_campaign_details_button, "field 'campaignDetailsButton'");
  }

  @Override
  public void reset(EmailCampaignView target) {
    target.campaignCheckBox = null;
    target.campaignDetailsButton = null;
  }
}
