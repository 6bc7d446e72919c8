package com.dalrivo.smarthelmet;

import android.app.Application;
import android.text.TextUtils;

import com.dalrivo.smarthelmet.bean.DeviceDesc;
import com.dalrivo.smarthelmet.bean.DeviceSettingInfo;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.util.UUID;

/**
 * The app's Application: reachable from anywhere through getInstance(), and holder of the
 * device state that CommunicationService keeps current (settings, card state, description).
 */
public class BaseApplication extends Application {

    private static final String KEY_APP_UUID = "app_uuid";

    private static BaseApplication instance;

    private final DeviceSettingInfo deviceSettingInfo = new DeviceSettingInfo();
    private DeviceDesc deviceDesc = new DeviceDesc();
    private boolean sdcardExist;
    private String uuid;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: SpUtil and the device client use the instance as their context.
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return deviceSettingInfo;
    }

    /**
     * Never null; net mode 0 (TCP) until the device's description has loaded.
     */
    public DeviceDesc getDeviceDesc() {
        return deviceDesc;
    }

    public void setDeviceDesc(DeviceDesc deviceDesc) {
        this.deviceDesc = deviceDesc != null ? deviceDesc : new DeviceDesc();
    }

    public boolean isSdcardExist() {
        return sdcardExist;
    }

    public void setSdcardExist(boolean sdcardExist) {
        this.sdcardExist = sdcardExist;
    }

    /**
     * An id made once per install and kept in the preferences. It names the app's image and
     * video folders, so it is a plain file name (hex digits and dashes).
     */
    public synchronized String getUUID() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = SpUtil.getString(KEY_APP_UUID);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                SpUtil.putString(KEY_APP_UUID, uuid);
            }
        }
        return uuid;
    }
}
