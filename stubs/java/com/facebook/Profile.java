// Stand-in for the Facebook SDK's Profile: the public profile of the signed-in account.
package com.facebook;

import android.net.Uri;

import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;

import org.json.JSONObject;

/**
 * Profile fields come from LoginManager's account and are set at once by
 * fetchProfileForCurrentAccessToken instead of being fetched from the Graph API. An account whose
 * id differs from the token's leaves the current profile unchanged.
 */
public final class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;
    private final String picture;

    public Profile(String id, String firstName, String lastName, String picture) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.picture = picture;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        JSONObject account = LoginManager.getAccount();
        if (token == null) {
            setCurrentProfile(null);
        } else if (account != null && account.optString("id").equals(token.getUserId())) {
            setCurrentProfile(new Profile(token.getUserId(), account.optString("first_name", null),
                    account.optString("last_name", null), account.optString("picture", null)));
        }
    }

    /** The account's own picture address if it has one, else a name for it that no loader fetches. */
    public Uri getProfilePictureUri(int width, int height) {
        if (picture == null) {
            return ImageRequest.getProfilePictureUri(id, width, height);
        }
        return Uri.parse(picture).buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
