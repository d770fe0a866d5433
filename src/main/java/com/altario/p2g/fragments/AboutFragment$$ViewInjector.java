/*
 * Binds the about screen's views to AboutFragment: ButterKnife calls inject with a finder and a
 * source view, and inject looks up each view by resource id, casts it into the fragment's field
 * and attaches a click listener that calls the fragment's handler method. The reset method clears
 * those fields again. Both methods write the same fields of the same target, so reset undoes
 * inject except for the click listeners, which stay on the views. The chain website row gets a
 * listener but no field.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;

public class AboutFragment$$ViewInjector
  implements butterknife.ButterKnife.Injector<com.altario.p2g.fragments.AboutFragment>
{
  /**
   * Each lookup uses findRequiredView, which fails with the given description string when the id
   * is missing from source, so every listed view must exist in the inflated layout; the
   * description names the field and method so a missing view can be traced to its binding.
   */
  public void inject(final ButterKnife.Finder finder,final com.altario.p2g.fragments.AboutFragment target, Object source)
  {
    target.mAappNameTextView = ((android.widget.TextView)finder.castView((View) finder.findRequiredView(source, R.id.about_retailerName_textView, "field 'mAappNameTextView'"), R.id.about_retailerName_textView, "field 'mAappNameTextView'"));
    target.mVersionTextView = ((android.widget.TextView)finder.castView((View) finder.findRequiredView(source, R.id.about_version_textView, "field 'mVersionTextView'"), R.id.about_version_textView, "field 'mVersionTextView'"));
    // One local is reused for each button because the same view gets both the cast field and the
    // click listener.
    android.view.View view;
    view = (View) finder.findRequiredView(source, R.id.about_screen_mwg_website_button, "field 'mOpenMWGWebsiteButton' and method 'onOpenMWGWebsiteClicked'");
    target.mOpenMWGWebsiteButton = ((android.widget.Button)finder.castView(view, R.id.about_screen_mwg_website_button, "field 'mOpenMWGWebsiteButton'"));
    // DebouncingOnClickListener drops clicks that arrive right after another, so a quick double
    // tap runs the handler once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onOpenMWGWebsiteClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.about_retailerPrivacy_button, "field 'mRetailerPrivacyPolicyButton' and method 'onRetailerPrivacyPolicyClicked'");
    target.mRetailerPrivacyPolicyButton = ((android.widget.Button)finder.castView(view, R.id.about_retailerPrivacy_button, "field 'mRetailerPrivacyPolicyButton'"));
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onRetailerPrivacyPolicyClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.about_mwgPrivacy_button, "field 'mPrivacyPolicyButton' and method 'onPrivacyPolicyClicked'");
    target.mPrivacyPolicyButton = ((android.widget.Button)finder.castView(view, R.id.about_mwgPrivacy_button, "field 'mPrivacyPolicyButton'"));
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onPrivacyPolicyClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.about_coupons_privacy_policy, "field 'mCouponsPrivacyPolicyButton' and method 'onCouponsPrivacyPolicyClicked'");
    target.mCouponsPrivacyPolicyButton = ((android.widget.Button)finder.castView(view, R.id.about_coupons_privacy_policy, "field 'mCouponsPrivacyPolicyButton'"));
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onCouponsPrivacyPolicyClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.about_changeLanguage_button, "field 'mLanguageButton' and method 'onLanguageButtonClicked'");
    target.mLanguageButton = ((android.widget.Button)finder.castView(view, R.id.about_changeLanguage_button, "field 'mLanguageButton'"));
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onLanguageButtonClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.about_license_information_button, "field 'licenceInformationButton' and method 'onLicenseInformationButtonClicked'");
    target.licenceInformationButton = ((android.widget.Button)finder.castView(view, R.id.about_license_information_button, "field 'licenceInformationButton'"));
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onLicenseInformationButtonClicked();
      }
    });
    // This id is bound only to a method, so no cast is made and reset has nothing to clear for it.
    view = (View) finder.findRequiredView(source, com.altario.AlbertsonsMarketCircular.R.id.about_retailerWebsite_relativeLayout, "method 'onOpenChainWebsiteClicked'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener()
    {
      public void doClick(android.view.View p0)
      {
        target.onOpenChainWebsiteClicked();
      }
    });
  }
  /**
   * Nulls every field set by inject so the fragment drops its view references once its view is
   * gone; the listeners set on the views are left in place.
   */
  public void reset(com.altario.p2g.fragments.AboutFragment target) {
    target.mAappNameTextView = null;
    target.mVersionTextView = null;
    target.mOpenMWGWebsiteButton = null;
    target.mRetailerPrivacyPolicyButton = null;
    target.mPrivacyPolicyButton = null;
    target.mCouponsPrivacyPolicyButton = null;
    target.mLanguageButton = null;
    target.licenceInformationButton = null;
  }
}
