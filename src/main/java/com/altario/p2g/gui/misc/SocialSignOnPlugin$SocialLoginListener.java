/*
 * Callback that receives the SocialUser after a social login succeeds.
 */
package com.altario.p2g.gui.misc;

import com.altario.CircularData.p2g.data.SocialUser;

public interface SocialSignOnPlugin$SocialLoginListener
{

    public abstract void onLoginSuccess(SocialUser user);
}
