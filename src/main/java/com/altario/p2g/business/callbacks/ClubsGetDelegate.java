/*
 * Reports a clubs fetch; a failure carries an error message.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.s2g.data.ErrorMessage;

public interface ClubsGetDelegate {

    void handleGetClubsSuccess();

    void handleGetClubsError(ErrorMessage errorMessage);
}
