package com.altario.p2g.business.callbacks;

import java.util.List;

/**
 * UserManager calls onCampaignsLoaded only when no error came back; onError6 carries nothing.
 */
public interface EmailCampaignsDelegate {

    void onCampaignsLoaded(List items);

    void onError6();

}
