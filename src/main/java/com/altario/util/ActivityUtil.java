/*
 * Static helpers that Android screens call to launch one another, show and dismiss a blocking
 * dialog, unregister receivers, open links and track how many app screens are alive. Three static
 * fields hold state for every caller. The first is a screen counter that incrementActivityCount
 * raises and onAppActivityExit lowers; at zero it stops the logger. The other two are dialog
 * references, and only the activity recorded as a dialog's owner can dismiss it. Each launch
 * method builds an explicit Intent and may attach extras and a clear-top flag. It then starts the
 * target and may finish the caller before applying a transition animation.
 */
package com.altario.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Window;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.BrowserActivity;

import java.util.List;

public final class ActivityUtil {
    /**
     * Count of live app screens. At zero or below the app is treated as closed.
     */
    private static int activityCount = 0;
    /**
     * The one blocking dialog from showProgressDialog. A new call replaces it, so at most one
     * exists.
     */
    private static Dialog dialog;
    /**
     * Cancelable progress dialog from showCancelableProgressDialog. It is kept apart from the
     * blocking dialog, so both kinds can be open at once.
     */
    private static ProgressDialog progressDialog;

    public static void incrementActivityCount() {
        activityCount++;
    }

    public static void showProgressDialog(Activity owningActivity) {
        // Any earlier dialog is dismissed first so only one stays on screen. dismiss throws
        // IllegalArgumentException when the dialog's window is no longer attached, and the
        // reference is cleared either way.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                dialog = null;
            }

        }
        
        dialog = new Dialog(owningActivity, R.style.MainTheme_ProgressDialogTheme);
        dialog.getWindow().getCurrentFocus();
        // Android requires window features to be requested before content is added, so this call
        // has to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.p2g_prog_dialog);
        // Back cannot close it. It stays until dismissDialog or dismissProgressDialog is called by
        // the owner activity set below.
        dialog.setCancelable(false);
        dialog.setOwnerActivity(owningActivity);
        dialog.show();

    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, so
     * unregistering a second time only prints a stack trace.
     */
    public static void unregisterActivityReceiver(Activity activity, BroadcastReceiver broadcastReceiverInOut) {
        try {
            activity.unregisterReceiver(broadcastReceiverInOut);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the in-app browser for a reward. Kind 3 loads the top-shopper benefits page and every
     * other kind loads the points-program details. The reward's terms are passed as the program
     * link, and the caller stays open under a clear-top launch.
     */
    public static void openRewardBrowser(Activity currentActivity, Reward clickedReward) {
        Bundle extras = new Bundle();
        BrowserEnum pageToLoad = BrowserEnum.YOUR_POINTS_PROGRAM_DETAILS;
        switch (clickedReward.getKind()) {
            case 3:
                pageToLoad = BrowserEnum.TOP_SHOPPER_BENEFITS_DETAILS;
                break;
        }
        extras.putSerializable("browser.Page", pageToLoad);
        extras.putString("RewardProgramLink", clickedReward.getTerms());
        launchActivityWithBundleAnimationAndFlags(currentActivity,
                BrowserActivity.class, false, extras,  R.anim.slide_in_right, R.anim.slide_out_left, true);
    }
    
    public static void launchActivity(Activity currentActivity, Class<?> newActivityClass,
            boolean currentActivityFinishedIn) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClass);
        // When finishing, the caller reports RESULT_OK to its own parent before finish. Otherwise
        // the new screen is started for result with request code 1, and that code comes back in
        // the caller's onActivityResult.
        if (currentActivityFinishedIn) {
            currentActivity.startActivity(intent);
            currentActivity.setResult(Activity.RESULT_OK);
            currentActivity.finish();
        } else {
            currentActivity.startActivityForResult(intent, 1);
        }
    }

    public static void launchActivityWithAnimation(Activity currentActivity, Class<?> newActivityClass,
            boolean currentActivityFinishedIn, int animInIn, int animOutIn) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClass);
        // Unlike launchActivity, the animated variants always use startActivity and set RESULT_OK
        // even when the caller stays open. No result comes back from the started screen.
        currentActivity.startActivity(intent);
        currentActivity.setResult(Activity.RESULT_OK);
        if (currentActivityFinishedIn) {
            currentActivity.finish();
        }
        // overridePendingTransition only takes effect right after startActivity or finish, so it
        // stays the last step.
        currentActivity.overridePendingTransition(animInIn, animOutIn);
    }
    
    public static void launchActivityWithAnimationAndFlags(Activity currentActivity, Class<?> newActivityClass,
            boolean currentActivityFinishedIn, int animInIn, int animOutIn, boolean isClearTopFlag) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClass);
        // With clear-top, if the target is already in the task, the screens above it are closed
        // and the intent goes to that instance.
        if (isClearTopFlag) {
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
        currentActivity.startActivity(intent);
        currentActivity.setResult(Activity.RESULT_OK);
        if (currentActivityFinishedIn) {
            currentActivity.finish();
        }
        currentActivity.overridePendingTransition(animInIn, animOutIn);
    }

    public static void launchActivityWithBundle(Activity currentActivity, Class<?> newActivityClassIn,
            boolean currentActivityFinishedIn, Bundle bundleInOut) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClassIn);
        // A null bundle simply launches the screen without extras.
        if (bundleInOut != null) {
            intent.putExtras(bundleInOut);
        }
        if (currentActivityFinishedIn) {
            currentActivity.startActivity(intent);
            currentActivity.setResult(Activity.RESULT_OK);
            currentActivity.finish();
        } else {
            currentActivity.startActivityForResult(intent, 1);
        }
    }

    public static void launchActivityWithBundleAnimation(Activity currentActivity, Class<?> newActivityClassIn,
            boolean currentActivityFinishedIn, Bundle bundleInOut, int animInIn, int animOutIn) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClassIn);
        if (bundleInOut != null) {
            intent.putExtras(bundleInOut);
        }
        currentActivity.startActivity(intent);
        currentActivity.setResult(Activity.RESULT_OK);
        if (currentActivityFinishedIn) {
            currentActivity.finish();
        }
        currentActivity.overridePendingTransition(animInIn, animOutIn);
    }
    
    public static void launchActivityWithBundleAnimationAndFlags(Activity currentActivity, Class<?> newActivityClassIn,
            boolean currentActivityFinishedIn, Bundle bundleInOut, int animInIn, int animOutIn, boolean isClearTopFlag) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClassIn);
        if (bundleInOut != null) {
            intent.putExtras(bundleInOut);
        }
        if (isClearTopFlag) {
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
        currentActivity.startActivity(intent);
        currentActivity.setResult(Activity.RESULT_OK);
        if (currentActivityFinishedIn) {
            currentActivity.finish();
        }
        currentActivity.overridePendingTransition(animInIn, animOutIn);
    }

    public static void dialPhoneNumber(Activity activity, String phoneNumber) {
        // ACTION_CALL places the call at once without showing the dialer and needs the CALL_PHONE
        // permission. The number is appended to "tel:" as given.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        activity.startActivity(intent);
    }

    public static void showCancelableProgressDialog(Activity activity, String message, final DialogInterface.OnClickListener onCancelClickListener) { 
        // If a progress dialog is already showing, only its owner moves to the new activity. The
        // message and the cancel listener stay those of the first call.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setOwnerActivity(activity);
        } else {  
            progressDialog = new ProgressDialog(activity);  
            SpannableString ss = new SpannableString(message);
            progressDialog.setMessage(ss);
            progressDialog.setIndeterminate(true);  
            // Back cannot dismiss it. The only exits are dismissProgressDialog or the Cancel
            // button, which calls the given listener.
            progressDialog.setCancelable(false);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", onCancelClickListener);
            progressDialog.setOwnerActivity(activity);
            progressDialog.show();
        }
    }

    public static void clearCachedPreferences(Context context) {
        // Removes only the listed cached service entries from the "service.urls" preferences file,
        // and other keys in that file stay. commit writes synchronously, so the removals are
        // stored when this returns.
        SharedPreferences servicePreferences = context.getApplicationContext().getSharedPreferences("service.urls",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editorService = servicePreferences.edit();
        editorService.remove("service.urls");
        editorService.remove("products.suggest");
        editorService.remove("product.sku");
        editorService.remove("categories");
        editorService.remove("categories.special");
        editorService.remove("cart");
        editorService.remove("cart.merge");
        editorService.remove("list.past-purchases");
        editorService.remove("list.lists");
        editorService.remove("orders");
        editorService.remove("payments");
        editorService.remove("checkout");
        editorService.remove("fulfillments");
        editorService.commit();
    }

    public static void unregisterContextReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        try {
            context.unregisterReceiver(broadcastReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void openUrlIfHandled(Context context, String strUrlIn) {
        Intent browsable = new Intent(Intent.ACTION_VIEW);
        browsable.setData(Uri.parse(strUrlIn));
        // The intent is started only when some installed activity resolves the URL, because
        // startActivity would otherwise throw ActivityNotFoundException. With no handler nothing
        // happens.
        if (!context.getPackageManager().queryIntentActivities(browsable, 0).isEmpty()) {
            context.startActivity(browsable);
        }
    }

    public static void resetActivityCount() {
        activityCount = 0;
    }

    /**
     * Only the activity that owns the progress dialog can dismiss it. The reference is kept after
     * dismissal, unlike dismissDialog. The plain progress dialog of showProgressDialog goes too.
     */
    public static void dismissProgressDialog(Activity owningActivityIn) {
        // The owner is compared by reference. Only the activity instance that showed the dialog,
        // or last took it over, can close it.
        if (progressDialog != null && progressDialog.isShowing() 
                && owningActivityIn == progressDialog.getOwnerActivity()) {
            progressDialog.dismiss();
        }
        dismissDialog(owningActivityIn);
    }

    /**
     * Checks the importance of this app's own process. If the process is not listed, it reports
     * foreground.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            // Scans every process and keeps the verdict for the one whose pid matches this
            // process. Any importance other than foreground, such as visible or service, counts as
            // background.
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    isInBackground = processInfo.importance
                            != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return isInBackground;
    }

    public static void dismissDialog(Activity owningActivityIn) {
        // Dismisses only when the caller owns the showing dialog. The reference is cleared after a
        // successful dismiss, so the next showProgressDialog starts fresh.
        if (dialog != null && dialog.isShowing()
                && owningActivityIn == dialog.getOwnerActivity()) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static void onAppActivityExit(Activity activity) {
        // A screen started for result, while the counter is below 2, resyncs the counter from the
        // top task's activity count before the decrement. Example: with the counter at 1 and the
        // task reporting 3, the counter becomes 3 and then 2, and the app is not closed.
        if (activity.getCallingActivity() != null && activityCount < 2) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            activityCount = taskList.get(0).numActivities;
        }
        activityCount--;
        // At zero or below, a close event is logged and the logger is stopped. Example: a counter
        // of 1 on a screen with no calling activity drops to 0 and reaches this branch.
        if (activityCount <= 0) {
            Logger.getInstance().logEvent(LoggerEventId.APPLICATION_CLOSE, null);
            Logger.getInstance().stop();
        }
    }
    
    /**
     * Same browser launch as openRewardBrowser, but for the zero-points page and without a program
     * link extra.
     */
    public static void openZeroRewardsBrowser(Activity currentActivity) {
        Bundle extras = new Bundle();
        BrowserEnum pageToLoad = BrowserEnum.ZERO_YOUR_POINTS_PROGRAM_DETAILS;
        extras.putSerializable("browser.Page", pageToLoad);
        launchActivityWithBundleAnimationAndFlags(currentActivity,
                BrowserActivity.class, false, extras,  R.anim.slide_in_right, R.anim.slide_out_left, true);
    }
}
