/*
 * Callback pair delivering a raw list, or an error without details.
 */
package com.altario.p2g.business.callbacks;

import java.util.List;

public interface ReceiptsDelegate {
    void onReceiptsLoaded(List items);

    void onError();
}
