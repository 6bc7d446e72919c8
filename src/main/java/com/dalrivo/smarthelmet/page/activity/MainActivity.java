/*
 * Main screen of the app: it hosts three tab fragments and turns connection broadcasts from the
 * device-control service into EventBus posts that the rest of the UI listens to. Wi-Fi changes
 * arrive as a NET_WORK_WIFI_CONNECT event, which triggers a location-permission request. When that
 * succeeds, onWifiChange decides whether to start CommunicationService through connectDevice or to
 * tear the connection down. mainReceiver and mHandler share reConnectNum, isReConnectDev and
 * sdcardExist to run a bounded retry loop after timeouts. Saved preferences (current_ip,
 * current_wifi_ssid, user_operation, reconnect_type) carry the last device between these paths.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.DeviceClient;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.fragment.DeviceFragment;
import com.dalrivo.smarthelmet.page.fragment.FolderFragment;
import com.dalrivo.smarthelmet.page.fragment.MineFragment;
import com.dalrivo.smarthelmet.page.service.CommunicationService;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.SoundPoolHelper;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MainActivity extends BaseActivity{
    private DeviceFragment deviceFragment;
    private FolderFragment folderFragment;
    private MineFragment mineFragment;
    private Fragment currentFragment;

    private PermissionHelper permissionHelper;
    /**
     * Code handed to PermissionHelper. wifiConnect resets it before each request, and the success
     * callback acts only while it still equals the Wi-Fi change code.
     */
    private int requestCode = Constants.REQUEST_CODE_WIFI_CHANGE;

    @BindView(R.id.iv_main)
    protected ImageView mainIv;
    @BindView(R.id.iv_folder)
    protected ImageView folderIv;
    @BindView(R.id.iv_mine)
    protected ImageView mineIv;

    private boolean isWifiConnect = false;
    /**
     * Time of the last accepted connectDevice call. Both connectDevice and the non-device branch
     * of onWifiChange ignore events arriving within 300 ms of it.
     */
    private long startConnectDeviceTime;
    /**
     * True while a handler-driven retry is under way. When the phone leaves the device's Wi-Fi,
     * this flag chooses between retrying and a full teardown.
     */
    private boolean isReConnectDev = false;
    private static final int MSG_RECONNECTION_DEVICE = 0;
    private static final int MSG_STOP_RECONNECTION_DEVICE = 1;
    /**
     * Retry counter used by MSG_RECONNECTION_DEVICE. It is reset to 0 on an access reply, on
     * joining device Wi-Fi, and when retrying stops.
     */
    private int reConnectNum;
    /**
     * Throttles the empty-SSID toast to at most one per 600 ms.
     */
    private long lastShowToastTime;
    public static final int SD_CARD_NOT_EXIST = 0;
    public static final int SD_CARD_EXIST = 1;
    /**
     * Three states: -1 unknown, or one of the two constants above. It goes back to -1 on
     * disconnect, so the first card status after a reconnect is always reported.
     */
    private int sdcardExist = -1;

    private PermissionHelper.PermissionInterface permissionInterface = new PermissionHelper.PermissionInterface() {
        @Override
        public int getPermissionsRequestCode() {
            return requestCode;
        }

        @Override
        public void requestPermissionsSuccess() {
            if (requestCode == Constants.REQUEST_CODE_WIFI_CHANGE) { // 位置权限
                // Records that the user granted permission. onWifiChange consumes this flag to
                // allow one connect to the gateway address when no device IP is saved.
                SpUtil.putBoolean("user_operation", true);
                onWifiChange();
            }
        }

        @Override
        public void requestPermissionsFail() {
            // Shown when location permission is denied. Confirm opens the app's system settings
            // page so the user can grant it there.
            DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.dialog_tips), getString(R.string.location_permission_request_fail), getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.dismissDialog();
                }
            }, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.dismissDialog();
                    DeviceTools.goToAppDetailSetting(getActivityForNotNull(), 0);
                }
            });
        }

    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {
        super.initData();
        addFragments();
        mainIv.setSelected(true);
        permissionHelper = new PermissionHelper(permissionInterface);
        // Receiver registration waits 300 ms after setup, so broadcasts sent before then are not
        // received. A screen destroyed meanwhile registers nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) deviceConnectStateMonitoring();
            }
        }, 300);
        // Sound pool is set up here and released in onDestroy, so its lifetime matches this
        // screen.
        SoundPoolHelper.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the application context, so it must be unregistered from
        // the same context. It is not registered when destroyed within the first 300 ms; that
        // exception is ignored.
        try {
            getApplicationContext().unregisterReceiver(mainReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Stops the connection service, forgets the saved device network and closes the client, so
        // a later launch starts without a stale device.
        stopService(new Intent(this, CommunicationService.class));
        removeDeviceWifiMsg();
        ClientManager.getClient().close();
        SoundPoolHelper.getInstance().release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }


    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These run before the null and action checks, so any broadcast, even an unrecognised
            // one, clears the connecting state and the loading dialog.
            EventBus.getDefault().post(false, "DEVICE_CONNECTING");
            DialogUtil.dismissLoadingDialog();
            if (context == null || intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Maps the action string to a small code for the second switch. Actions that match no
            // case keep -1 and no handler below runs.
            int actionCode = -1;
            switch (action) {
                case "com.jieli.dv.running2_dev_access":
                    actionCode = 0;
                    break;
                case "com.jieli.dv.running2_account_change":
                    actionCode = 1;
                    break;
                case "com.jieli.dv.running2_language_change":
                    actionCode = 2;
                    break;
                case "com.jieli.dv.running2_heartbeat_timeout":
                    actionCode = 3;
                    break;
                case "com.jieli.dv.running2_connection_timeout":
                    actionCode = 4;
                    break;
                case "com.jieli.dv.running2_ctp_connected":
                    actionCode = 5;
                    break;
                case "com.jieli.dv.running2_tf_status":
                    actionCode = 6;
                    break;
            }
            switch (actionCode) {
                case 6:
                    boolean isTfInsert = intent.getBooleanExtra("tf_status", false);
                    // Posts only when the reported state differs from the remembered one. Example:
                    // sdcardExist -1 with an inserted card posts and stores 1; a repeated
                    // "inserted" broadcast is then ignored until the card is removed or the device
                    // disconnects.
                    if (!(isTfInsert && sdcardExist == SD_CARD_EXIST) &&
                            !(!isTfInsert && sdcardExist == SD_CARD_NOT_EXIST)) {
                        EventBus.getDefault().post(isTfInsert, "SD_CARD_STATUS_CHANGE");
                        if (isTfInsert) {
                            sdcardExist = SD_CARD_EXIST;
                            LogUtil.e("ACTION_TF_STATUS : " + isTfInsert);
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_online));
                        } else {
                            sdcardExist = SD_CARD_NOT_EXIST;
                            LogUtil.e("ACTION_TF_STATUS : " + isTfInsert);
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_offline));
                        }
                    }
                    break;
                case 5:
                    LogUtil.e("ACTION_CTP_CONNECTED");
                    // A confirmed control connection cancels any pending retry or stop message,
                    // ending the retry loop.
                    mHandler.removeMessages(MSG_STOP_RECONNECTION_DEVICE);
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    DialogUtil.dismissDialog();
                    break;
                case 4:// 连接超时
                case 3:// 心跳包超时
                    if (actionCode == 3) {
                        LogUtil.e("ACTION_HEARTBEAT_TIMEOUT");
                    }
                    // Removing before sending merges several timeouts into one retry. Two timeouts
                    // 50 ms apart give a single MSG_RECONNECTION_DEVICE.
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100L);
                    break;
                case 1:// 账户切换
                    ClientManager.getClient().close();
                    EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                    break;
                case 0:// 连接之后需要从设备获取accept
                    boolean isAllow = intent.getBooleanExtra("allow_access", false);
                    // Any access reply ends the current retry run, so the count restarts from
                    // zero.
                    reConnectNum = 0;
                    LogUtil.e("isAllow : " + isAllow);
                    if (isAllow) {
                        EventBus.getDefault().post(true, "DEVICE_CONNECT_CHANGE");
                        isReConnectDev = false;
                    } else {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.dev_refused_access));
                        // Refused access closes the client and reports disconnected, so the UI
                        // does not wait on a link the device rejected.
                        ClientManager.getClient().close();
                        EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                    }
                    break;
            }
        }
    };

    private void deviceConnectStateMonitoring() {
        // Lists exactly the seven actions that onReceive maps. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        IntentFilter filter = new IntentFilter("com.jieli.dv.running2_tf_status");
        filter.addAction("com.jieli.dv.running2_connection_timeout");
        filter.addAction("com.jieli.dv.running2_ctp_connected");
        filter.addAction("com.jieli.dv.running2_dev_access");
        filter.addAction("com.jieli.dv.running2_account_change");
        filter.addAction("com.jieli.dv.running2_language_change");
        filter.addAction("com.jieli.dv.running2_heartbeat_timeout");
        ContextCompat.registerReceiver(getApplicationContext(), mainReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Runs after location permission is granted. It does nothing if the client is already
     * connected. An empty SSID only shows a throttled toast: two calls 400 ms apart produce one
     * toast. Otherwise, after 300 ms, it either connects to a device network or handles leaving
     * one.
     */
    private void onWifiChange() {
        LogUtil.e("---onWifiChange---");
        if (ClientManager.getClient().isConnected()) return;
        LogUtil.e("---onWifiChange disConnected---");
        String ssid = DeviceTools.getSSID(getActivityForNotNull());
        if (TextUtils.isEmpty(ssid)) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastShowToastTime < 600) {
                return;
            }
            lastShowToastTime = currentTime;
            ToastUtil.show(getActivityForNotNull(), getString(R.string.ssid_empty));
            return;
        }
        // A client still in the connected state here is stale, so the old service is stopped
        // before a new connect attempt.
        if (ClientManager.getClient().getState() == DeviceClient.STATE_CONNECTED) {
            stopService(new Intent(getActivityForNotNull(), CommunicationService.class));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A device network is recognised by a case-insensitive prefix match on the SSID. A
                // saved IP is preferred. Without one, the gateway address is tried only once per
                // permission grant, because user_operation is cleared before connecting.
                if (!TextUtils.isEmpty(ssid) && ssid.toUpperCase().contains(Constants.WIFI_PREFIX.toUpperCase())) {
                    isReConnectDev = false;
                    reConnectNum = 0;
                    String savedIp = SpUtil.getString("current_ip", null);
                    boolean userOperation = SpUtil.getBoolean("user_operation", false);
                    if (TextUtils.isEmpty(savedIp)) {
                        if (userOperation) {
                            SpUtil.putBoolean("user_operation", false);
                            connectDevice(DeviceTools.getGateWay(getActivityForNotNull()));
                        }
                    } else {
                        connectDevice(savedIp);
                    }
                } else {
                    // The network is not a device network. Inside the 300 ms window after a
                    // connect started, this is treated as a transient change and ignored.
                    if (System.currentTimeMillis() - startConnectDeviceTime < 300)
                        return;
                    // During a retry run, leaving the device network schedules another retry.
                    // Otherwise the saved device is forgotten, the client is closed and
                    // disconnected is posted.
                    if (isReConnectDev) {
                        mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                        mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100L);
                    } else {
                        EventBus.getDefault().post(false, "DEVICE_CONNECTING");
                        mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                        reConnectNum = 0;
                        removeDeviceWifiMsg();
                        ClientManager.getClient().close();
                        EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                    }
                }
            }
        }, 300L);
    }

    /**
     * Debounced to one start per 300 ms. Example: a call at t=1000 proceeds, and one at t=1200
     * returns without effect. The service receives the IP and command 1, and DEVICE_CONNECTING
     * true lets the UI show progress.
     */
    public void connectDevice(String ip) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - startConnectDeviceTime < 300) return;
        LogUtil.e("connectDevice");
        startConnectDeviceTime = currentTimeMillis;
        Intent intent_start = new Intent(getActivityForNotNull(), CommunicationService.class);
        intent_start.putExtra("device_ip", ip);
        intent_start.putExtra("service_command", 1);
        startService(intent_start);
        EventBus.getDefault().post(true, "DEVICE_CONNECTING");
    }

    /**
     * Runs on the main looper, so the retry state is changed only on the UI thread. Counting from
     * 0, the first two retry messages call connectDevice (count 1 and 2). The third brings the
     * count to 3 and sends the stop message, so each run makes at most two attempts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECONNECTION_DEVICE:
                    LogUtil.e("reconnecting reConnectNum=" + reConnectNum);
                    reConnectNum++;
                    if (reConnectNum < 3) {
                        String lastDeviceIp = SpUtil.getString("current_ip", null);
                        if (!TextUtils.isEmpty(lastDeviceIp)) {
                            isReConnectDev = true;
                            int reconnectType = SpUtil.getInt("reconnect_type", 0);
                            LogUtil.e("reconnectType=" + reconnectType + ", ip=" + lastDeviceIp);
                            // reconnect_type 1 from preferences turns a retry into an immediate
                            // stop instead of a new connect.
                            if (reconnectType == 1) {
                                mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                            } else {
                                connectDevice(lastDeviceIp);
                            }
                        } else {
                            mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                        }
                    } else {
                        LogUtil.e("stop reconnect ");
                        mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                    }
                    break;
                // Ends a retry run: clears the counter and flag, forgets the saved device, closes
                // the client and tells the user the connection timed out.
                case MSG_STOP_RECONNECTION_DEVICE:
                    LogUtil.e("STOP RECONNECTION_DEVICE");
                    DialogUtil.dismissLoadingDialog();
                    EventBus.getDefault().post(false, "DEVICE_CONNECTING");
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    reConnectNum = 0;
                    isReConnectDev = false;
                    removeDeviceWifiMsg();
                    ClientManager.getClient().close();
                    showReconnectionDialog();
                    break;
            }
        }
    };

    /**
     * Removes the preference keyed by the saved SSID value itself, plus the SSID and IP keys. If
     * no SSID is stored, nothing is removed, and any saved current_ip remains.
     */
    private void removeDeviceWifiMsg() {
        String currentWifiSSID = SpUtil.getString("current_wifi_ssid", null);
        if (!TextUtils.isEmpty(currentWifiSSID)) {
            SpUtil.remove(currentWifiSSID);
            SpUtil.remove("current_wifi_ssid");
            SpUtil.remove("current_ip");
        }
    }

    private void showReconnectionDialog() {
        // Showing a dialog on a finishing activity can fail, so it is skipped in that case.
        if (isFinishing()) return;
        DialogUtil.showWeuiSingleBtnDialog(getActivityForNotNull(), getString(R.string.connection_timeout), getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming reports disconnected, so the UI leaves any connecting state.
                EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                DialogUtil.dismissDialog();
            }
        });
    }


    /**
     * All three fragments are added once and then only hidden or shown, so each keeps its view and
     * state across tab switches. Allowing state loss lets the commit go through even after the
     * state has been saved.
     */
    private void addFragments() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        deviceFragment = new DeviceFragment();
        folderFragment = new FolderFragment();
        mineFragment = new MineFragment();
        transaction.add(R.id.fl_content, deviceFragment);
        transaction.add(R.id.fl_content, folderFragment);
        transaction.add(R.id.fl_content, mineFragment);
        transaction.show(deviceFragment);
        transaction.hide(folderFragment);
        transaction.hide(mineFragment);
        currentFragment = deviceFragment;
        transaction.commitAllowingStateLoss();
    }

    private void changeFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (currentFragment != fragment) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.hide(currentFragment);
            currentFragment = fragment;
            transaction.show(currentFragment);
            transaction.commitAllowingStateLoss();
            // Applies the hide and show at once, so the new tab is visible before the icon
            // selection changes.
            manager.executePendingTransactions();
        }
    }


    /**
     * The icons' selected state doubles as the current tab. Tapping the tab already shown does
     * nothing.
     */
    @OnClick({R.id.ll_main, R.id.ll_folder, R.id.ll_mine})
    protected void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_main:
                if (!mainIv.isSelected()) {
                    changeFragment(deviceFragment);
                    mainIv.setSelected(true);
                    folderIv.setSelected(false);
                    mineIv.setSelected(false);
                }
                break;
            case R.id.ll_folder:
                if (!folderIv.isSelected()) {
                    changeFragment(folderFragment);
                    mainIv.setSelected(false);
                    folderIv.setSelected(true);
                    mineIv.setSelected(false);
                }
                break;
            case R.id.ll_mine:
                if (!mineIv.isSelected()) {
                    changeFragment(mineFragment);
                    mainIv.setSelected(false);
                    folderIv.setSelected(false);
                    mineIv.setSelected(true);
                }
                break;
        }
    }

    @Subscriber(tag = "NET_WORK_WIFI_CONNECT")
    private void wifiConnect(String ssid) {
        requestCode = Constants.REQUEST_CODE_WIFI_CHANGE;
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        permissionHelper.requestPermissions(getActivityForNotNull(), permissions, getString(R.string.location_permission_warning));
    }

    @Subscriber(tag = "WIFI_ERROR")
    protected void onWifiError(int errorCode) {
        if (errorCode == 61173) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
            }
            if (info != null) {
                String extraInfo = info.getExtraInfo();
                if (!TextUtils.isEmpty(extraInfo) && extraInfo.toUpperCase().contains(Constants.WIFI_PREFIX.toUpperCase())
                        && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    connectDevice(DeviceTools.getGateWay(getActivityForNotNull()));
                }
            }
        }
    }

    @Subscriber(tag = "logout")
    private void logout(String msg) {
        startActivity(LoadingActivity.initIntent(getActivityForNotNull(), false));
        finish();
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "DEVICE_CONNECT_CHANGE")
    private void onDeviceConnectChange(boolean connect) {
        isWifiConnect = connect;
        if (!connect) sdcardExist = -1;
    }
}
