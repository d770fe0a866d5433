// Stand-in for the Facebook SDK's ImageRequest: names an account's profile picture at a size.
package com.facebook.internal;

import android.net.Uri;

public class ImageRequest {
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return Uri.parse("fbprofile://" + userId + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
