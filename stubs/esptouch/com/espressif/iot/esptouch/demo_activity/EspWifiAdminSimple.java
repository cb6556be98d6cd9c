// Stand-in for the ESP touch Wi-Fi pairing library, which no registry serves: written from the
// app's calls only (see README, "Stand-ins").
package com.espressif.iot.esptouch.demo_activity;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Reads the Wi-Fi network the phone is connected to. */
public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    /** The SSID without the quotes Android puts around it, or null when not connected. */
    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The SSID as it is sent to the desk; the stand-in sends it as UTF-8, unchanged. */
    public String getWifiConnectedSsidAscii(String ssid) {
        return ssid;
    }

    public String getWifiConnectedBssid() {
        WifiInfo info = getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }
        return info;
    }
}
