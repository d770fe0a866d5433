/*
 * Reports a user update; a failure carries a message string.
 */
package com.altario.p2g.business.callbacks;

public interface UserUpdateDelegate {

    void onUserUpdatedWithSuccess();

    void onUserUpdatedWithError(String message);
}
