/*
 * Facebook sign-in provider for SocialSignOnPlugin. It builds a styled Facebook LoginButton,
 * reports taps to analytics, and after a login fetches the user's Graph "me" data, fills a
 * SocialUser and passes it to the listener. Failures are posted on the bus as a provider error
 * event. callbackManager is created only in signOut, and onActivityResult forwards login results
 * to it, so signOut must run before the button registers its callback and before results arrive.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.util.ActivityUtil;
import com.altario.util.Bus;
import com.altario.util.DataUtils;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;

public class FacebookSignOnPlugin implements SocialSignOnPlugin {

    LoginButton loginButton;
    CallbackManager callbackManager;
    private final Context context;
    private final Bus bus;
    /**
     * One SocialUser instance, created in the constructor and filled again on each login.
     */
    SocialUser user;

    public FacebookSignOnPlugin(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;

        user = new SocialUser();
    }

    /**
     * Styles the facebook login button
     *
     * @param context The context that should be used to get the resources from
     */
    private void styleLoginButton(Context context) {
        Resources resources = context.getResources();
        Drawable facebookIcon = ResourcesCompat.getDrawable(resources, R.drawable.com_facebook_button_icon, context.getTheme());
        Drawable background = ResourcesCompat.getDrawable(resources, R.drawable.brandable_action_button, context.getTheme());

        // Vertical padding comes from the sign-on button dimension and horizontal padding from
        // spacingMedium.
        int padding = resources.getDimensionPixelOffset(R.dimen.sso_facebook_button_padding);
        int actualPadding = resources.getDimensionPixelOffset(R.dimen.spacingMedium);

        loginButton.setBackgroundDrawable(background);
        // The icon is scaled by 1.45, so a 40 px icon becomes 58 px. Bounds are set explicitly
        // because setCompoundDrawables draws with the drawable's own bounds.
        float scale = 1.45f;
        int scaledFacebookIconWidth = (int) (facebookIcon.getIntrinsicWidth() * scale);
        int scaledFacebookIconHeight = (int) (facebookIcon.getIntrinsicHeight() * scale);
        facebookIcon.setBounds(0, 0, scaledFacebookIconWidth, scaledFacebookIconHeight);
        loginButton.setCompoundDrawables(facebookIcon, null, null, null);

        loginButton.setPadding(actualPadding, padding, actualPadding, padding);
        loginButton.setText(context.getText(R.string.sso_facebook_button));
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.regular_textSize));

        // The filter is applied to the same drawable instance already set as the button
        // background, so it still takes effect on the button.
        background.setColorFilter(resources.getColor(R.color.com_facebook_button_background_color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Posts a provider error event on the bus
     */
    final void postProviderError() {
        // The message is formatted with the provider string from getPermissions and the chain
        // button text.
        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_PROVIDER,
                DataUtils.getContext().getString(R.string.sso_provider_error_text, getPermissions(), DataUtils.getContext().getString(R.string.aboutScreen_chainButton_text))));
    }

    @Override
    public View createLoginView(final Fragment fragment, final SocialSignOnPlugin$SocialLoginListener listener) {
        // Tying the button to the fragment sends the login result to that fragment; only email
        // read permission is asked for.
        loginButton = new LoginButton(fragment.getActivity());
        loginButton.setFragment(fragment);
        loginButton.setReadPermissions(Collections.singletonList("email"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An anonymous HashMap subclass fills the analytics event in its instance
                // initializer.
                HashMap update = new HashMap() {
                    {
                        put("KeyEventCategory", "Sign in Landing");
                        put("KeyEventAction", "Facebook Login");
                    }
                };
                PostMapWrapper.sendToAllPostMap(update);
            }
        });
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The progress dialog is shown and the token stored before the Graph request
                // starts.
                ActivityUtil.showProgressDialog(fragment.getActivity());
                user.setToken(result.getAccessToken().getToken());
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // On a Graph error, a provider error is posted and the listener gets no
                        // success call.
                        if (response.getError() != null) {
                            FacebookSignOnPlugin.this.postProviderError();
                        } else {
                            String email = jsonObject.optString("email");
                            String firstName = jsonObject.optString("first_name");
                            String secondName = jsonObject.optString("last_name");
                            user.setName(email);
                            user.setEmail(firstName);
                            user.setAvatarUrl(secondName);
                            user.setId("Facebook");
                            listener.onLoginSuccess(user);
                        }
                    }
                });
                // Runs asynchronously; onCompleted is called later with the result.
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                postProviderError();
            }
        });

        styleLoginButton(fragment.getActivity());

        return loginButton;
    }

    @Override
    public void signOut() {
        // Reinitialises the SDK and replaces the callback manager, so the manager used by
        // onActivityResult is this new one.
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook login request code is forwarded; other results are ignored.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void fetchProfilePicture(Context context, SocialSignOnPlugin$ProfilePictureListener listener) {
        int dimenPixels = context.getResources().getDimensionPixelOffset(R.dimen.sso_profile_picture);
        // The fetch is asynchronous, so the current profile may still be null here. In that case
        // the picture URI is built from the current access token's user id, which requires a
        // current token.
        Profile.fetchProfileForCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            listener.onProfilePictureReady(profile.getProfilePictureUri(dimenPixels, dimenPixels));
        } else {
            listener.onProfilePictureReady(ImageRequest.getProfilePictureUri(AccessToken.getCurrentAccessToken().getUserId(), dimenPixels, dimenPixels));
        }
    }

    @Override
    public void release() {
        Log.e("tag", "FACEBOOK PLUGIN CALLED LOG OUT");
        LoginManager.getInstance().logOut();
    }

    @Override
    public String getProviderName() {
        return AccessToken.getCurrentAccessToken().getToken();
    }

    @Override
    public String getButtonText() {
        return "Facebook";
    }

    /**
     * Returns the provider's display name, which is also used in the provider error message.
     */
    @Override
    public String getPermissions() {
        return context.getString(R.string.facebook);
    }
}
