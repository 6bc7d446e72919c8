/*
 * Owns the listeners on the camera client and turns its traffic into broadcasts limited to this
 * app. A service_command of 1 connects to device_ip and 2 closes the client. connect broadcasts a
 * timeout itself when no attempt starts; otherwise the connection-state listener broadcasts the
 * outcome. Each notification is first applied by handleCommand, which updates DeviceSettingInfo,
 * the SD-card flag, the access result or the media list, and is then passed to CommandBus, so
 * observers read the updated values. Results from download tasks are posted to the main thread
 * through mainHandler before they touch shared state.
 */
package com.dalrivo.smarthelmet.page.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.bean.DeviceDesc;
import com.dalrivo.smarthelmet.bean.DeviceSettingInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.json.JSonManager;
import com.dalrivo.smarthelmet.util.dvr.task.DeviceDescription;
import com.dalrivo.smarthelmet.util.dvr.task.DeviceMediaListTask;
import com.dalrivo.smarthelmet.util.sp.SpUtil;
import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.listener.OnNotifyListener;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import java.util.Map;

/**
 * Keeps the connection to the camera: "service_command" 1 connects to "device_ip", 2 drops the
 * connection. It turns the camera's commands into the app's broadcasts, keeps DeviceSettingInfo
 * and the SD-card state current, and feeds every command to CommandBus.
 */
public class CommunicationService extends Service {

    /**
     * Every broadcast name gets this prefix; for example, ctp_connected becomes
     * com.jieli.dv.running2_ctp_connected.
     */
    private static final String ACTION_PREFIX = "com.jieli.dv.running2_";
    /**
     * Values of the service_command extra. Any other value, 0 when the extra is missing, only
     * re-registers the listeners.
     */
    private static final int COMMAND_CONNECT = 1;
    private static final int COMMAND_DISCONNECT = 2;

    /**
     * Moves task callbacks onto the main thread; its pending posts are cleared in onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The client the listeners are registered on. */
    private DeviceClient listenedClient;

