package com.altario.p2g.fragments;

import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;

/**
 * Activities and Fragment hosts need to catch this interface
 */
public interface AuthenticationChoiceFragment$AuthChoiceCallback
{
    /**
     * Handles an action in response to the user's selection. This action may be a request for further information
     * @param action Action to take
     * @param parameter Arbitrary string argument. For example a message title
     */
    public void handleAction(SocialSignOnActionEnum action, String parameter);

    /**
     * Handles an action in response to the user's selection. This action may be a request for further information
     * @param action Action to take
     * @param socialUser Arbitrary SocialUser parameter. The socialuser to match
     */
    public void handleAction(SocialSignOnActionEnum action, SocialUser socialUser);
}
