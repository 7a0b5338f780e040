/*
 * Converts the IPv4 address of the current Wi-Fi connection into dotted text, and returns null
 * when there is no manager, no connection info or a zero address, or when any call throws.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 手机端发现辅助：解析本机 WiFi 的 IPv4 地址。
 */
final class PhoneDiscoveryUtils {
    private PhoneDiscoveryUtils() {
    }

    /**
     * Returns the Wi-Fi IPv4 address in dotted form, or null without a Wi-Fi connection.
     */
    static String resolveLocalAddress(Context context) {
        try {
            WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            int ip = info != null ? info.getIpAddress() : 0;
            if (ip == 0) {
                return null;
            }
            // WifiInfo 的地址是小端序 int：最低字节是第一段。
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
        } catch (Throwable ignored) {
            // Any Throwable from the system service calls is treated the same as having no
            // address.
            return null;
        }
    }
}