    @Override
    public void onCreate() {
        super.onCreate();
        registerListeners();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start as well as in onCreate, in case ClientManager now returns a
        // different client object from the one being listened to.
        registerListeners();
        if (intent != null) {
            int command = intent.getIntExtra("service_command", 0);
            if (command == COMMAND_CONNECT) {
                connect(intent.getStringExtra("device_ip"));
            } else if (command == COMMAND_DISCONNECT) {
                LogUtil.e("CommunicationService: disconnect");
                ClientManager.getClient().close();
            }
        }
        // The system does not recreate a killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listenedClient != null) {
            listenedClient.unregisterNotifyListener(notifyListener);
            listenedClient.unregisterConnectStateListener(connectStateListener);
            listenedClient = null;
        }
        // Drops posted task results so that none land after the service is gone.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void registerListeners() {
        DeviceClient client = ClientManager.getClient();
        // The same client needs nothing, so repeated calls never register twice.
        if (client == listenedClient) return;
        if (listenedClient != null) {
            listenedClient.unregisterNotifyListener(notifyListener);
            listenedClient.unregisterConnectStateListener(connectStateListener);
        }
        client.registerNotifyListener(notifyListener);
        client.registerConnectStateListener(connectStateListener);
        listenedClient = client;
    }

    /**
     * Every attempt ends in a broadcast: ctp_connected then dev_access, or connection_timeout.
     */
    private void connect(String ip) {
        LogUtil.e("CommunicationService: connect " + ip);
        DeviceClient client = ClientManager.getClient();
        // An empty address fails at once with connection_timeout.
        if (TextUtils.isEmpty(ip)) {
            sendAction("connection_timeout");
            return;
        }
        if (client.getState() != DeviceClient.STATE_DISCONNECTED) {
            // An attempt to the same address that is still under way reports by itself.
            if (client.getState() == 1 && ip.equals(client.getAddress())) return;
            // Any other live state, or an attempt to another address, is closed before the new
            // attempt.
            client.close();
        }
        // false means no attempt started, so the timeout is broadcast here; otherwise the state
        // listener reports the outcome.
        if (!client.create(ip, DeviceClient.CTP_PORT)) {
            sendAction("connection_timeout");
        }
    }

    private final OnConnectStateListener connectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            // Only connected, connection timeout and heartbeat timeout are broadcast; other states
            // are only logged.
            if (state == null) return;
            LogUtil.e("CommunicationService: state " + state);
            switch (state) {
                case DeviceClient.STATE_CONNECTED:
                    sendAction("ctp_connected");
                    break;
                case DeviceClient.STATE_CONNECTION_TIMEOUT:
                    sendAction("connection_timeout");
                    break;
                case DeviceClient.STATE_HEARTBEAT_TIMEOUT:
                    sendAction("heartbeat_timeout");
                    break;
                default:
                    break;
            }
        }
    };

    private final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(CmdInfo cmd) {
            // Commands without a topic are neither applied nor dispatched.
            if (cmd == null || cmd.getTopic() == null) return;
            // The state is updated first, so observers read the new values.
            handleCommand(cmd);
            CommandBus.getInstance().dispatch(cmd);
        }
    };

    private void handleCommand(CmdInfo cmd) {
        String topic = cmd.getTopic();
        // Access and media-list replies are handled even when they carry an error; every other
        // topic is ignored on error.
        if ("APP_ACCESS".equals(topic)) {
            onAccess(cmd.getErrorType() == 0);
            return;
        }
        if ("MEDIA_FILE_LIST".equals(topic)) {
            requestMediaList(cmd);
            return;
        }
        if (cmd.getErrorType() != 0) return;

        Map<String, String> params = cmd.getParams();
        DeviceSettingInfo info = BaseApplication.getInstance().getDeviceSettingInfo();
        switch (topic) {
            case "VIDEO_CTRL": {
                String status = params.get("status");
                if (status == null) break;
                // Any status other than 1 counts as not recording. The EventBus post fires only on
                // a real change and carries true while recording.
                int recordState = "1".equals(status) ? 1 : 0;
                if (recordState != info.getRecordState()) {
                    info.setRecordState(recordState);
                    EventBus.getDefault().post(recordState == 1, "RECORDING_STATE_CHANGE");
                }
                break;
            }
            case "RT_TALK_CTL":
                if (params.get("status") != null) {
                    info.setRTVoice("1".equals(params.get("status")));
                }
                break;
            case "PULL_VIDEO_STATUS":
                if (params.get("status") != null) {
                    info.setExistRearView("1".equals(params.get("status")));
                }
                break;
            case "VIDEO_LOOP": {
                Integer value = toInt(params.get("cyc"));
                if (value != null) info.setVideoLoop(value);
                break;
            }
            case "GRA_SEN": {
                Integer value = toInt(params.get("gra"));
                if (value != null) info.setGravitySensor(value);
                break;
            }
            case "PHOTO_QUALITY": {
                Integer value = toInt(params.get("qua"));
                if (value != null) info.setPhotoQualityIndex(value);
                break;
            }
            case "WIFI_MODE":
                // The mode is stored as the raw string, but only when it parses as an integer.
                if (toInt(params.get("mode")) != null) {
                    info.setWifiMode(params.get("mode"));
                }
                break;
            case "VIDEO_PAR": {
                Integer value = toInt(params.get("res"));
                if (value != null) info.setFrontRecordQuality(value);
                break;
            }
            case "VIDEO_PAR2": {
                Integer value = toInt(params.get("res"));
                if (value != null) info.setRearRecordQuality(value);
                break;
            }
            case "TF_CAP": {
                // Each value is stored on its own; a missing or non-numeric value leaves the old
                // one in place.
                Integer left = toInt(params.get("left"));
                Integer total = toInt(params.get("total"));
                if (left != null) info.setLeftStorage(left);
                if (total != null) info.setTotalStorage(total);
                break;
            }
            case "SD_STATUS": {
                // A missing online value counts as offline, and the tf_status broadcast carries
                // the same flag.
                boolean online = "1".equals(params.get("online"));
                BaseApplication.getInstance().setSdcardExist(online);
                Intent intent = newAction("tf_status");
                intent.putExtra("tf_status", online);
                sendBroadcast(intent);
                break;
            }
            case "FORMAT":
                sendAction("format_sdcard");
                break;
            default:
                break;
        }
    }

    /**
     * The camera's answer to APP_ACCESS: when allowed, the address and Wi-Fi are remembered for
     * reconnecting and the device description is loaded.
     */
    private void onAccess(boolean allowed) {
        LogUtil.e("CommunicationService: access " + allowed);
        if (allowed) {
            // The address is stored as current_ip only when it is non-empty; the Wi-Fi SSID is
            // stored either way.
            String ip = ClientManager.getClient().getAddress();
            if (!TextUtils.isEmpty(ip)) {
                SpUtil.putString("current_ip", ip);
            }
            SpUtil.putString("current_wifi_ssid", DeviceTools.getSSID(this));
            loadDeviceDescription();
        }
        // dev_access is broadcast in both cases, with allow_access set to match.
        Intent intent = newAction("dev_access");
        intent.putExtra("allow_access", allowed);
        sendBroadcast(intent);
    }

    /**
     * Downloads dev_desc.txt ({"net_type":"0"}) and keeps its net mode in BaseApplication.
     */
    private void loadDeviceDescription() {
        DeviceDescription task = new DeviceDescription();
        task.setOnResultCallback(new DeviceDescription.OnResultCallback() {
            @Override
            public void onResponse(String filePath) {
                final int netMode;
                try {
                    JSONObject json = new JSONObject(Constants.readTxtFile(filePath));
                    // A missing net_type reads as 0. Any read or parse failure is logged and
                    // leaves the previous DeviceDesc in place.
                    netMode = Integer.parseInt(json.optString("net_type", "0").trim());
                } catch (Exception e) {
                    LogUtil.e("dev_desc.txt unreadable: " + e.getMessage());
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceDesc desc = new DeviceDesc();
                        desc.setNetMode(netMode);
                        BaseApplication.getInstance().setDeviceDesc(desc);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                LogUtil.e("dev_desc.txt download failed: " + message);
            }
        });
        task.start();
    }

    /**
     * The MEDIA_FILE_LIST reply names the list file; it is downloaded, parsed into JSonManager and
     * announced with device_file_json_updated (false when it failed or holds no file).
     */
    private void requestMediaList(CmdInfo cmd) {
        String path = cmd.getParams() == null ? null : cmd.getParams().get("path");
        // An error reply or a missing path clears the previous list and reports false.
        if (cmd.getErrorType() != 0 || TextUtils.isEmpty(path)) {
            JSonManager.getInstance().clearData();
            sendFileListUpdated(false);
            return;
        }
        DeviceMediaListTask.getInstance().requestMediaFiles(path, new DeviceMediaListTask.OnResultCallback() {
            @Override
            public void onSuccess(final String json) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSonManager manager = JSonManager.getInstance();
                        boolean parsed = manager.parseMediaList(json);
                        // Reports true only when the JSON parsed and produced at least one file.
                        sendFileListUpdated(parsed && !manager.getInfoList().isEmpty());
                    }
                });
            }

            @Override
            public void onFailure(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("media list failed: " + message);
                        JSonManager.getInstance().clearData();
                        sendFileListUpdated(false);
                    }
                });
            }
        });
    }

    private void sendFileListUpdated(boolean updated) {
        Intent intent = newAction("device_file_json_updated");
        intent.putExtra("device_file_json_updated", updated);
        sendBroadcast(intent);
    }

    private Intent newAction(String name) {
        Intent intent = new Intent(ACTION_PREFIX + name);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        return intent;
    }

    private void sendAction(String name) {
        sendBroadcast(newAction(name));
    }

    private static Integer toInt(String value) {
        // Returns null for missing or non-numeric text, after trimming spaces, so callers keep
        // their old value.
        if (value == null) return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
