/*
 * Sends asynchronous OkHttp requests for files: downloadFile fetches a given URL, and uploadFile
 * posts a local file to the device the shared DeviceClient is connected to, on port 8080. Every
 * call builds its own OkHttpClient with a 20 second write timeout, connection retry and a
 * body-level logging interceptor. The interceptor writes through HttpLogger, whose static flag can
 * switch logging off for all requests. Bad input makes either method return early without ever
 * calling the callback.
 */
package com.dalrivo.smarthelmet.util.dvr;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalrivo.smarthelmet.util.LogUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpManager {

    public static void downloadFile(String url, Callback callback){
        // A null or empty URL returns silently, so the callback is never invoked and callers must
        // not wait on it.
        if (TextUtils.isEmpty(url))
            return;

        Request request = new Request.Builder().url(url).build();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLogger());
        // BODY level logs request and response lines, headers and bodies through HttpLogger.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Only the write timeout is set; connect and read timeouts keep the OkHttp defaults.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(interceptor)
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * 上传文件
     */
    public static void uploadFile(String url, String filePath, Callback callback){
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath))
            return;

        File file = new File(filePath);
        // Missing paths and directories are rejected here, before the device IP is looked up.
        if (!file.exists() || !file.isFile())
            return;

        String ip = ClientManager.getClient().getConnectedIP();
        // The target URL is built from the client's connected IP, port 8080 and the given path; if
        // that yields an empty string nothing is sent.
        String formatUrl = ApiUtil.formatUrl(ip, 8080, url);
        if (TextUtils.isEmpty(formatUrl))
            return;

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLogger());
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Unknown extensions yield no MIME type; send the body without a content type then
        String mimeType = getMimeType(formatUrl);
        MediaType mediaType = mimeType != null ? MediaType.parse(mimeType) : null;
        RequestBody body = RequestBody.create(mediaType, file);
        Request request = new Request.Builder().url(formatUrl).post(body).build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(interceptor)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public static class HttpLogger implements HttpLoggingInterceptor.Logger {
        /**
         * Static, so one setLog call silences or restores logging for every HttpLogger at once; it
         * starts enabled.
         */
        private static boolean isLog = true;

        public static void setLog(boolean isLog) {
            HttpLogger.isLog = isLog;
        }

        @Override
        public void log(String message) {
            if (isLog)
                LogUtil.w("okHttp", message);
        }
    }

    /**
     * The MIME type comes from the URL's extension, not the local file's, so a URL ending in
     * ".jpg" gives "image/jpeg" whatever the file holds.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
