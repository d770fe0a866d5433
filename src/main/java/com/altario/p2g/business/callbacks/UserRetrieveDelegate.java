/*
 * Reports a user fetch, passing the User on success only.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.p2g.data.User;

public interface UserRetrieveDelegate {

    void onUserRetrievedWithSuccess(User user);

    void onUserRetrievedWithError();
}
