package com.altario.p2g.business.callbacks;

import java.util.List;

/**
 * UserManager calls onCampaignsLoaded only when no error came back; onCampaignsError carries nothing.
 */
public interface EmailCampaignsDelegate {

    void onCampaignsLoaded(List items);

    void onCampaignsError();

}
