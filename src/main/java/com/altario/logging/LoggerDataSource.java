package com.altario.logging;

import java.util.Map;

/**
 * Any method may return null. LoggerApi then omits or blanks the related fields. KeyApiGpsLocation
 * must hold "latitude,longitude" with a comma.
 */
public interface LoggerDataSource {
  /*
    Retrieve information about Network.
    @return Map of network info with keys:
      "KeyApiNetworkStatus",
      "KeyApiNetworkIpAddress",
      "KeyApiNetworkSsid".
   */
  Map<String, String> getNetworkInfo();

  /*
    Retrieve GPS info.
    @return key/values of GPS info for "KeyApiGpsLocation".
   */
  Map<String, String> getGpsInfo();

  /*
    Retrieve information about the device and App.
    @return Map of app info with keys:
      "KeyApiDeviceId",
      "KeyApiAppId",
      "KeyApiAppName",
      "KeyApiAppVersion",
      "KeyApiAppVersionCode",
      "KeyApiChainId",
      "KeyApiStoreId",
      "KeyApiStoreGroupId",
      "KeyApiUserId",
      "KeyApiAIG",
      "KeyApiSessionGUID".
   */
  Map<String, String> getAppInfo();
}
