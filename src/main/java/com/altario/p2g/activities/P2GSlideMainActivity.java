/*
 * Base class for P2G screens inside the navigation shell; each subclass supplies its own layout
 * through setupAdView. Ad app events become navigation: the info string is parsed into a key map,
 * and the keys choose between a product landing page, recipe details or the home screen. The class
 * also sets the title text, logs an analytics event when the scan button is clicked, and keeps at
 * most one no-connection alert on screen, which can open a given activity when OK is pressed.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.enums.RecipeDetailsEnum;
import com.altario.common.activities.NavigationActivity;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.callbacks.UserRetrieveDelegate;
import com.altario.util.ActivityUtil;

import java.util.HashMap;

public abstract class P2GSlideMainActivity extends NavigationActivity implements UserRetrieveDelegate {

    /**
     * Holds the most recent no-connection alert, so a call made while it is still showing does not
     * stack a second one.
     */
    private AlertDialog alertDialog;

    @Override
    protected abstract int setupAdView();

    /**
     * Parses the '&amp;'-separated key=value pairs of the event and opens the ad landing page
     * or the recipe details they point to.
     *
     * @param name the event name
     * @param info the event's key=value pairs
     */
    @Override
    public void onAppEvent(String name, String info) {
        super.onAppEvent(name, info);
        // Example: "TargetScreen_key=recipe&TargetID_key=42" gives {TargetScreen_key=recipe,
        // TargetID_key=42}. A part without exactly two pieces, such as "flag", "a=b=c" or "a="
        // (split drops the trailing empty piece), is skipped, and a repeated key keeps its last
        // value.
        String[] infoParts = info.split("&");
        HashMap<String, String> values = new HashMap<String, String>();
        for (String part : infoParts) {
            String[] segment = part.split("=");
            if (segment.length != 2)
                continue;
            values.put(segment[0], segment[1]);
        }
        String targetScreen = values.get("TargetScreen_key");
        // With no explicit target, a campaign id alone implies the product screen; otherwise the
        // empty string matches no branch below and nothing is opened, which is also what happens
        // for any unrecognised target.
        if (targetScreen == null) {
            if (values.containsKey("acid_key"))
                targetScreen = "product";
            else
                targetScreen = "";
        }

        // A product target with no acid_key falls through to the home screen.
        if (targetScreen.equalsIgnoreCase("product")) {
            if (values.containsKey("acid_key")) {
                String storeId;

                // Uses the current store's pseudo id when a store is selected, otherwise the
                // retailer's default pseudo store id.
                if (com.altario.p2g.business.StoreManager.getInstance().getCurrentStore() != null) {
                    storeId = com.altario.p2g.business.StoreManager.getInstance().getCurrentStore().getPseudoStoreId();
                } else {
                    storeId = ConfigurationManager.getInstance().getRetailerSetting("DefaultPseudoStoreID");
                }

                // If ad_origin_key is absent, StringBuilder appends the text "null" inside
                // AdOrigin.
                StringBuilder parameters = new StringBuilder();
                parameters.append("<PseudoStoreId>").append(storeId).append("</PseudoStoreId>");
                parameters.append("<AdOrigin>").append(values.get("ad_origin_key")).append("</AdOrigin>");
                parameters.append("<AdCampaignID>").append(values.get("acid_key")).append("</AdCampaignID>");
                Logger.getInstance().logEvent(LoggerEventId.PLP_LOAD, parameters.toString());

                // The bundle always carries acid_key, and carries ad_origin_key only when the
                // event supplied it.
                Bundle bundle = new Bundle();
                bundle.putString("acid_key", values.get("acid_key"));
                if (values.containsKey("ad_origin_key")) {
                    bundle.putString("ad_origin_key", values.get("ad_origin_key"));
                }
                ActivityUtil.launchActivityWithBundleAnimation(this, AdLandingPageProductsActivity.class, false, bundle,
                        R.anim.slide_in_right, R.anim.slide_out_left);
            } else
                showDefaultScreen();
        } else if (targetScreen.equalsIgnoreCase("recipe")) {
            // "TargetID_key" should be present and numeric. Long.parseLong throws
            // NumberFormatException on null or non-numeric text, and then the default screen is shown.
            try {
                openRecipeDetails(values.get("TargetID_key"));
            } catch (NumberFormatException e) {
                showDefaultScreen();
            }
        }
    }

    /**
     * Where an ad event without a usable target leads: the home screen.
     */
    protected void showDefaultScreen() {
        // Opens the home screen as the fallback for ad events.
        ActivityUtil.launchActivityWithAnimationAndFlags(this, HomeActivity.class, false,
                R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    protected void openRecipeDetails(String recipeKey) {
        Bundle bundle = new Bundle();
        // Any caller that passes a key which is not a decimal long gets the NumberFormatException;
        // fromScreen marks the launch as coming from the carousel.
        bundle.putLong("recipeId", Long.parseLong(recipeKey));
        bundle.putSerializable("fromScreen", RecipeDetailsEnum.CAROUSEL);
        ActivityUtil.launchActivityWithBundleAnimation(this, RecipeDetailsActivity.class, false, bundle,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The base class handles the click first, and the scan analytics event is then added only
        // for the inherited scanButton.
        if (v == scanButton)
            logCategoryHeaderGAEvent("Scan");
    }

    public void setTitleBar(String title) {
        // The current layout must contain title_bar_title_text for this lookup to return a view.
        TextView t = (TextView) findViewById(R.id.title_bar_title_text);
        t.setText(title);
    }

    public void showNoConnectionAlert(final Class activityClass, String message) {
        // A call made while an alert is visible is ignored, and its message is dropped.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // With a null class, OK only closes the alert; it is not cancelable, so OK is
                    // the only way to close it.
                    if (activityClass != null) {
                        ActivityUtil.launchActivityWithAnimation(P2GSlideMainActivity.this, activityClass, false,
                                R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

}
