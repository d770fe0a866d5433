/*
 * Callback that receives a session token with its type, or learns that the token expired.
 */
package com.altario.scan.callback;

public interface AuthorizationSessionTokenDelegate {

    void onTokenReceived(String tokenType, String token);
    void onTokenExpired();

}
