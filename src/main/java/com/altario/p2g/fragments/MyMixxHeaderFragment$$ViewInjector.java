/*
 * Butter Knife injector for MyMixxHeaderFragment: inject copies fifteen views from the layout into
 * the fragment's fields, and reset nulls those same fifteen fields. The two methods must list the
 * same fields, so a field that is added to inject but not to reset keeps holding its view after
 * reset. Each lookup uses the fragment field name in its description string, so renaming a field
 * means changing that string as well.
 */
package com.altario.p2g.fragments;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;

/**
 * Binds MyMixxHeaderFragment's views; every one is required, so a missing id throws and names the field.
 */
public class MyMixxHeaderFragment$$ViewInjector implements ButterKnife.Injector<MyMixxHeaderFragment> {
  /**
   * Lookups run in order, so the first missing id throws and the fields after it stay unset.
   */
  @Override public void inject(ButterKnife.Finder finder, MyMixxHeaderFragment target, Object source) {
    target.rewardsNotAvailable = finder.findRequiredView(source, R.id.rewards_not_available_layout, "field 'rewardsNotAvailable'");
    target.rewardsPointsLayout = finder.findRequiredView(source, R.id.rewards_points_layout, "field 'rewardsPointsLayout'");
    target.summaryRewardsGasLayout = finder.findRequiredView(source, R.id.summary_rewards_gas_layout, "field 'summaryRewardsGasLayout'");
    target.viewProgramDetailsLayout = finder.findRequiredView(source, R.id.view_program_details_layout, "field 'viewProgramDetailsLayout'");
    target.viewProgramDetails = finder.findRequiredView(source, R.id.myMixx_view_program_details_text, "field 'viewProgramDetails'");
    target.summaryRewardsGasText = finder.findRequiredView(source, R.id.summary_rewards_gas_text, "field 'summaryRewardsGasText'");
    target.rewardsTotalPoints = finder.findRequiredView(source, R.id.rewards_total_points_textView, "field 'rewardsTotalPoints'");
    target.rewardsTotalPointsLabel = finder.findRequiredView(source, R.id.rewards_total_points_label_textView, "field 'rewardsTotalPointsLabel'");
    target.mySummaryRewardsLayout = finder.findRequiredView(source, R.id.my_summary_rewards_layout, "field 'mySummaryRewardsLayout'");
    target.rewardsAvailable = finder.findRequiredView(source, R.id.rewards_available_textView, "field 'rewardsAvailable'");
    target.rewardsAvailableLabel = finder.findRequiredView(source, R.id.rewards_available_label_textView, "field 'rewardsAvailableLabel'");
    target.rewardsExpiringThisMonth = finder.findRequiredView(source, R.id.rewards_expiring_this_month_textView, "field 'rewardsExpiringThisMonth'");
    target.rewardsExpiringThisMonthLabel = finder.findRequiredView(source, R.id.rewards_expiring_this_month_label_textView, "field 'rewardsExpiringThisMonthLabel'");
    target.rewardsLoadingSpinner = finder.findRequiredView(source, R.id.rewards_loading_spinner, "field 'rewardsLoadingSpinner'");
    target.rewardsSummaryInfoTextView = finder.findRequiredView(source, R.id.myMixx_rewards_summary_text, "field 'rewardsSummaryInfoTextView'");
  }

  /**
   * Nulls every field that inject set, so the fragment stops holding views of a discarded layout;
   * the fields stay null until inject runs again.
   */
  @Override public void reset(MyMixxHeaderFragment target) {
    target.rewardsNotAvailable = null;
    target.rewardsPointsLayout = null;
    target.summaryRewardsGasLayout = null;
    target.viewProgramDetailsLayout = null;
    target.viewProgramDetails = null;
    target.summaryRewardsGasText = null;
    target.rewardsTotalPoints = null;
    target.rewardsTotalPointsLabel = null;
    target.mySummaryRewardsLayout = null;
    target.rewardsAvailable = null;
    target.rewardsAvailableLabel = null;
    target.rewardsExpiringThisMonth = null;
    target.rewardsExpiringThisMonthLabel = null;
    target.rewardsLoadingSpinner = null;
    target.rewardsSummaryInfoTextView = null;
  }
}
