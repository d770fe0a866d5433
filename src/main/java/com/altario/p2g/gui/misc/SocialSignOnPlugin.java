/*
 * Contract for a social sign-on provider: a login view inside a fragment that reports to a
 * SocialLoginListener, forwarded activity results, profile-picture fetching, sign-out, release,
 * and the button text, permissions and provider name.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public interface SocialSignOnPlugin {
	
	public View createLoginView(Fragment fragment, SocialSignOnPlugin$SocialLoginListener listener);
	public void signOut();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void fetchProfilePicture(Context context, SocialSignOnPlugin$ProfilePictureListener listener);
	public void release();
	
	public String getButtonText();
	public String getPermissions();
    public String getProviderName();
}
