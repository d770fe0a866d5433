/*
 * Raw map that, when built, holds the Lotame registered event id and the retailer's ChainID read
 * from configuration.
 */
package com.altario.p2g.business;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.logging.LoggerEventId;

import java.util.HashMap;

class LotameRegisteredParams extends HashMap {


    LotameRegisteredParams() {

        super();

        put("KeyEventId", LoggerEventId.LOTAME_REGISTERED);
        put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

    }

}
