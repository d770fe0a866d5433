/*
 * Binds the registration screen's views to the fields of a RegisterFragment and wires one click
 * handler, for ButterKnife to call when the fragment's layout is injected. inject looks up each id
 * under source, failing through findRequiredView if a view is absent, and casts it to the field's
 * type. reset clears the same seven fields so the fragment stops holding those views.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;

public class RegisterFragment$$ViewInjector implements ButterKnife.Injector<RegisterFragment> {
  @Override public void inject(final ButterKnife.Finder finder, final RegisterFragment target, Object source) {
    View view;
    // The quoted text only names the field or method in the error raised when a required view is
    // missing.
    view = finder.findRequiredView(source, R.id.registration_email_campaign_layout, "field 'mEmailCampaignsLayout'");
    target.mEmailCampaignsLayout = finder.castView(view, R.id.registration_email_campaign_layout, "field 'mEmailCampaignsLayout'");
    view = finder.findRequiredView(source, R.id.registration_email_campaigns_header, "field 'mEmailHeaderTextView'");
    target.mEmailHeaderTextView = finder.castView(view, R.id.registration_email_campaigns_header, "field 'mEmailHeaderTextView'");
    view = finder.findRequiredView(source, R.id.register_submitRegister_button, "field 'mSubmitButton'");
    target.mSubmitButton = finder.castView(view, R.id.register_submitRegister_button, "field 'mSubmitButton'");
    // Plain View fields need no cast, so the found view is assigned directly.
    view = finder.findRequiredView(source, R.id.delimiter2, "field 'mDelimiter2'");
    target.mDelimiter2 = view;
    view = finder.findRequiredView(source, R.id.delimiter3, "field 'mDelimiter3'");
    target.mDelimiter3 = view;
    view = finder.findRequiredView(source, R.id.registration_sso_layout, "field 'mSSOLayout'");
    target.mSSOLayout = finder.castView(view, R.id.registration_sso_layout, "field 'mSSOLayout'");
    view = finder.findRequiredView(source, R.id.delimiter_sso, "field 'mSsoDelimiter'");
    target.mSsoDelimiter = view;
    // The more-info button has no field; its view is used only to attach the click handler.
    view = finder.findRequiredView(source, R.id.registration_sso_more_info_button, "method 'onClickInfoButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickInfoButton();
        }
      });
  }

  @Override public void reset(RegisterFragment target) {
    target.mEmailCampaignsLayout = null;
    target.mEmailHeaderTextView = null;
    target.mSubmitButton = null;
    target.mDelimiter2 = null;
    target.mDelimiter3 = null;
    target.mSSOLayout = null;
    target.mSsoDelimiter = null;
  }
}
