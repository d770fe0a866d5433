/*
 * Callback the host activity implements to receive the chosen sign-on action, the social user and
 * a title.
 */
package com.altario.p2g.fragments;

import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;

public interface SingleSignOnLinkOptionsFragment$SingleSignOnOptionsCallback {
    public void onSignOnOptionSelected(SocialSignOnActionEnum action, SocialUser socialAccount, String title);
}
