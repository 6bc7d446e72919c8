/*
 * Downloads a device description text file from the connected device over HTTP on port 8080 and
 * saves it locally. run() reads the client's address, builds the URL and hands an OkHttp callback
 * to HttpManager. The result is reported through OnResultCallback, as the saved path or as an
 * error message. Only a 200 response with a non-null body is saved; every other outcome just
 * closes the response without calling back.
 */
package com.dalrivo.smarthelmet.util.dvr.task;

import android.text.TextUtils;

import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DeviceDescription extends Thread {

    /**
     * Device-side path of the description file, appended to the device address and port.
     */
    private final static String DEV_DESC_TXT_PATH = "mnt/spiflash/res/dev_desc.txt";
    private String tag = getClass().getSimpleName();

    /**
     * Read each time a result arrives, not when run() starts, so it may be set after start().
     */
    private OnResultCallback onResultCallback;

    @Override
    public void run() {
        super.run();
        String ip = ClientManager.getClient().getAddress();
        // With no address nothing is requested and no callback fires.
        if (TextUtils.isEmpty(ip)) return;
        String url = ApiUtil.formatUrl(ip, 8080, DEV_DESC_TXT_PATH);
        HttpManager.downloadFile(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isExecuted()) call.enqueue(this);
                if (onResultCallback != null) {
                    onResultCallback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any other status, or a null body, ends with only response.close() and no
                // callback.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        byte[] data = body.bytes();
                        if (data != null) {
                            String fileName = Constants.splicingFilePath("version", null, null) +
                                    File.separator + "dev_desc.txt";
                            // Each download overwrites the earlier copy. A write error goes to
                            // onFailure, and the path is not passed on.
                            OutputStream os = new FileOutputStream(new File(fileName));
                            try {
                                os.write(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (onResultCallback != null) {
                                    onResultCallback.onFailure(e.getMessage());
                                }
                                // Closed here because this return skips the close at the end of
                                // onResponse.
                                response.close();
                                return;
                            } finally {
                                // Runs on both the error and the success path; an IOException from
                                // close() leaves onResponse before the success callback is
                                // reached.
                                os.close();
                            }
                            if (onResultCallback != null) {
                                onResultCallback.onResponse(fileName);
                            }
                        }
                    }
                }
                response.close();
            }
        });
    }

    public void setOnResultCallback(OnResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }


    public interface OnResultCallback {
        void onResponse(String filePath);
        void onFailure(String message);
    }

}
