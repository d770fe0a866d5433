/*
 * Caches the device's connection type, IP address and Wi-Fi SSID, and re-reads them only after the
 * configured check period has passed. setCheckPeriod supplies the period as a string of minutes.
 * refresh checks isRefreshDue, then queries ConnectivityManager and, for Wi-Fi, WifiManager. The
 * single instance keeps the first context it was given and shares the cached values with every
 * caller.
 */
package com.altario.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

class NetworkManager {
    private static NetworkManager instance;

    private static Context appContext;
    private String networkStatus;
    private String ipAddress;
    private String ssid;
    private Date lastUpdate;
    private String checkPeriod;

    public static NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager();
            appContext = context;
        }

        return instance;
    }

    private NetworkManager() {
    }

    /**
     * Converts minutes to seconds, so with "5" a refresh is due once more than 300 seconds have
     * passed since lastUpdate. A null, zero, negative or unparsable period leaves secondsDue at 0,
     * so no refresh is ever due.
     */
    private boolean isRefreshDue() {
        boolean dueForRefresh = false;
        int secondsDue = 0;

        if (checkPeriod != null) {
            try {
                secondsDue = Integer.parseInt(checkPeriod) * 60;
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        if (secondsDue > 0) {
            if (lastUpdate != null) {
                long diff = (new Date()).getTime() - lastUpdate.getTime();

                // Math.abs makes a clock moved backwards count as elapsed time too.
                if (Math.abs(diff / 1000L) > secondsDue) {
                    dueForRefresh = true;
                }
            }
            else {
                // With no earlier update, the first call with a valid period always refreshes.
                dueForRefresh = true;
            }
        }

        return dueForRefresh;
    }

    /**
     * Returns the first non-loopback address across all interfaces in enumeration order, IPv4 or
     * IPv6, or null when there is none or enumeration fails.
     */
    private String getCellularIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private String getWifiIp() {
        WifiManager wifiMgr = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo != null) {
                int ip = wifiInfo.getIpAddress();

                // The int holds the address lowest byte first, so 0x0100A8C0 is formatted as
                // 192.168.0.1.
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
            }
        }

        return null;
    }

    private String getWifiSsid() {
        WifiManager wifiMgr = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo != null) {
                // The SSID is reported wrapped in double quotes, and removing them turns "HomeNet"
                // into HomeNet.
                return wifiInfo.getSSID().replaceAll("\"", "");
            }
        }

        return null;
    }

    public String getNetworkStatus() {
        return networkStatus;
    }

    public void setCheckPeriod(String checkPeriod) {
        this.checkPeriod = checkPeriod;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSsid() {
        return ssid;
    }

    public void refresh() {
        if (isRefreshDue()) {
            // Reset before probing, so a disconnected device reports the not-available status with
            // a null address and SSID.
            networkStatus = "Network Connection Not Available";
            ipAddress = null;
            ssid = null;

            ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Any connected type other than Wi-Fi is reported as cellular and gets its address
                // from the interface scan.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkStatus = "Network Connection via WiFi";
                    ipAddress = getWifiIp();
                    ssid = getWifiSsid();
                }
                else {
                    networkStatus = "Network Connection via Cellular";
                    ipAddress = getCellularIp();
                    ssid = null;
                }
            }

            // Stamped even when no connection was found, so the next probe waits a full period.
            lastUpdate = new Date();
        }
    }
}
