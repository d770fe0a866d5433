/*
 * Binds four views of a CircularPageViewBaseFragment layout by id into its protected fields and
 * routes clicks. Taps on the image view go to onCircularImageViewClicked, and taps on the retry
 * button go to onRetryButtonClicked. The required-view lookup fails when an id is absent from the
 * inflated layout, so every layout a subclass supplies must contain all four ids.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.altario.AlbertsonsMarketCircular.R;

public class CircularPageViewBaseFragment$$ViewInjector implements Injector<CircularPageViewBaseFragment> {
  @Override
  public void inject(Finder finder, final CircularPageViewBaseFragment target, Object source) {
    View view;
    // The same found view is both stored in the field and given the click listener, so the field
    // and the listener always refer to one widget.
    view = finder.findRequiredView(source, R.id.circulars_circularPage_imageView, "field 'circularPageImageView' and method 'onCircularImageViewClicked'");
    target.circularPageImageView = finder.castView(view, R.id.circulars_circularPage_imageView, "field 'circularPageImageView'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
          target.onCircularImageViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.circular_image_retry_button, "field 'retryButton' and method 'onRetryButtonClicked'");
    target.retryButton = finder.castView(view, R.id.circular_image_retry_button, "field 'retryButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
          target.onRetryButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.circular_page_view_spinner, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.circular_page_view_spinner, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.circular_image_error_textView, "field 'retryTextView'");
    target.retryTextView = finder.castView(view, R.id.circular_image_error_textView, "field 'retryTextView'");
  }

  @Override
  public void reset(CircularPageViewBaseFragment target) {
    // Called from onDestroyView; after this the fragment's view fields are null until inject runs
    // again.
    target.circularPageImageView = null;
    target.retryButton = null;
    target.progressBar = null;
    target.retryTextView = null;
  }
}
