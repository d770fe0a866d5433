/*
 * Fixed catalog of log event ids, each with a six-digit number and a readable message. The
 * hundreds digit groups them: general events, application lifecycle, loads, list actions, account
 * actions, selections and Lotame events. DispatchRunnable sends PAGE_VIEW to the screen logger and
 * any id whose name starts with LOTAME_ to Lotame.
 */
package com.altario.logging;

/**
 * Event ids of the logging services; getId is the six-digit number sent as the log's Number.
 */
public enum LoggerEventId {
    ERROR(100000, "Error"),
    PAGE_VIEW(100001, "Page view"),
    ANALYTICS(100002, "Analytics"),
    APPLICATION_LOAD(100100, "Application load"),
    APPLICATION_CLOSE(100101, "Application close"),
    APPLICATION_BECAME_ACTIVE(100102, "Application became active"),
    APPLICATION_BECAME_INACTIVE(100103, "Application became inactive"),
    NEW_APP_MESSAGE_DISPLAYED(100104, "New app message displayed"),
    DEEPLINK_RECEIVED(100105, "Deep link received"),
    PAGE_LOAD(100200, "Page load"),
    PLP_LOAD(100201, "Product list load"),
    PLP_ADD(100202, "Product list add"),
    MCOMM_PLP_LOAD(100203, "Shop product list load"),
    MCOMM_PLP_ADD(100204, "Shop product list add"),
    ADD_TO_LIST(100300, "Add to list"),
    LIST_ITEM_CHECKED(100301, "List item checked"),
    SCAN_COMPLETE(100302, "Scan complete"),
    SIGN_IN(100400, "Sign in"),
    REGISTRATION(100401, "Registration"),
    ACCOUNT_LINKED(100402, "Account linked"),
    LICENSE_INFORMATION_SELECTED(100500, "License information selected"),
    MY_MYXX_SELECTED(100501, "My rewards selected"),
    REWARDS_SELECTED(100502, "Rewards selected"),
    STORE_LOCATOR_GAS_ICON_SELECTED(100503, "Store locator gas icon selected"),
    SUMMART_CONTAINER_SELECTED(100504, "Summary container selected"),
    SUMMARY_RECOMMENDED_VIEW_ALL_SELECTED(100505, "Summary recommended view all selected"),
    SUMMARY_REWARDS_GAS_STATION_LOCATOR_SELECTED(100506, "Summary rewards gas station locator selected"),
    SUMMARY_REWARDS_INFO_LINK_SELECTED(100507, "Summary rewards info link selected"),
    /**
     * The Lotame ids have no message, so getMessage returns null for them. Their names must keep
     * the LOTAME_ prefix, because routing depends on it.
     */
    LOTAME_SIGNED_IN(100600, null),
    LOTAME_REGISTERED(100601, null),
    LOTAME_BROWSE_CIRCULAR(100602, null),
    LOTAME_BROWSE_APP(100603, null),
    LOTAME_ADD_TO_CART(100604, null),
    LOTAME_ADD_TO_LIST(100605, null),
    LOTAME_SEARCH(100606, null);

    /**
     * Set explicitly rather than taken from the ordinal, so reordering the constants does not
     * change the numbers sent.
     */
    private final int id;
    private final String message;

    LoggerEventId(int id, String message) {
        this.id = id;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
