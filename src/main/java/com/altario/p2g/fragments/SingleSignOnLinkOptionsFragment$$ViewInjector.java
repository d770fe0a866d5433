/*
 * Binds the link-options fragment's four view fields to views looked up by ID in the given source,
 * and wires its click and checked-change handlers. inject needs the layout to exist already. Each
 * findRequiredView call carries the quoted field or method name, which ButterKnife puts in its
 * error if a view is missing or has the wrong type. reset clears the fields again.
 */
package com.altario.p2g.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class SingleSignOnLinkOptionsFragment$$ViewInjector implements ButterKnife.Injector<SingleSignOnLinkOptionsFragment> {
  public void inject(ButterKnife.Finder finder, final SingleSignOnLinkOptionsFragment target, Object source) {
    target.profilePicture = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.sso_link_options_profile_picture, "field 'profilePicture'"), R.id.sso_link_options_profile_picture, "field 'profilePicture'");
    target.welcomeTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.sso_link_options_welcome_text, "field 'welcomeTextView'"), R.id.sso_link_options_welcome_text, "field 'welcomeTextView'");
    target.selectionRadioGroup = (RadioGroup) finder.castView((View) finder.findRequiredView(source, R.id.sso_link_accountPrompt_radiogroup, "field 'selectionRadioGroup'"), R.id.sso_link_accountPrompt_radiogroup, "field 'selectionRadioGroup'");
    View view;
    // The lookup is kept in a local so that one result both fills continueButton and receives the
    // click listener.
    view = (View) finder.findRequiredView(source, R.id.sso_link_options_continue_button, "field 'continueButton' and method 'onClickContinue'");
    target.continueButton = (Button) finder.castView(view, R.id.sso_link_options_continue_button, "field 'continueButton'");
    // DebouncingOnClickListener drops taps that arrive before the previous one has finished. A
    // quick double tap therefore calls onClickContinue only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickContinue();
        }
      });
    // Both radio buttons go to onSelectOption on every checked-state change, whether checking or
    // unchecking. Their views are not kept in fields.
    view = (View) finder.findRequiredView(source, R.id.sso_link_options_radioGroup_yes, "method 'onSelectOption'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new RadioButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          target.onSelectOption();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.sso_link_options_radioGroup_no, "method 'onSelectOption'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new RadioButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          target.onSelectOption();
        }
      });
  }

  /**
   * Only the four view fields are nulled. The listeners set in inject stay attached to their
   * views.
   */
  public void reset(SingleSignOnLinkOptionsFragment target) {
    target.profilePicture = null;
    target.welcomeTextView = null;
    target.selectionRadioGroup = null;
    target.continueButton = null;
  }
}
