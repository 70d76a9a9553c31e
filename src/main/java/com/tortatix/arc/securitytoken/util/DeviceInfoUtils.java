/*
 * Collects device details sent as request parameters: the model, the screen resolution, an IPv4
 * address and the Wi-Fi MAC. Each getter falls back to a fixed value rather than null. The network
 * getters catch every exception, print it and fall back as well. dpToPx only forwards to
 * DimenUtils.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息，作为请求参数上传；返回值不为null(Volley不接受null的参数值)
 */
public class DeviceInfoUtils {
    /**
     * The fallback getMacAddress returns whenever the Wi-Fi MAC is missing.
     */
    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * @return 屏幕分辨率，"宽x高"像素，如 "1080x1920"
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * @return Wi-Fi的IPv4地址，没有时取任一非回环网卡的IPv4地址，都没有时返回""
     */
    public static String getIpAddress(Context context) {
        try {
            // The service is taken from the application context. A missing manager or connection
            // info ends in address 0, which sends the lookup on to the interface scan.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            // Zero means there is no Wi-Fi address. Otherwise the lowest byte of the int becomes
            // the first of the four dotted numbers.
            if (ip != 0) {
                // 小端序的int
                return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
            }
            // The first non-loopback IPv4 address in the system's interface order is returned, so
            // the result depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @return Wi-Fi的MAC地址；系统不给出时为 "02:00:00:00:00:00"
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // An empty MAC string is treated the same as a missing one.
            if (mac != null && mac.length() > 0) {
                return mac;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN_MAC;
    }

    public static int dpToPx(Context context, int dp) {
        return DimenUtils.dpToPx(context, dp);
    }
}
