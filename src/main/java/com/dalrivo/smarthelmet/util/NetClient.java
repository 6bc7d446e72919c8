package com.dalrivo.smarthelmet.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the app (OkHttp). MyCallBack answers on the main thread with the body as text;
 * CallBack answers on OkHttp's thread with the body still unread. onFailure gets the HTTP status
 * code, or -1 when the request could not be made or the connection failed.
 */
public class NetClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final int IO_FAILURE = -1;

    private static NetClient netClient;

    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A result turned into an entity, e.g. by ApiController. */
    public interface EntityCallBack<T> {
        void onFailure(int code);

        void onResponse(T data);
    }

    /** The body as text, on the main thread. */
    public interface MyCallBack {
        void onFailure(int errorCode);

        void onResponse(String json);
    }

    /** The raw response, on OkHttp's thread, body unread; it is closed once onResponse returns. */
    public interface CallBack {
        void onFailure(int code);

        void onResponse(Response response);
    }

    private NetClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized NetClient getNetClient() {
        if (netClient == null) {
            netClient = new NetClient();
        }
        return netClient;
    }

    /**
     * GET with the map as query parameters.
     */
    public void asyncGet(String url, Map<String, String> kv, MyCallBack callBack) {
        HttpUrl httpUrl = buildUrl(url, kv);
        if (httpUrl == null) {
            postFailure(callBack, IO_FAILURE);
            return;
        }
        enqueue(new Request.Builder().url(httpUrl).get().build(), callBack);
    }

    /**
     * POST with the given JSON as the body.
     */
    public void asyncPostBody(String url, String json, MyCallBack callBack) {
        HttpUrl httpUrl = buildUrl(url, null);
        if (httpUrl == null) {
            postFailure(callBack, IO_FAILURE);
            return;
        }
        RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
        enqueue(new Request.Builder().url(httpUrl).post(body).build(), callBack);
    }

    /**
     * POST multipart/form-data with the file in the part "file".
     */
    public void uploadFile(String url, File file, MyCallBack callBack) {
        HttpUrl httpUrl = buildUrl(url, null);
        if (httpUrl == null || file == null || !file.isFile()) {
            postFailure(callBack, IO_FAILURE);
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(OCTET_STREAM, file))
                .build();
        enqueue(new Request.Builder().url(httpUrl).post(body).build(), callBack);
    }

    /**
     * GET with the map as query parameters; the response comes on OkHttp's thread so that the
     * caller can read the body stream there.
     */
    public void downloadFile(String url, Map<String, String> map, final CallBack callBack) {
        HttpUrl httpUrl = buildUrl(url, map);
        if (httpUrl == null) {
            // Answered on OkHttp's threads like every other result of this call.
            client.dispatcher().executorService().execute(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(IO_FAILURE);
                }
            });
            return;
        }
        client.newCall(new Request.Builder().url(httpUrl).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("download failed: " + e.getMessage());
                callBack.onFailure(IO_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        callBack.onResponse(response);
                    } else {
                        callBack.onFailure(response.code());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private HttpUrl buildUrl(String url, Map<String, String> params) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            LogUtil.e("bad url: " + url);
            return null;
        }
        if (params == null || params.isEmpty()) return httpUrl;
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    private void enqueue(Request request, final MyCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("request failed: " + e.getMessage());
                postFailure(callBack, IO_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postFailure(callBack, response.code());
                        return;
                    }
                    ResponseBody body = response.body();
                    final String text = body == null ? "" : body.string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(text);
                        }
                    });
                } catch (IOException e) {
                    LogUtil.e("reading response failed: " + e.getMessage());
                    postFailure(callBack, IO_FAILURE);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void postFailure(final MyCallBack callBack, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(code);
            }
        });
    }
}
