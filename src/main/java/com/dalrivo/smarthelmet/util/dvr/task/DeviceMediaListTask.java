/*
 * Fetches a media list as text from the connected device, using a dedicated worker thread. One
 * process-wide instance owns a HandlerThread that starts in the constructor. requestMediaFiles()
 * posts each request to that thread as a message, and handleMessage() runs tryToDownload() there.
 * The download proceeds only when the camera type derived from the path matches the one stored in
 * the app's device settings, and the body is then passed as text to onSuccess. Results arrive on
 * the thread HttpManager uses for its callbacks, not on the worker.
 */
package com.dalrivo.smarthelmet.util.dvr.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.HttpManager;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DeviceMediaListTask extends HandlerThread implements Handler.Callback{
    private Handler mWorkerHandler;
    private static DeviceMediaListTask instance;

    /**
     * Bundle key carrying the requested device path.
     */
    private final static String FILE_PATH = "file_path";
    private String tag = getClass().getSimpleName();

    private static int MSG_REQUEST_DEVICE_MEDIA_LIST = 1;

    /**
     * start() must come before getLooper(), because the handler needs the running thread's looper.
     */
    private DeviceMediaListTask() {
        super("DeviceMediaListTask");
        start();
        mWorkerHandler = new Handler(getLooper(), this);
    }

    public static DeviceMediaListTask getInstance() {
        if (instance == null) {
            synchronized (DeviceMediaListTask.class) {
                if (instance == null) {
                    instance = new DeviceMediaListTask();
                }
            }
        }
        return instance;
    }

    /**
     * Drops pending requests and clears the singleton, so the next getInstance() builds a new
     * thread; later requestMediaFiles() calls on this instance do nothing.
     */
    @Override
    public boolean quit() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacksAndMessages(null);
        }
        mWorkerHandler = null;
        instance = null;
        return super.quit();
    }

    @Override
    public boolean handleMessage(Message message) {
        Bundle data = message.getData();
        if (message.what == MSG_REQUEST_DEVICE_MEDIA_LIST) {
            if (data == null) return false;
            // A missing path reads as "" and is then reported by tryToDownload() as "path is
            // empty".
            tryToDownload(data.getString(FILE_PATH, ""), (OnResultCallback) message.obj);
        }
        // Returning false lets the Handler's own handleMessage() run as well.
        return false;
    }

    private void tryToDownload(final String path, final OnResultCallback callback) {
        if (TextUtils.isEmpty(path)) {
            if (callback != null) {
                callback.onFailure("path is empty");
            }
            return;
        }
        // Both types must be equal; otherwise the failure message lists both values and the path.
        int cameraType = ApiUtil.getCameraType(path);
        int localCameraType = BaseApplication.getInstance().getDeviceSettingInfo().getCameraType();
        if (cameraType == localCameraType) {
            String ip = ClientManager.getClient().getAddress();
            String url = ApiUtil.formatUrl(ip, 8080, path);
            HttpManager.downloadFile(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A 200 with empty text reports "Fail to download:200", any other status
                    // reports "Media list is empty", and a 200 with a null body produces no
                    // callback.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            byte[] data = body.bytes();
                            String result = new String(data);
                            if (!TextUtils.isEmpty(result)) {
                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure("Fail to download:"+response.code());
                                }
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("Media list is empty");
                        }
                    }
                    response.close();
                }
            });
        } else {
            if (callback != null) {
                callback.onFailure("Camera type does not correspond: "+localCameraType+"!="+cameraType+", "+path);
            }
        }
    }

    public void requestMediaFiles(String path, OnResultCallback callback) {
        if (mWorkerHandler != null){
            Message message = Message.obtain();
            message.what = MSG_REQUEST_DEVICE_MEDIA_LIST;
            message.obj = callback;
            Bundle bundle = new Bundle();
            bundle.putString(FILE_PATH,path);
            message.setData(bundle);
            // Delayed by 200 ms; each call queues its own message, so repeated calls each trigger
            // a separate download.
            mWorkerHandler.sendMessageDelayed(message,200);
        }
    }

    public interface OnResultCallback {
        void onSuccess(String json);
        void onFailure(String message);
    }
}
