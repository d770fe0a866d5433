/*
 * Reports whether saving clubs worked; a failure passes an object and an error message.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.s2g.data.ErrorMessage;

public interface ClubsPutDelegate {

    void onClubsSaved();

    void onClubsPutError(Object object, ErrorMessage errorMessage);
}
