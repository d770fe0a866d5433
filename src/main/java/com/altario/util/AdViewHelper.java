/*
 * Builds banner ad views for the ads SDK's PublisherAdView, fills their requests with targeting
 * key-values, and sends taps on ad URLs to the ad landing screen. createAdView makes a hidden view
 * that appears only once an ad loads. loadAd sends the first request, and each failure retries
 * through loadAdIfNeeded under a static counter that createAdView resets. buildAdRequest gathers
 * retailer and app settings, user preferences and the caller's AdParams into one extras bundle.
 * handleAdUrl parses an ampersand-separated query, picks a target screen, logs the campaign and
 * opens the product landing page.
 */
package com.altario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.AdLandingPageProductsActivity;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;

import java.util.HashMap;
import java.util.Map;

public class AdViewHelper {
    /**
     * Shared by every helper instance and every ad view. createAdView sets it to 0, and
     * loadAdIfNeeded loads only while it is at most 2.
     */
    private static int adLoadCount = 0;
    /**
     * Read once when the helper is constructed. The zip code, user GUID and external GUID all come
     * from these preferences.
     */
    private final SharedPreferences userPreferences = DataUtils.getAppPreferences();
   
    /**
     * Width and height come from integer resources. putAdSize sends the same two values as text.
     */
    private AdSize buildAdSize(Context context) {
        return new AdSize(context.getResources().getInteger(R.integer.google_ads_width),
                context.getResources().getInteger(R.integer.google_ads_height));
    }
    
    private PublisherAdRequest buildAdRequest(Context context, AdParams adParams) {
        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
        
        // An untargeted request carries no extras, so none of the key-values below are sent.
        if(adParams.isUntargeted()) {
            return adRequestBuilder.build();
        }
        
        Bundle extras = new Bundle();
        putAdSite(extras);
        putAppName(extras);
        putMobileAction(extras);
        putCategory(adParams.getCategoryId(), extras);
        putPseudoChainId(extras);
        putZipcode(extras);
        putAdSize(context, extras);
        putUserGuid(extras);
        putChainSdn(extras);

        // Extracting API version from configuration. and create the user id value
        String userIdVersion = ConfigurationManager.getInstance().getRetailerSetting("UserIDVersion");
        String platformId = ConfigurationManager.getInstance().getRetailerSetting("PlatformID");
        String strExternalUserGuid = userPreferences.getString("UserExternalGuid", "");
        putUserIds(extras, userIdVersion, strExternalUserGuid, platformId);
        // The ad-source flag is derived from the same external GUID that goes into the user id
        // value.
        putAdSourceFlag(extras, strExternalUserGuid);
        putPageTileParams(adParams.getPage(), adParams.getPosition(), adParams.getTile(), extras);
        putInStoreFlag(extras);
        putOrdinal(extras, adParams.getOrdinal());
        // All key-values travel together in one AdMobExtras bundle attached as network extras.
        adRequestBuilder.addNetworkExtras(new AdMobExtras(extras));

        return adRequestBuilder.build();
    }
    
    private void putPageTileParams(final int intPage,
            final int intPos, final int intTile, Bundle bundleInOut) {
        // Sentinels skip a value: page 0, position -1 and tile -1 are left out. Example: page 2,
        // position -1 and tile 3 add only page "2" and tile "3".
        if (intPage != 0) bundleInOut.putString("page", String.valueOf(intPage));
        if (intPos != -1) bundleInOut.putString("pos", String.valueOf(intPos));
        if (intTile != -1) bundleInOut.putString("tile", String.valueOf(intTile)); 
    }

    private  void putCategory(final long intCatId, Bundle bundleInOut) {
        // Only positive category ids are sent. Zero and negative ids are dropped.
        if (intCatId > 0){
            bundleInOut.putString("cat", String.valueOf(intCatId));
        }
    }
    
