// Stand-in for the Facebook SDK's LoginManager: a sign-in that succeeds only for the account set with setAccount (with its access token), else is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Sign-in opens no Facebook app or web page: logInWithReadPermissions builds the result from the
 * account set with setAccount and hands it straight to the fragment, and onActivityResult turns it
 * into the current token and profile.
 */
public class LoginManager {
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

    private static LoginManager instance;
    private static JSONObject account;
    private static String accessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Stand-in only: the account (its graph "me" fields: id, email, first_name, last_name, picture) that sign-in accepts, and the access token that its sign-in hands out; null for none. */
    public static void setAccount(JSONObject me, String token) {
        account = me;
        accessToken = token;
    }

    /** Stand-in only: the account set with setAccount. */
    public static JSONObject getAccount() {
        return account;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /** The sign-in screen answers at once: its result reaches the fragment's onActivityResult on the main looper. */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        final Intent data = new Intent();
        final int resultCode;
        if (account != null) {
            data.putExtra(EXTRA_TOKEN, accessToken)
                    .putExtra(EXTRA_USER_ID, account.optString("id"))
                    .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
            resultCode = Activity.RESULT_OK;
        } else {
            resultCode = Activity.RESULT_CANCELED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
            // Every requested permission counts as granted, so the denied set handed to
            // LoginResult is always empty, whereas the SDK reports what the user declined.
            Set<String> granted = new HashSet<>(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID), granted);
            AccessToken.setCurrentAccessToken(token);
            Profile.fetchProfileForCurrentAccessToken();
            if (callback != null) {
                callback.onSuccess(new LoginResult(token, granted, new HashSet<String>()));
            }
        } else if (callback != null) {
            callback.onCancel();
        }
        return true;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
