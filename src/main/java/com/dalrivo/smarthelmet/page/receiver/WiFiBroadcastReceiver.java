/*
 * Turns Wi-Fi and connectivity broadcasts into EventBus posts, where false under
 * "DEVICE_CONNECT_CHANGE" signals a lost link and coded ints go under "WIFI_ERROR". A connected
 * Wi-Fi with an SSID, and any connectivity change, both lead to network(). network() asks the
 * system for a Wi-Fi network with internet capability. Its callback binds the whole process to the
 * granted network, posts "NET_WORK_WIFI_CONNECT", and unregisters itself. The static callback
 * field is the only state, shared by every receiver instance and by direct calls to network().
 */
package com.dalrivo.smarthelmet.page.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dalrivo.smarthelmet.util.LogUtil;

import org.simple.eventbus.EventBus;

public class WiFiBroadcastReceiver extends BroadcastReceiver {

    /**
     * The request of the last network() call; a newer call replaces it, so one stays pending.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an empty action is ignored without posting anything.
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // 检查wifi开关状态
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // A missing extra reads as 0 and is treated as not off.
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                    LogUtil.e("wifi开关处于关闭状态");
                } else {
                    LogUtil.e("wifi开关不是关闭状态");
                }
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                // Both extras are read up front, but the Wi-Fi info is used only in the connected
                // Wi-Fi branch.
                Parcelable networkInfoParcel = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Parcelable wifiInfoParcel = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                // Without a NetworkInfo extra the broadcast is dropped silently.
                if (networkInfoParcel != null) {
                    NetworkInfo networkInfo = (NetworkInfo) networkInfoParcel;
                    NetworkInfo.State networkState = networkInfo.getState();
                    LogUtil.e("network state:" + networkState);
                    // States other than DISCONNECTED and CONNECTED, such as CONNECTING, are only
                    // logged.
                    if (networkState == NetworkInfo.State.DISCONNECTED) {
                        EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                        // 是wifi无连接触发的广播
                        LogUtil.e("wifi无连接");
                    } else if (networkState == NetworkInfo.State.CONNECTED) {
                        LogUtil.e("wifi连接");
                        int networkType = networkInfo.getType();
                        // A connected non-Wi-Fi network posts 61169, and a Wi-Fi connection with
                        // no info or an empty SSID posts 61170. Listeners tell the two cases apart
                        // by that code.
                        if (networkType != ConnectivityManager.TYPE_WIFI) {
                            Log.e("test", "networkType is not TYPE_WIFI");
                            //wifi未连接，返回提示
                            EventBus.getDefault().post(61169, "WIFI_ERROR");
                        } else {
                            WifiInfo wifiInfo = (WifiInfo) wifiInfoParcel;
                            if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                                network(context);
                            } else {
                                 Log.e("test", "wifiInfo is  empty or ssid is null");
                                EventBus.getDefault().post(61170, "WIFI_ERROR");
                            }
                        }
                    }
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // Every connectivity change registers a fresh request through network(), in place
                // of the one before.
                network(context);
                LogUtil.e("----网络状态变化----");
                break;
            default:
                break;
        }
    }

    /**
     * The application context supplies the ConnectivityManager, so the captured manager does not
     * depend on the caller's context.
     */
    public static void network(Context context) {

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // A network must have both the Wi-Fi transport and the internet capability to match this
        // request.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // The active network is checked before any request. With none, no request is made and a
        // disconnect is posted.
        if (networkInfo != null && networkInfo.isAvailable()) {
//             监测到有网络连接
            LogUtil.e("-----网络连接---");
            if (networkCallback != null) {
                try {
                    // Unregistering a callback that is no longer registered throws
                    // IllegalArgumentException, hence the catch.
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    // already unregistered by its own onAvailable
                }
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    //根据功能和传输类型找到了合适的网络
                    Log.i("test", "已根据功能和传输类型找到合适的网络");

                    //判断系统版本
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 bindProcessToNetwork is used, and older releases use the
                        // static setProcessDefaultNetwork. Either way, the app's later sockets go
                        // over this network.
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    // The active network is read again after binding. An empty string is posted on
                    // success, and false under "DEVICE_CONNECT_CHANGE" otherwise.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable()) {
//                         监测到有网络连接
                        LogUtil.e("-----网络连接---");
                        EventBus.getDefault().post("", "NET_WORK_WIFI_CONNECT");
                    } else {
                        LogUtil.e("-----网络断开---");
                        EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                    }

                    // The callback removes itself after the first onAvailable, so no later onLost
                    // for that network reaches it. The static field still refers to it, which is
                    // why the next network() call may hit the exception above.
                    connectivityManager.unregisterNetworkCallback(this);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.e("test", "onUnavailable");
                    EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                }

                @Override
                public void onLost(Network network) {
                    Log.e("test", "onLost");
                    EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                }
            };
            // The callback stays registered until it unregisters itself or a later network() call
            // replaces it.
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        } else {
//             监测到网络断开
            LogUtil.e("-----网络断开---");
            EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
        }
    }


}
