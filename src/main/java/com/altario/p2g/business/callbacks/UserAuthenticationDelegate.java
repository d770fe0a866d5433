/*
 * Reports sign-in success, or failure with both a user error and an error message.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.p2g.data.UserError;
import com.altario.CircularData.s2g.data.ErrorMessage;

public interface UserAuthenticationDelegate {

    void onAuthenticated();

    void onAuthenticationError(UserError authError, ErrorMessage errorMessage);
}
