/*
 * Callback pair delivering a raw list, or an ErrorMessage on failure.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.s2g.data.ErrorMessage;

import java.util.List;

public interface CircularPagesDelegate {
    void onPagesLoaded(List items);

    void onError(ErrorMessage errorMessage);

}
