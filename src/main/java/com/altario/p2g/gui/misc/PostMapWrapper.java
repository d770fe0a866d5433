package com.altario.p2g.gui.misc;

import com.altario.logging.Logger;

import java.util.HashMap;

/**
 * Sends an analytics event map to every analytics logger.
 */
public class PostMapWrapper {

    public static void sendToAllPostMap(HashMap map) {
        Logger.getInstance().logAnalytics(map);
    }
}
