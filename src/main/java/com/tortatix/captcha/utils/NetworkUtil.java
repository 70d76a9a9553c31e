/*
 * Static queries on the active network from ConnectivityManager, plus a wrapper for registering a
 * network callback. Most queries read the system state on each call; only getNetType also stores
 * its result in the shared NET_TYPE. getAPNType grades the connection as 0 (none), 1 (Wi-Fi) or 2,
 * 3 or 4 by mobile subtype.
 */
package com.tortatix.captcha.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    /**
     * Last value from getNetType: a ConnectivityManager type constant, or -1 when no network is
     * active.
     */
    public static int NET_TYPE = -1;

    /**
     * 获取网络类型
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        NET_TYPE = info != null ? info.getType() : -1;
        return NET_TYPE;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // False both when no network is active and when the active one reports itself unavailable.
        return info != null && info.isAvailable();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }


    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Wraps the given callback, which may be null, and forwards onAvailable and onLost to it. API
     * 26 and above register on the default network and API 21 to 25 on a default request; older
     * versions register nothing but still return the wrapper. The returned wrapper, not the
     * argument, is what unregisterNetworkCallback needs.
     */
    public static ConnectivityManager.NetworkCallback registerNetworkCallback(Context context, ConnectivityManager.NetworkCallback networkCallback) {
        ConnectivityManager.NetworkCallback netCall = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                LogUtil.e("onAvailable");
                super.onAvailable(network);
                final int apnType = NetworkUtil.getAPNType(context.getApplicationContext());
                NetWorkState netState = NetWorkState.NONE;
                // Maps 0 to NONE, 1 to WIFI and every other grade, 2 through 4, to GPRS.
                switch (apnType) {
                    case 0:
                        netState = NetWorkState.NONE;
                        break;
                    case 1:
                        netState = NetWorkState.WIFI;
                        break;
                    case 2:
                    default:
                        netState = NetWorkState.GPRS;
                        break;
                }
                if (networkCallback != null) {
                    networkCallback.onAvailable(network);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                if (networkCallback != null) {
                    networkCallback.onLost(network);
                }
                LogUtil.e("onLost");
            }
        };

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.registerDefaultNetworkCallback(netCall);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder().build();
            connectivityManager.registerNetworkCallback(request, netCall);
        }

        return netCall;
    }

    /**
     * Pass the object returned by registerNetworkCallback, because the caller's own callback was
     * never registered.
     */
    public static void unregisterNetworkCallback(Context context, ConnectivityManager.NetworkCallback networkCallback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    public enum NetWorkState {
        WIFI, GPRS, NONE,
    }

    public interface NetworkListener {
        void onLost();
    }

    /**
     * An active network that is neither Wi-Fi nor mobile stays at 0, the same as no network.
     */
    public static int getAPNType(Context context) {

        int netType = 0;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null) {

            return netType;

        }

        int nType = networkInfo.getType();

        if (nType == ConnectivityManager.TYPE_WIFI) {

            netType = 1;

        } else if (nType == ConnectivityManager.TYPE_MOBILE) {

            int nSubType = networkInfo.getSubtype();

            TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // && binds tighter than ||, so the roaming test applies only to LTE and EVDO_0. UMTS
            // or HSDPA give 3 even when roaming, and roaming LTE falls through to 2.
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE && !mTelephony.isNetworkRoaming()) {
                netType = 4;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !mTelephony.isNetworkRoaming()) {

                netType = 3;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE) {

                netType = 2;
            } else {

                netType = 2;

            }

        }

        return netType;
    }

}
