// Stand-in for the Facebook SDK's LoginButton: a Button whose click signs in through LoginManager (or out, when signed in).
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A click logs out at once when a token exists, without the confirmation dialog the SDK's button
 * shows by default. Sign-in always goes through the fragment from setFragment, so a null fragment
 * fails in the posted callback.
 */
public class LoginButton extends Button {
    private Fragment fragment;
    private List<String> readPermissions = Collections.emptyList();
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context) {
        super(context);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalOnClickListener != null) {
                    externalOnClickListener.onClick(v);
                }
                LoginManager loginManager = LoginManager.getInstance();
                if (AccessToken.getCurrentAccessToken() != null) {
                    loginManager.logOut();
                } else {
                    loginManager.logInWithReadPermissions(fragment, readPermissions);
                }
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }
}
