/*
 * Keeps one shared DeviceClient for the whole process and offers static helpers that send setting
 * commands to the connected device. getClient builds the client on first use with the application
 * context; release shuts it down and clears the field, so the next getClient call builds a fresh
 * one. Each helper fills a SettingCmd with a topic, an operation and optional string params, then
 * hands it to tryToPut with the caller's SendResponse. The device's reply comes back only through
 * that callback, as none of the helpers return anything.
 */
package com.dalrivo.smarthelmet.util.dvr;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.dalrivo.smarthelmet.BaseApplication;

public class ClientManager{
    private String tag;
    private static volatile DeviceClient instance;
    public ClientManager() {
        this.tag = getClass().getSimpleName();
    }

    /**
     * Gets dev client.
     *
     * @return the dev client
     */
    public static DeviceClient getClient() {
        // The client is built lazily once; the second null check inside the lock keeps two racing
        // threads from each creating one, and the volatile field hands over a fully built client.
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new DeviceClient(BaseApplication.getInstance(), 0);
                }
            }
        }
        return instance;
    }

    /**
     * Release.
     */
    public static void release() {
        // Clearing the field after release means later helper calls go through getClient and get a
        // new client rather than the released one.
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    /**
     * 尝试设置循环录像
     *
     * @param cyc      循环录像参数
     * @param callback the callback
     */
    public static void tryToSetVideoLoop(int cyc, SendResponse callback) {
        DeviceClient client = getClient();
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("VIDEO_LOOP");
        cmd.setOperation("PUT");
        // The loop value travels as text, so a cyc of 3 is sent as the param "cyc" = "3".
        cmd.setParams("cyc", String.valueOf(cyc));
        client.tryToPut(cmd, callback);
    }

    /**
     * Topic names for device commands; the G-sensor read and write share one topic and differ only
     * in operation.
     */
    public static class CustomTopic {
        public static final String CTP_CMD_VIDEO_PAR_CAR = "VIDEO_PAR_CAR";

        /**
         * 获取系统版本信息
         */
        public static final String CTP_CMD_GET_D_VER = "CTP_CMD_GETDVER";
    }
    /**
     * 设置Gsensor开关
     */
    public static void tryToSetGSensorPowerSwitchStatus(String par, SendResponse callback) {
        DeviceClient client = getClient();
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(CustomTopic.CTP_CMD_VIDEO_PAR_CAR);
        cmd.setOperation("PUT");
        // The switch value is passed through as given, with no check on its contents.
        cmd.setParams("par", par);
        client.tryToPut(cmd, callback);
    }
    /**
     * 获取系统版本信息
     */
    public static void tryToGetDeviceVersion(SendResponse callback) {
        DeviceClient client = getClient();
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(CustomTopic.CTP_CMD_GET_D_VER);
        cmd.setOperation("GET");
        // A GET still goes out through tryToPut; it carries no params, so only the topic tells the
        // device what to report.
        client.tryToPut(cmd, callback);
    }
    /**
     * 获取Gsensor开关状态
     */
    public static void tryToGetGSensorPowerSwitchStatus(SendResponse callback) {
        DeviceClient client = getClient();
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(CustomTopic.CTP_CMD_VIDEO_PAR_CAR);
        cmd.setOperation("GET");
        // Same topic as the G-sensor setter, but with GET and no "par" param, so the device
        // reports the current state instead of changing it.
        client.tryToPut(cmd, callback);
    }
}
