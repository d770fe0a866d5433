package com.altario.p2g.business;

import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.CircularData.p2g.data.User;

/**
 * Drives the sign-in and registration steps, for e-mail users and social sign-on users.
 */
public interface AuthenticationFlowResolver {

    void resolve();

    void resolveUser(User user);

    void resolveUserLink(User user, SocialUser socialUser);

    void resolveSocialUser(SocialUser user);

    void resolveSocialUserWithToken(SocialUser user, String password);

    void resolveSocialUserWithCredentials(SocialUser user, String email, String password);
}
