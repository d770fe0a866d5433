/*
 * Turns beacon and geofence broadcasts into tappable system notifications that open a screen of
 * the app. onReceive reads a Notification parcel stored under the package name as its extra key,
 * logs a pushed-notification analytics event, and asks createIntent to map the notification's
 * content type to an activity intent with a bundle of extras. If createIntent returns null,
 * nothing is shown. Otherwise showNotification adds launch flags and extras, wraps the intent in a
 * back stack and posts it. The receiver keeps no state of its own, but it writes the proximity
 * store id and, for categories, the selected category into shared singletons before the target
 * screen opens.
 */
package com.altario.p2g.business;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.p2g.data.enums.RecipeDetailsEnum;
import com.altario.CircularData.p2g.data.enums.TypeNotificationEnum;
import com.altario.beacon.model.Notification;
import com.altario.beacon.model.NotificationContent;
import com.altario.logging.Logger;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.activities.AdLandingPageProductsActivity;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.CouponListingActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.activities.RecipeDetailsActivity;
import com.altario.p2g.activities.RecipesCategoriesActivity;
import com.altario.p2g.activities.RecipesListActivity;
import com.altario.p2g.activities.SpecialsActivity;
import com.altario.util.DataUtils;

import java.util.HashMap;

public class NotificationReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The payload is looked up under the app's own package name, and broadcasts without
            // that extra are ignored entirely.
            if (intent.hasExtra(context.getPackageName())) {
                Notification notification = intent.getParcelableExtra(context.getPackageName());
                TypeNotificationEnum type = null;
                Intent notificationIntent;

                // Nothing is shown when DataUtils reports notifications as disabled, or when the
                // extra was present but held null.
                if (DataUtils.isNotificationEnabled() && notification != null) {
                    NotificationContent content = notification.getContent();
                    final String notificationId = notification.getId();
                    // Starting the logger is wrapped so that a failure is only printed, and the
                    // notification is still built and posted.
                    try {
                        LoggerUtils.getInstance(DataUtils.getContext())
                                .start(ConfigurationManager
                                        .getInstance().getSummaryMap());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The store id is recorded before the intent is built, so the screen opened
                    // from the notification can read the store that triggered it.
                    if (intent.hasExtra("currentStoreId")){
                        DataUtils.setProximityStoreId(intent.getStringExtra("currentStoreId"));
                    }

                    // Beacon is checked first, so a broadcast carrying both extras is logged and
                    // typed only as a beacon. With neither extra, no event is logged and type
                    // stays null, so createIntent leaves out the typeNotification extra. The label
                    // swaps the placeholder for the id; for example, id 42 gives beacon_42.
                    if(intent.hasExtra("Beacon")) {
                        Logger.getInstance().logAnalytics(new HashMap<String, Object>(){{
                            put("KeyEventCategory", "Beacon");
                            put("KeyEventAction", "Notification Pushed");
                            put("KeyEventLabel", "beacon_[Notification ID]".replace("[Notification ID]", notificationId));
                            put("KeyEventValue", -1);
                        }});
                        type = TypeNotificationEnum.BEACON;
                    } else if(intent.hasExtra("Geofence")){
                        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                            put("KeyEventCategory", "Geofence");
                            put("KeyEventAction", "Notification Pushed");
                            put("KeyEventLabel", "geofence_[Notification ID]".replace("[Notification ID]", notificationId));
                            put("KeyEventValue", -1);
                        }});
                        type = TypeNotificationEnum.GEOFENCE;
                    }

                    // A null intent here means the content type matched no case in createIntent,
                    // and no notification is posted.
                    notificationIntent = createIntent(context, content, notification.getId(), type);

                    if (notificationIntent != null) {
                        showNotification(context, notification, notificationIntent);
                    }
                }
            }
        }

    /**
     * Every branch puts notificationID in the bundle first. The fromScreen key carries a different
     * value type per branch (a ProductDetailsEnum, a RecipeDetailsEnum or a boolean), so each
     * target activity must read it with the matching getter.
     */
    private Intent createIntent(Context context,NotificationContent notificationContent, String notificationID, TypeNotificationEnum typeNotification) {
            Intent intent = null;
            Bundle bundle = new Bundle();

            bundle.putString("notificationID", notificationID);

            if(notificationContent == null) {
                intent = new Intent(context, HomeActivity.class);
                bundle.putSerializable("fromScreen", ProductDetailsEnum.NOTIFICATION);
            } else {
                // The switch compares exact, case-sensitive strings, and any other type falls to
                // default and leaves intent null.
                switch(notificationContent.getType()) {
                    case "circular":

                        intent = new Intent(context, CircularPageViewActivity.class);
                        bundle.putString("circularId", notificationContent.getCircular().getCircularId());
                        bundle.putString("circularPageNumber", notificationContent.getCircular().getPageNumber());

                    break;
                    case "product":

                        // A product with an entity id opens its details page; without one, the
                        // circular pager opens instead.
                        if (notificationContent.getEntityId() != null) {
                            intent = new Intent(context, ProductDetailsActivity.class);
                            bundle.putString("circularId", notificationContent.getCircular().getCircularId());
                            bundle.putString("itemId", notificationContent.getEntityId());
                            bundle.putSerializable("fromScreen", ProductDetailsEnum.NOTIFICATION);
                        } else {
                            intent = new Intent(context, CircularPageViewActivity.class);
                            bundle.putString("circularId", "");
                        }

                        break;
                    case "category":

                        intent = new Intent(context, SpecialsActivity.class);
                        bundle.putSerializable("fromScreen", ProductDetailsEnum.NOTIFICATION);
                        Category category = new Category();
                        // The entity id must parse as a long, or Long.parseLong throws
                        // NumberFormatException. The category reaches SpecialsActivity through the
                        // SpecialsListManager singleton rather than through the bundle.
                        category.setId(Long.parseLong(notificationContent.getEntityId()));
                        SpecialsListManager.getInstance().setSelectedCategory(category);

                        break;
                    case "coupon":

                        intent = new Intent(context, CouponListingActivity.class);
                        bundle.putString("couponId",notificationContent.getEntityId());
                        bundle.putBoolean("fromScreen",true);

                        break;
                    case "recipe":

                        if (notificationContent.getEntityId() != null) {
                            intent = new Intent(context, RecipeDetailsActivity.class);
                            // As in the category case, a non-numeric id throws
                            // NumberFormatException here.
                            bundle.putLong("recipeId", Long.parseLong(notificationContent.getEntityId()));
                            bundle.putSerializable("fromScreen", RecipeDetailsEnum.RECIPE_NOTIFICATION);
                        } else {
                            intent = new Intent(context, RecipesCategoriesActivity.class);
                            bundle.putInt("SCREEN_ID", 1);
                            bundle.putBoolean("fromScreen", true);
                        }

                        break;
                    case "recipe-category":

                        if (notificationContent.getEntityId() != null) {
                            intent = new Intent(context, RecipesListActivity.class);
                            bundle.putInt("SCREEN_ID", 5);
                            bundle.putLong("recipeCategoryId", Long.parseLong(notificationContent.getEntityId()));
                        } else {
                            intent = new Intent(context, RecipesCategoriesActivity.class);
                            bundle.putInt("SCREEN_ID", 1);
                        }

                        // This is set after the if/else, so both recipe-category targets receive
                        // fromScreen as true.
                        bundle.putBoolean("fromScreen",true);

                        break;
                    case "ad":

                        intent = new Intent(context, AdLandingPageProductsActivity.class);
                        bundle.putSerializable("fromScreen", ProductDetailsEnum.NOTIFICATION);

                        break;
                    default:
                        break;
                }
            }

            // The bundle is attached only when a target was chosen, and typeNotification is added
            // only when onReceive found a beacon or geofence extra.
            if(intent!=null) {
                if(typeNotification != null) {
                    bundle.putSerializable("typeNotification", typeNotification);
                }
                intent.putExtras(bundle);
            }


            return intent;
        }

    /**
     * The same message text serves as the short text and the expanded big-text body, and
     * auto-cancel removes the notification once it is tapped.
     */
    private void showNotification (Context context, Notification notification, Intent intent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.branded_launch_icon)
                .setContentText(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setAutoCancel(true)
                .setDefaults(1);

        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are closed rather than a second copy being stacked.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Ad notifications also pass their entity id under acid_key. This check ignores case and
        // guards each null level.
        if ((notification.getContent() != null) && (notification.getContent().getType() != null) && (notification.getContent().getType().equalsIgnoreCase("ad"))) {
            intent.putExtra("acid_key", notification.getContent().getEntityId());
        }
        intent.putExtra("fromNotification",true);

        // Opening the notification goes back to the home screen
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // The back stack is HomeActivity's declared parent chain followed by the target intent.
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification replace the extras
        // of the previous pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 is fixed, so a new notification replaces the one already shown instead
        // of adding another.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
