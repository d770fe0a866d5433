/*
 * Reads the inline-ad start and repeat settings once, when the single instance is created, and
 * exposes them with a fixed cap of 1000 ads. Ads count as enabled only when the start value is
 * above zero.
 */
package com.altario.p2g.business;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.util.DataUtils;

public class InlineAdsManager {

    private static InlineAdsManager instance;

    /**
     * Parsed once at construction, so later configuration changes are not picked up.
     */
    private int adStart = DataUtils.parseIntOrDefault(ConfigurationManager.getInstance().getAppSetting("InLineAdStart"));
    private int adRepeat = DataUtils.parseIntOrDefault(ConfigurationManager.getInstance().getAppSetting("InLineAdRepeat"));
    private int maxAdCount = 1000;

    private InlineAdsManager() {}

    public static InlineAdsManager getInstance() {
        if (instance == null)
            instance = new InlineAdsManager();
        return instance;
    }

    public int getAdRepeat() {
        return adRepeat;
    }

    public int getAdStart() {
        return adStart;
    }

    public int getMaxAdCount() {
        return maxAdCount;
    }

    public boolean isInlineAdsEnabled() {
        return adStart > 0;
    }
}
