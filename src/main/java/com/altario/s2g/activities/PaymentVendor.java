/*
 * Shows a payment provider's page in a WebView as step 3 of 4 of checkout. The page address comes
 * from PaymentManager's payment links. A WebViewClient watches page starts, link navigations and
 * resource loads for the payment's return URL and cancel URL, each compared after
 * DataUtils.truncateBefore(url, "?"). The return URL opens CheckoutOrderReview and the cancel URL
 * goes back. Because the same URL can reach several of these callbacks, the shared redirectHandled
 * flag makes sure only the first match acts.
 */
package com.altario.s2g.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.s2g.business.PaymentManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

public class PaymentVendor extends S2GSlideMainActivity
{
    private WebView webView;

    /**
     * Starts false and is only ever set to true, so the redirect or back action runs at most once
     * for each instance of this activity, whichever callback sees the URL first.
     */
    boolean redirectHandled;

    @Override
    protected int setupAdView()
    {
        // Hands the base class the layout that holds the payment WebView.
        return R.layout.s2g_payment_webview;
    }

    /*
     * Callback method for handling UI change on success.
     */
    @Override
    protected void onSuccess()
    {

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView textTitle = (TextView) this.findViewById(R.id.title_bar_title_text);
        // The step label is filled from a format resource with 3 and 4, marking this as the third
        // of four checkout steps.
        TextView steps = (TextView) this.findViewById(R.id.title_bar_step);

        // Set the payment title for the webview
        textTitle.setText(PaymentManager.getInstance().getPayment().getCardType());

        // Set the checkout process step
        steps.setText(String.format(this.getResources().getString(R.string.mcNavigation_checkoutProgressLabel_text), 3, 4));

        // Show progress dialog
        ActivityUtil.showProgressDialog(this);

        // The provider's URL is loaded before the WebViewClient is attached.
        this.webView = (WebView) this.findViewById(R.id.payment_webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl(PaymentManager.getInstance().getPaymentLinks().getUrl());

        this.webView.getSettings().setBuiltInZoomControls(true);

        // Set the webview client
        this.webView.setWebViewClient(new WebViewClient()
        {

            // Every page start, including a matched return or cancel URL, reopens the progress
            // dialog; onPageFinished or onReceivedError closes it.
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
            {
                // Proceed to the order review if the return url is loaded
                if (DataUtils.truncateBefore(url, "?").equals(PaymentManager.getInstance().getPayment().getReturnUrl()))
                {
                    // Stops and blanks the return page so its content is not shown while
                    // CheckoutOrderReview is launched.
                    view.stopLoading();
                    view.clearView();
                    if (!PaymentVendor.this.redirectHandled)
                    {
                        PaymentVendor.this.redirectHandled = true;
                        ActivityUtil.launchActivityWithAnimationAndFlags(PaymentVendor.this, CheckoutOrderReview.class, true, R.anim.slide_in_right, R.anim.slide_out_left, false);
                    }
                }
                else if (DataUtils.truncateBefore(url, "?").equals(PaymentManager.getInstance().getPayment().getCancelUrl()))
                {
                    // Stops and blanks the cancel page before going back to the previous screen.
                    view.stopLoading();
                    view.clearView();
                    if (!PaymentVendor.this.redirectHandled)
                    {
                        PaymentVendor.this.redirectHandled = true;
                        PaymentVendor.this.onBackPressed();
                    }
                }
                else
                {
                    super.onPageStarted(view, url, favicon);
                }
                // Show a loading dialog
                ActivityUtil.showProgressDialog(PaymentVendor.this);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Dismiss the progress dialog
                ActivityUtil.dismissDialog(PaymentVendor.this);

                // Load errors on the return or cancel URL raise no alert, since those URLs are
                // handled as redirects in the other callbacks.
                if (!DataUtils.truncateBefore(failingUrl, "?").equals(PaymentManager.getInstance().getPayment().getReturnUrl()) && !DataUtils.truncateBefore(failingUrl, "?").equals(PaymentManager.getInstance().getPayment().getCancelUrl()))
                {
                    // Show an alert message
                    new AlertDialog.Builder(PaymentVendor.this).setMessage(description).setCancelable(false).setPositiveButton(PaymentVendor.this.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener()
                    {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            // The alert cannot be cancelled, so OK is the only way out, and it
                            // leaves the payment screen.
                            dialog.dismiss();
                            // Load the previous activity
                            PaymentVendor.this.onBackPressed();
                        }
                    }).create().show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url)
            {
                // Returning true for a return or cancel URL stops the WebView from loading it; any
                // other URL uses the default WebViewClient decision.
                boolean handled = true;

                // Proceed to the order review if the return url is loaded
                if (DataUtils.truncateBefore(url, "?").equals(PaymentManager.getInstance().getPayment().getReturnUrl()))
                {
                    if (!PaymentVendor.this.redirectHandled)
                    {
                        PaymentVendor.this.redirectHandled = true;
                        ActivityUtil.launchActivityWithAnimationAndFlags(PaymentVendor.this, CheckoutOrderReview.class, true, R.anim.slide_in_right, R.anim.slide_out_left, false);
                    }
                }
                // If the cancel url is loaded
                else if (DataUtils.truncateBefore(url, "?").equals(PaymentManager.getInstance().getPayment().getCancelUrl()))
                {
                    if (!PaymentVendor.this.redirectHandled)
                    {
                        PaymentVendor.this.redirectHandled = true;
                        PaymentVendor.this.onBackPressed();
                    }
                }
                else
                {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }

                return handled;
            }

            // Checks each resource request as well, so the return or cancel URL is caught even
            // when it is loaded as a resource and not as a page navigation.
            @Override
            public void onLoadResource(final WebView view, final String url)
            {
                // Proceed to the order review if the return url is loaded
                if (DataUtils.truncateBefore(url, "?").equals(PaymentManager.getInstance().getPayment().getReturnUrl()))
                {
                    view.stopLoading();
                    view.clearView();
                    if (!PaymentVendor.this.redirectHandled)
                    {
                        PaymentVendor.this.redirectHandled = true;
                        ActivityUtil.launchActivityWithAnimationAndFlags(PaymentVendor.this, CheckoutOrderReview.class, true, R.anim.slide_in_right, R.anim.slide_out_left, false);
                    }
                }
                // If the cancel url is loaded
                else if (DataUtils.truncateBefore(url, "?").equals(PaymentManager.getInstance().getPayment().getCancelUrl()))
                {
                    view.stopLoading();
                    view.clearView();
                    if (!PaymentVendor.this.redirectHandled)
                    {
                        PaymentVendor.this.redirectHandled = true;
                        PaymentVendor.this.onBackPressed();
                    }
                }
                else
                {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url)
            {
                // Closes the progress dialog opened in onPageStarted once the page finishes.
                super.onPageFinished(view, url);
                // Dismiss the dialog
                ActivityUtil.dismissDialog(PaymentVendor.this);
            }
        });
    }
}
