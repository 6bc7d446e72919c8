package com.dalrivo.smarthelmet.util.dvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Helpers for device URLs, local file names and the live-stream parameters kept in the
 * "front_view_info" / "rear_view_info" preferences.
 */
public class ApiUtil {

    /** Local sub-folder of the front camera's files. */
    private static final String DIR_FRONT = "Media";
    /** Local sub-folder of the rear camera's files (Constants treats "RMedia" as rear). */
    private static final String DIR_REAR = "RMedia";

    /** Live-stream sizes by resolution level: {width, height}. */
    private static final int[][] RTS_RESOLUTIONS = {{640, 480}, {1280, 720}, {1920, 1080}};

    /**
     * Builds http://ip:port/path; the path may start with "/" or not. Returns "" without an ip.
     */
    public static String formatUrl(String ip, int port, String path) {
        if (TextUtils.isEmpty(ip)) return "";
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return "http://" + ip + ":" + port + "/" + p;
    }

    /**
     * Local name for a downloaded device file: its device name, or the last part of its path.
     */
    public static String getDownloadFilename(FileInfo fileInfo) {
        if (fileInfo == null) return "";
        if (!TextUtils.isEmpty(fileInfo.getName())) {
            return fileInfo.getName();
        }
        String path = fileInfo.getPath();
        if (TextUtils.isEmpty(path)) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Local camera folder of a file: "RMedia" for the rear camera ("1"), "Media" otherwise.
     */
    public static String checkCameraDir(FileInfo fileInfo) {
        if (fileInfo != null && "1".equals(fileInfo.getCameraType())) {
            return DIR_REAR;
        }
        return DIR_FRONT;
    }

    /**
     * Local camera folder of the camera currently chosen in DeviceSettingInfo.
     */
    public static String getCameraDir() {
        return BaseApplication.getInstance().getDeviceSettingInfo().getCameraType() == 1 ? DIR_REAR : DIR_FRONT;
    }

    /**
     * Camera of a device media-list path: 1 when it lies in the rear folder, else 0.
     */
    public static int getCameraType(String mediaListPath) {
        if (mediaListPath != null && mediaListPath.contains("/rear/")) {
            return 1;
        }
        return 0;
    }

    /**
     * Timestamped video name, e.g. VID_20240101120000.avi: the name the SDK's AviWrapper gives the
     * file it begins in loop mode, where AviOutputStream expects it. The type only picks the
     * folder (AviOutputStream), not the name.
     */
    public static String createFilenameWithTime(int type, String ext) {
        return "VID_" + Constants.formatYMD_HMS(new Date()) + (ext == null ? "" : ext);
    }

    /**
     * Timestamped photo name, e.g. IMG_20240101120000.jpg.
     */
    public static String getLocalPhotoName() {
        return "IMG_" + Constants.formatYMD_HMS(new Date()) + ".jpg";
    }

    /**
     * Writes the bytes to the path, creating missing parent folders.
     *
     * @return true when the file was written
     */
    public static boolean bytesToFile(byte[] data, String path) {
        if (data == null || TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(data);
            return true;
        } catch (IOException e) {
            LogUtil.e("bytesToFile failed: " + e.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * SpUtil key of the "rear camera was active" flag, one per device Wi-Fi.
     */
    public static String getRearCameraKey(Context context) {
        return "rear_camera_active_" + DeviceTools.getSSID(context);
    }

    /**
     * RTSP address of the current camera's live stream ("" when not connected).
     */
    public static String getRtspUrl() {
        String ip = ClientManager.getClient().getAddress();
        if (TextUtils.isEmpty(ip)) return "";
        int cameraType = BaseApplication.getInstance().getDeviceSettingInfo().getCameraType();
        return "rtsp://" + ip + "/" + (cameraType == 1 ? "rear" : "front");
    }

    /**
     * Live video format of the current camera: 1 = H.264, 0 = JPEG (default).
     */
    public static int getRtsFormat() {
        return getViewInfo(BaseApplication.getInstance().getDeviceSettingInfo().getCameraType())
                .getInt("live_v_format", 0);
    }

    /**
     * Resolution level of the current camera's live stream, from its stored height (default 480):
     * 0 = 640x480, 1 = 1280x720, 2 = 1920x1080.
     */
    public static int getStreamResolutionLevel() {
        int height = getViewInfo(BaseApplication.getInstance().getDeviceSettingInfo().getCameraType())
                .getInt("live_v_height", 480);
        if (height >= 1080) return 2;
        if (height >= 720) return 1;
        return 0;
    }

    /**
     * {width, height} of a resolution level; levels out of range are clamped.
     */
    public static int[] getRtsResolution(int level) {
        int index = Math.max(0, Math.min(level, RTS_RESOLUTIONS.length - 1));
        return new int[]{RTS_RESOLUTIONS[index][0], RTS_RESOLUTIONS[index][1]};
    }

    /**
     * Live frame rate of the given camera (default 30).
     */
    public static int getVideoRate(int cameraType) {
        return getViewInfo(cameraType).getInt("live_v_fps", 30);
    }

    private static SharedPreferences getViewInfo(int cameraType) {
        return SpUtil.getSP(BaseApplication.getInstance(), cameraType == 0 ? "front_view_info" : "rear_view_info");
    }
}
