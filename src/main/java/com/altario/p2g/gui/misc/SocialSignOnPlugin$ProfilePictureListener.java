/*
 * Callback that receives the Uri of a profile picture once it is ready.
 */
package com.altario.p2g.gui.misc;

import android.net.Uri;

public interface SocialSignOnPlugin$ProfilePictureListener
{

    public abstract void onProfilePictureReady(Uri uri);
}
