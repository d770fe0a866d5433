/*
 * Shows a web page in a full-size WebView added to the container. onCreate resolves the page kind
 * from the intent. getUrl turns it into an address from an extra, or from an app setting whose key
 * comes from getSettingKey, and onCreate loads it if one was found. onBackPressed walks the page
 * history before leaving the screen.
 */
package com.altario.p2g.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;

/**
 * In-app browser. The "browser.Page" extra names the page; its address is an app setting, or for
 * a scanned QR code the "browser.URL" extra and for a reward program the "RewardProgramLink" extra.
 */
public class BrowserActivity extends P2GSlideMainActivity {
    private WebView webView;

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar("");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(webView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        String url = getUrl(getPage());
        // A null address, such as a missing extra or setting, leaves the WebView blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    protected BrowserEnum getPage() {
        // A missing extra gives null here, which getUrl handles.
        return (BrowserEnum) getIntent().getSerializableExtra("browser.Page");
    }

    private String getUrl(BrowserEnum page) {
        // Without a page kind the URL extra is used directly, as for QR_CODE.
        if (page == null) {
            return getIntent().getStringExtra("browser.URL");
        }
        switch (page) {
            case QR_CODE:
                return getIntent().getStringExtra("browser.URL");
            case YOUR_POINTS_PROGRAM_DETAILS:
            case TOP_SHOPPER_BENEFITS_DETAILS:
                return getIntent().getStringExtra("RewardProgramLink");
            default:
                // Every other page kind reads an app setting whose key getSettingKey chooses.
                return ConfigurationManager.getInstance().getAppSetting(getSettingKey(page));
        }
    }

    private static String getSettingKey(BrowserEnum page) {
        switch (page) {
            case TWITTER_ITEM: return "MediaTwitterURL";
            case FACEBOOK_ITEM: return "MediaFacebookURL";
            case MARKET_MIXX: return "MediaBlogURL";
            case YOUTUBE_ITEM: return "MediaYouTubeURL";
            case PINTEREST_ITEM: return "MediaPinterestURL";
            case INSTAGRAM_ITEM: return "MediaInstagramURL";
            case CALENDAR_OF_EVENTS_ITEM: return "CalendarOfEventsURL";
            case EDIT_PREFERENCES_ITEM: return "EditPreferencesURL";
            case GROCERY_LINK: return "GroceryDeliveryURL";
            case GIFT_CARD_ITEM: return "GiftCardsURL";
            case PRIVACY_POLICY: return "RetailerPolicyLink";
            case MWG_PRIVACY_POLICY: return "PrivacyPolicyLink";
            case LICENSE_INFORMATION: return "LicenseInformationLink";
            case STORE_LOCATOR_GAS_STATION: return "StoreLocatorGasUrl";
            case SUMMARY_REWARDS_GAS_URL: return "SummaryRewardsGasUrl";
            case VIEW_PROGRAM_DETAILS: return "SummaryRewardsInfoUrl";
            default: return "ZeroPointsProgramURL";
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history; only when there is nothing to go back to
        // does it close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