    private void showAdLoadFailedAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.message_getAdProductsFailed);
        builder.setPositiveButton(R.string.alert_ok, null);
        builder.create().show();
    }

    private void putAdSize(Context context, Bundle bundleInOut) {
        // Example: a width of 320 and a height of 50 give "320x50".
        bundleInOut.putString("sz", Integer.toString(context.getResources().getInteger(R.integer.google_ads_width))
                + "x" + Integer.toString(context.getResources().getInteger(R.integer.google_ads_height)));
    }
    
    private void putAdSite(Bundle bundleInOut) {
        if(ConfigurationManager.getInstance().getRetailerSetting("AdSite") != null) {
            bundleInOut.putString("AdSite", ConfigurationManager.getInstance().getRetailerSetting("AdSite"));
        }
    }
    
    private void putOrdinal(Bundle bundleInOut, final long intTileParams) {
        // The ordinal is sent only when positive, as decimal text.
        if (intTileParams > 0) {
            bundleInOut.putString("ord", intTileParams + "");
        }
    }
    
    private void putAdSourceFlag(Bundle bundleInOut, String strExternalUserGuid) {
        String strAdUserId = "g";
        // The flag is "g" by default. When the user has an email on record and a non-blank
        // external GUID, the GUID's last character is sent instead. Example: GUID "ab12" gives
        // "2".
        if (SignInManager.getInstance().hasUserEmail() && !DataUtils.isBlank(strExternalUserGuid)) {
            strAdUserId = strExternalUserGuid.substring(strExternalUserGuid.length() - 1);
        } 
        bundleInOut.putString("as", strAdUserId);
    }
    
    private void putUserIds(Bundle bundleInOut, String strApiVersion, String strUserId, String strPlatformId) {
        // One non-blank part is enough. The parts are joined with "|" in the order version, user,
        // platform. Example: "2", "" and "7" give "2||7".
        if (!DataUtils.isBlank(strApiVersion) || !DataUtils.isBlank(strPlatformId) || !DataUtils.isBlank(strUserId)) {
            String userIdValue = strApiVersion  + "|" + strUserId + "|" + strPlatformId; 
            bundleInOut.putString("a", userIdValue);
        }
    }
    
    private void openAdLandingPage(Map adParamsMap, Activity activity) {
        Bundle extras = new Bundle();
        // handleAdUrl calls this only when acid_key is present. The campaign id is passed on as it
        // appears in the URL.
        String acid = (String)adParamsMap.get("acid_key");
        extras.putString("acid_key", acid);
        if (adParamsMap.containsKey("ad_origin_key")) {
            extras.putString("ad_origin_key", (String)adParamsMap.get("ad_origin_key"));
        }
        // The current activity stays open beneath the landing screen.
        ActivityUtil.launchActivityWithBundleAnimation(activity, AdLandingPageProductsActivity.class,
                false, extras, R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    private String getAdUnitId(){
        return ConfigurationManager.getInstance().getAppSetting("AdUnitIdP2G");
    }

    final void loadAdIfNeeded(Context context, PublisherAdView adView, AdParams adParams) {
        // Example after a reset: failures with the counter at 0, 1 and 2 each reload and raise it
        // to 3. The next failure loads nothing.
        if(adLoadCount <= 2) {
            adLoadCount++;
            adView.loadAd(buildAdRequest(context, adParams));
        }
    }
    
    private void putAppName(Bundle bundleInOut){
        bundleInOut.putString("app", ConfigurationManager.getInstance().getAppSetting("AdAppName"));
    }
    
    private void putUserGuid(Bundle bundleInOut) {
        if (!DataUtils.isBlank(userPreferences.getString("UserGuid", ""))) {
            bundleInOut.putString("cg", userPreferences.getString("UserGuid", ""));
        }
    }
    
    private void putChainSdn(Bundle bundleInOut){
        if(!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("ChainSDN"))) {
            bundleInOut.putString("sdn", ConfigurationManager.getInstance().getAppSetting("ChainSDN"));
        }
    }
    
    private void putZipcode(Bundle bundleInOut){
        if (!DataUtils.isBlank(userPreferences.getString("UserZipcode", ""))) {
            bundleInOut.putString("zc", userPreferences.getString("UserZipcode", ""));
        }
    }

    private void putPseudoChainId(Bundle bundleInOut) {
        // The pseudo chain id, like app and mobact, is always put, while the optional keys are
        // skipped when blank.
        bundleInOut.putString("pc", ConfigurationManager.getInstance().getRetailerSetting("PseudoChainID"));
    }

    private void putMobileAction(Bundle bundleInOut) {
        bundleInOut.putString("mobact", "www");
    }
    
    private void putInStoreFlag(Bundle bundleInOut) {
        // In-store state is an int from the "DART" preferences file, 0 when never written, and is
        // sent as decimal text.
        SharedPreferences preferences = DataUtils.getContext().getSharedPreferences("DART", Context.MODE_PRIVATE);
        int locationInfo = preferences.getInt("inStore", 0);
        bundleInOut.putString("instore", String.valueOf(locationInfo));
    }
    
    /**
     * Builds a full-width wrapper holding a hidden ad view that appears once an ad loads. Unlike
     * createAdView, it adds no retry on failure, leaves the load counter alone and loads nothing
     * itself.
     */
    public LinearLayout createAdLayout(Activity activity, AppEventListener appEventListener) {
        LinearLayout layout = new LinearLayout(activity);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(17);

        final PublisherAdView adView = new PublisherAdView(activity);
        adView.setId(R.id.ad_view_id);
        adView.setAdUnitId("/0000/AD_UNIT_ID_PLACEHOLDER");
        adView.setAdSizes(buildAdSize(activity));
        // The view stays hidden until onAdLoaded, so a pending or failed ad takes no space.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.setAppEventListener(appEventListener);
        layout.addView(adView);
        return layout;
    }
    
    public PublisherAdView createAdView(final Context context, final AdParams adParams, AppEventListener appEventListener) {
        // The counter is static, so resetting it here also renews the retry budget of views
        // created earlier.
        adLoadCount = 0;
        final PublisherAdView adView = new PublisherAdView(context);
        adView.setId(R.id.ad_view_id);
        adView.setAdUnitId(getAdUnitId());
        adView.setAdSizes(buildAdSize(context));
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // retry a limited number of times
                loadAdIfNeeded(context, adView, adParams);
            }
        });
        adView.setAppEventListener(appEventListener);
        return adView;
    }
    
    public String getPseudoStoreId() {
        // Uses the current store's pseudo id when a store is selected, and otherwise the
        // retailer's default setting.
        if(StoreManager.getInstance().getCurrentStore() != null) 
            return StoreManager.getInstance().getCurrentStore().getPseudoStoreId();
        
        return ConfigurationManager.getInstance().getRetailerSetting("DefaultPseudoStoreID");
    }
    
    public String getTargetScreen(Map adParamsMap) {
        // An explicit TargetScreen_key wins. Without it, the presence of acid_key gives "product"
        // and anything else gives "", which handleAdUrl ignores.
        String targetScreen = (String)adParamsMap.get("TargetScreen_key");
        if(targetScreen == null) {
            if(adParamsMap.containsKey("acid_key"))      // adCampaignId key 
                targetScreen = "product";
            else
                targetScreen = "";
        }
        return targetScreen;
    }
    
    public Map parseQueryParams(String [] queryParams) {
        Map map = new HashMap();
        // Example: {"acid_key=12", "flag", "a=b=c"} keeps only acid_key mapped to "12". Entries
        // without exactly one "=" are dropped, and a repeated key keeps its last value.
        for(String keyValPair: queryParams) {
            String [] keyValues = keyValPair.split("=");
            if(keyValues.length == 2) {
                map.put(keyValues[0], keyValues[1]);
            }
        }
        return map;
    }

    public void handleAdUrl(Activity appActivity, String adUrlParams) {
        Map adParamsMap = parseQueryParams(adUrlParams.split("&"));
        String targetScreen = getTargetScreen(adParamsMap);
        if(targetScreen.equalsIgnoreCase("product")) {
            // This is checked again because an explicit TargetScreen_key of "product" can arrive
            // without a campaign id. That case shows the failure alert instead of opening the
            // page.
            if(adParamsMap.containsKey("acid_key")) {
                logPlpLoad(adParamsMap, getPseudoStoreId());
                openAdLandingPage(adParamsMap, appActivity);
            } else {
                showAdLoadFailedAlert(appActivity);
            }
        }
    }
    
    public void loadAd(Context context, PublisherAdView adView, AdParams adParams) {
        // Sends a request without touching the retry counter. The failure listener set in
        // createAdView then drives any retries.
        adView.loadAd(buildAdRequest(context, adParams));
    }
    
    public void logPlpLoad(Map adParamsMap, String pseudoStoreId) {
        // Logs the pseudo store id, ad origin and campaign id as XML elements under the PLP_LOAD
        // event.
        StringBuilder xmlParamsBuilder = new StringBuilder();
        xmlParamsBuilder.append("<PseudoStoreId>");
        xmlParamsBuilder.append(pseudoStoreId);
        xmlParamsBuilder.append("</PseudoStoreId>");
        xmlParamsBuilder.append("<AdOrigin>");
        xmlParamsBuilder.append((String)adParamsMap.get("ad_origin_key"));
        xmlParamsBuilder.append("</AdOrigin>");
        xmlParamsBuilder.append("<AdCampaignID>");
        xmlParamsBuilder.append((String)adParamsMap.get("acid_key"));
        xmlParamsBuilder.append("</AdCampaignID>");
        Logger.getInstance().logEvent(LoggerEventId.PLP_LOAD, xmlParamsBuilder.toString());
    }
}
