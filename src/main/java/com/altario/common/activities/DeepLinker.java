/*
 * Receives a deep-link URI, turns its path segments into key/value parameters, and opens the
 * screen that the "type" parameter names. It stores a store id and logs the link. Nothing happens
 * unless the "DeepLinkingEnabled" setting parses as true. routeDeepLink builds the target intent
 * through buildIntent, stores a proximity store id, and starts the target in a fresh task. The
 * activity shows no UI of its own and finishes in onCreate in every case.
 */
package com.altario.common.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.p2g.data.enums.RecipeDetailsEnum;
import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.activities.AdLandingPageProductsActivity;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.CouponListingActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.activities.RecipeDetailsActivity;
import com.altario.p2g.activities.RecipesCategoriesActivity;
import com.altario.p2g.activities.RecipesListActivity;
import com.altario.s2g.activities.EasterEgg;
import com.altario.util.DataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeepLinker extends Activity {

    /**
     * Chooses the target screen from params "type" and fills one Bundle of extras that is attached
     * at the end. It returns null when the type matches none of the known values, and the caller
     * then does nothing.
     */
    public Intent buildIntent(Context context, Map params, String notificationID) {
        Intent intent = null;
        Bundle i = new Bundle();

        // A blank type opens the home screen.
        if (DataUtils.isBlank((String) params.get("type"))) {
            intent = new Intent(context, HomeActivity.class);
            i.putString("notificationID", notificationID);
            i.putSerializable("fromScreen", ProductDetailsEnum.DEEP_LINK);
        } else if (params.get("type").equals("ad")) {
            intent = new Intent(context, AdLandingPageProductsActivity.class);
            i.putString("notificationID", notificationID);
            i.putSerializable("fromScreen", ProductDetailsEnum.DEEP_LINK);

            intent.putExtra("acid_key", (String) params.get("ad"));
        } else if (params.get("type").equals("circular")) {
            intent = new Intent(context, CircularPageViewActivity.class);
            i.putString("notificationID", notificationID);
            // A missing circular value is stored as an explicit null circularId.
            if (params.get("circular") != null) {
                i.putString("circularId", (String) params.get("circular"));
            } else {
                i.putString("circularId", null);
            }
            if (params.get("page") != null) {
                i.putString("circularPageNumber", (String) params.get("page"));
            }

        } else if (params.get("type").equals("category")) {
            intent = new Intent(context, CircularPageViewActivity.class);
            i.putString("notificationID", notificationID);
            i.putSerializable("fromScreen", ProductDetailsEnum.DEEP_LINK);
            // A missing or non-numeric category value leaves categoryId unset.
            try {
                i.putLong("categoryId", Long.parseLong((String) params.get("category")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        } else if (params.get("type").equals("product")) {

            intent = new Intent(context, ProductDetailsActivity.class);
            i.putString("circularId", (String) params.get("circular"));
            i.putString("itemId", (String) params.get("product"));
            i.putString("notificationID", notificationID);
            i.putSerializable("fromScreen", ProductDetailsEnum.DEEP_LINK);
        } else if (params.get("type").equals("recipe")) {
            // A numeric recipe value opens that recipe; anything else falls back to the categories
            // screen with SCREEN_ID 1.
            if (params.get("recipe") != null) {
                i.putString("notificationID", notificationID);
                try { // first try to open the recipe by id
                    i.putLong("recipeId", Long.parseLong((String) params.get("recipe")));
                    intent = new Intent(context, RecipeDetailsActivity.class);
                } catch (NumberFormatException e) { // otherwise fall back to the recipe categories
                    i.putInt("SCREEN_ID", 1);
                    intent = new Intent(context, RecipesCategoriesActivity.class);
                    intent.putExtra("fromScreen", RecipeDetailsEnum.DEEP_LINK);
                    e.printStackTrace();
                }
            } else {
                intent = new Intent(context, RecipesCategoriesActivity.class);
                i.putInt("SCREEN_ID", 1);
                i.putString("notificationID", notificationID);
            }

        } else if (params.get("type").equals("recipe-category")) {

            // A numeric value opens that category's recipe list with SCREEN_ID 5. A non-numeric
            // value replaces the intent with the categories screen and sets SCREEN_ID to 1.
            if (params.get("recipe-category") != null) {
                intent = new Intent(context, RecipesListActivity.class);
                i.putInt("SCREEN_ID", 5);
                // A non-numeric value falls back to the recipe categories.
                try {
                    i.putLong("recipeCategoryId", Long.parseLong((String) params.get("recipe-category")));
                } catch (NumberFormatException e) {
                    intent = new Intent(context, RecipesCategoriesActivity.class);
                    i.putInt("SCREEN_ID", 1);
                    e.printStackTrace();
                }
            } else {
                intent = new Intent(context, RecipesCategoriesActivity.class);
                i.putInt("SCREEN_ID", 1);
            }
            // On the recipe-category and coupon paths, fromScreen is a boolean, unlike the enum
            // that other paths store under the same key.
            i.putBoolean("fromScreen", true);
            i.putString("notificationID", notificationID);

        } else if (params.get("type").equals("coupon")) {
            intent = new Intent(context, CouponListingActivity.class);
            i.putString("couponId", (String) params.get("coupon"));
            i.putString("notificationID", notificationID);
            i.putBoolean("fromScreen", true);
        } else if (params.get("type").equals("easteregg")) {
            // The easteregg path adds no notificationID, so its intent only gets the shared extras
            // below.
            intent = new Intent(context, EasterEgg.class);
        }
        // Every recognized type gets CLEAR_TOP and the DEEP_LINK notification type.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putSerializable("typeNotification", TypeNotificationEnum.DEEP_LINK);
            intent.putExtras(i);
        }

        return intent;
    }

    /**
     * Logs the received deep link.
     *
     * @param intent the intent carrying the deep link
     */
    private void handleDeepLink(final Intent intent) {

        try {
            // Starts the logger with the configuration summary before logging the URL as an event
            // and an analytics entry. Any exception is caught, so a logging failure cannot stop
            // onCreate from finishing.
            LoggerUtils.getInstance(getApplicationContext()).start(ConfigurationManager.getInstance().getSummaryMap());

            Logger.getInstance().logEvent(LoggerEventId.DEEPLINK_RECEIVED,
                    "<DeepLinkURL>" + intent.getData().toString() + "</DeepLinkURL>");

            Logger.getInstance().logAnalytics(new HashMap() {
                {
                    put("KeyEventCategory", "Deep Links");
                    put("KeyEventAction", "deeplink received");
                    put("KeyEventLabel", intent.getData().toString());
                    put("KeyEventValue", -1);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first segment is the type, and segments are then read as key/value pairs starting at
     * index 0, so the type segment is also the first key. For example,
     * /product/9/circular/55/store/12 gives type=product, product=9, circular=55, store=12. A
     * trailing unpaired segment is ignored, and a null or empty path gives an empty map.
     */
    private Map parseDeepLinkParams(Uri i) {
        Map params = new HashMap();
        if (i != null) {
            List paths = i.getPathSegments();
            if (!paths.isEmpty()) {
                // required
                params.put("type", paths.get(0));
                for (int ii = 0; ii + 1 < paths.size(); ii++) {
                    if (ii % 2 == 0) {
                        params.put(paths.get(ii), paths.get(ii + 1));
                    }
                }
            }
        }
        return params;
    }

    public void handleUri(Uri i) {
        // The whole URI path is passed on as the notification id.
        String notificationId = i.getPath();
        Map params = parseDeepLinkParams(i);
        routeDeepLink(params, notificationId);
    }


    public void routeDeepLink(Map params, String notificationId) {
        Intent intent = buildIntent(this, params, notificationId);
        if (intent == null) {
            return;
        }
        intent.putExtra("fromDeeplink", true);
        String storeId;
        // A "store" parameter wins over the "DefaultStoreId" setting, and the stored id is left
        // unchanged when both are null.
        if (params.get("store") != null) {
            storeId = (String) params.get("store");
        } else {
            storeId = ConfigurationManager.getInstance().getAppSetting("DefaultStoreId");
        }

        if (storeId != null) {
            DataUtils.setProximityStoreId(storeId);
        }

        // Clearing the task and starting a new one makes the target the only screen in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            if (i.getData() != null) {
                // The link is routed before it is logged, and neither step runs without URI data
                // or when the setting is not "true".
                Boolean b = Boolean.parseBoolean(ConfigurationManager.getInstance().getAppSetting("DeepLinkingEnabled"));
                if (b) {
                    handleUri(i.getData());
                    handleDeepLink(i);
                }
            }
        }
        // Finishes whether or not a link was handled.
        finish();
    }
}
