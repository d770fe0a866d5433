/*
 * Hosts the session sign-in screen: when the authentication base class asks createFragmentFor for
 * a fragment, it returns a new SessionSignInFragmentFragment whatever the action or user.
 */
package com.altario.p2g.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.p2g.fragments.SessionSignInFragmentFragment;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;

public class SessionSignInActivity extends AuthenticationActivity {

	@Override
	protected Fragment createFragmentFor(SocialSignOnActionEnum action, SocialUser userInfo) {
		return SessionSignInFragmentFragment.newInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
