/*
 * Turns the WiFi connection's IPv4 address into dotted text, with null standing for no WiFi
 * manager, no connection info or no address.
 */
package com.landato.trinus.trinusaio;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Finds the address the phone has on its WiFi network. */
public class IpAddressResolver {

    /** The WiFi IPv4 address as dotted text, or null when there is none. */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        // The address is a little-endian int: 127.0.0.1 is 0x0100007F.
        int ip = info != null ? info.getIpAddress() : 0;
        if (ip == 0)
            return null;
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}
