// Stand-in for the camera maker's SDK class DeviceClient (not served by any registry): the control
// channel to the camera, one JSON object per line over TCP, with its own reader and writer threads.
package com.jieli.lib.dv.control;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.listener.OnNotifyListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Every tryToXxx writes one command on the writer thread and answers its SendResponse on the main
 * thread (1 = written, 0 = not connected or write failed), before any reply to it. Every command
 * the camera sends goes to the notify listeners on the main thread. No call blocks the calling
 * thread on the network.
 */
public class DeviceClient {
    public static final int CTP_PORT = 3333;
    /** After close(). */
    public static final int STATE_DISCONNECTED = 0;
    /** Socket up; APP_ACCESS has been queued as the first command. */
    public static final int STATE_CONNECTED = 2;
    /** Connect refused or timed out. */
    public static final int STATE_CONNECTION_TIMEOUT = 3;
    /** Connection lost: end of stream, error, or no data for 10 s. */
    public static final int STATE_HEARTBEAT_TIMEOUT = 4;
    private static final int STATE_CONNECTING = 1;

    /** How long a connect may take, refused attempts included (a starting camera refuses). */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int CONNECT_RETRY_MS = 300;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final long KEEP_ALIVE_MS = 3000;

    private final Gson gson = new Gson();
    private final List<OnNotifyListener> notifyListeners = new CopyOnWriteArrayList<>();
    private final List<OnConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile String address;
    private volatile int state = STATE_DISCONNECTED;
    /** The current connection (guarded by this); null when disconnected. */
    private Connection connection;
    private boolean released;

    /**
     * The context and mode are not needed by this stand-in.
     */
    public DeviceClient(Context context, int mode) {
    }

    /**
     * Starts connecting to ip:port on a worker thread (dropping any current connection quietly).
     *
     * @return true when the attempt was started
     */
    public boolean create(String ip, int port) {
        if (ip == null || ip.isEmpty()) return false;
        Connection c;
        synchronized (this) {
            if (released) return false;
            if (connection != null) {
                connection.shut();
            }
            address = ip;
            c = new Connection(ip, port);
            connection = c;
            state = STATE_CONNECTING;
        }
        Thread t = new Thread(c, "ctp-reader");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected.
     */
    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public String getAddress() {
        return address;
    }

    public String getConnectedIP() {
        return address;
    }

    /**
     * Drops the connection; the client can connect again with create().
     */
    public void close() {
        Connection c;
        synchronized (this) {
            c = connection;
            connection = null;
            state = STATE_DISCONNECTED;
        }
        if (c != null) {
            c.shut();
            postState(STATE_DISCONNECTED);
        }
    }

    /**
     * Ends the client for good.
     */
    public void release() {
        close();
        synchronized (this) {
            released = true;
        }
        notifyListeners.clear();
        stateListeners.clear();
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (listener != null && !notifyListeners.contains(listener)) notifyListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        notifyListeners.remove(listener);
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        stateListeners.remove(listener);
    }

    // ---- commands ----

    /**
     * Sends the command with its own topic, operation ("PUT" when unset) and params.
     */
    public void tryToPut(SettingCmd cmd, SendResponse response) {
        String op = cmd.getOperation() != null ? cmd.getOperation() : "PUT";
        send(cmd.getTopic(), op, cmd.getParams(), response);
    }

    public void tryToRequestRecordState(SendResponse response) {
        send("VIDEO_CTRL", "GET", null, response);
    }

    /**
     * Camera type 1 opens the rear camera's stream, any other the front one.
     */
    public void tryToOpenRTStream(int cameraType, int format, int width, int height, int fps, SendResponse response) {
        send(cameraType == 1 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM", "PUT",
                params("format", format, "w", width, "h", height, "fps", fps), response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send(cameraType == 1 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM", "PUT", null, response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send("PHOTO_CTRL", "PUT", null, response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        send("VIDEO_CTRL", "PUT", params("status", start ? 1 : 0), response);
    }

    public void tryToRTIntercom(boolean open, SendResponse response) {
        send("RT_TALK_CTL", "PUT", params("status", open ? 1 : 0), response);
    }

    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        send("MEDIA_FILE_LIST", "GET", params("type", cameraType), response);
    }

    /**
     * The camera answers with one FILES_DELETE per deleted path.
     */
    public void tryToDeleteFile(List<String> paths, SendResponse response) {
        send("FILES_DELETE", "PUT", params("path", join(paths)), response);
    }

    public void tryToSetGravitySenor(int level, SendResponse response) {
        send("GRA_SEN", "PUT", params("gra", level), response);
    }

    public void tryToRequestApInfo(SendResponse response) {
        send("AP_SSID_INFO", "GET", null, response);
    }

    /**
     * A null ssid or pwd is left out of the command (the camera keeps its value).
     */
    public void tryToSetApAccount(String ssid, String pwd, boolean immediateEffect, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        if (ssid != null) params.put("ssid", ssid);
        if (pwd != null) params.put("pwd", pwd);
        params.put("status", immediateEffect ? "1" : "0");
        send("AP_SSID_INFO", "PUT", params, response);
    }

    public void tryToSetPhotoQuality(int index, SendResponse response) {
        send("PHOTO_QUALITY", "PUT", params("qua", index), response);
    }

    public void tryToFormatTFCard(SendResponse response) {
        send("FORMAT", "PUT", null, response);
    }

    public void tryToSetWiFiMode(String mode, SendResponse response) {
        send("WIFI_MODE", "PUT", params("mode", mode), response);
    }

    public void tryToRequestVideoContentThumbnail(String path, int offset, int interval, int count, SendResponse response) {
        send("THUMBNAILS", "GET", params("path", path, "offset", offset, "interval", interval, "num", count), response);
    }

    public void tryToRequestVideoCover(List<String> paths, SendResponse response) {
        send("MULTI_COVER_FIGURE", "GET", params("path", join(paths)), response);
    }

    public void tryToStartPlayback(String path, int offset, SendResponse response) {
        send("TIME_AXIS_PLAY", "PUT", params("path", path, "offset", offset), response);
    }

    /**
     * State 2 stops the playback.
     */
    public void tryToChangePlaybackState(int playbackState, SendResponse response) {
        send("TIME_AXIS_PLAY_CTRL", "PUT", params("state", playbackState), response);
    }

    // ---- internals ----

    private static Map<String, String> params(Object... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
            }
        }
        return map;
    }

    private static String join(List<String> paths) {
        StringBuilder sb = new StringBuilder();
        if (paths != null) {
            for (String p : paths) {
                if (sb.length() > 0) sb.append(';');
                sb.append(p);
            }
        }
        return sb.toString();
    }

    private String toLine(String topic, String op, Map<String, String> params) {
        JsonObject json = new JsonObject();
        json.addProperty("topic", topic);
        json.addProperty("op", op);
        JsonObject p = new JsonObject();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) p.addProperty(e.getKey(), e.getValue());
            }
        }
        json.add("params", p);
        return gson.toJson(json) + "\n";
    }

    private void send(String topic, String op, Map<String, String> params, SendResponse response) {
        String line = toLine(topic, op, params);
        synchronized (this) {
            if (connection != null && state == STATE_CONNECTED && connection.offer(line, response)) {
                return;
            }
        }
        respond(response, 0);
    }

    private static void respond(final SendResponse response, final int code) {
        if (response == null) return;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    private void postState(final int newState) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener l : stateListeners) {
                    l.onStateChanged(newState);
                }
            }
        });
    }

    private void dispatch(final CmdInfo cmd) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnNotifyListener l : notifyListeners) {
                    l.onNotify(cmd);
                }
            }
        });
    }

    /**
     * One received line as a command; null (skipped) when it is not a JSON object with a topic.
     */
    private static CmdInfo parse(String line) {
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            String topic = text(o.get("topic"));
            if (topic == null) return null;
            CmdInfo cmd = new CmdInfo();
            cmd.setTopic(topic);
            cmd.setOperation(text(o.get("op")));
            JsonElement err = o.get("errorType");
            cmd.setErrorType(err != null && err.isJsonPrimitive() ? err.getAsInt() : 0);
            Map<String, String> params = new HashMap<>();
            JsonElement p = o.get("params");
            if (p != null && p.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : p.getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), text(e.getValue()));
                }
            }
            cmd.setParams(params);
            return cmd;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Called by the reader once the socket is up; false when the connection was dropped meanwhile. */
    private synchronized boolean connected(Connection c) {
        if (connection != c) return false;
        state = STATE_CONNECTED;
        c.offer(toLine("APP_ACCESS", "PUT", params("type", "android")), null);
        c.startWriter();
        postState(STATE_CONNECTED);
        return true;
    }

    /** Called by the connection's threads when it failed or ended; ignored for a dropped one. */
    private void ended(Connection c, int newState) {
        synchronized (this) {
            if (connection != c) return;
            connection = null;
            state = STATE_DISCONNECTED;
        }
        c.shut();
        postState(newState);
    }

    private static final class Outgoing {
        final String line;
        final SendResponse response;

        Outgoing(String line, SendResponse response) {
            this.line = line;
            this.response = response;
        }
    }

    private final class Connection implements Runnable {
        private final String ip;
        private final int port;
        private volatile Socket socket = new Socket();
        private final LinkedBlockingQueue<Outgoing> queue = new LinkedBlockingQueue<>();
        /** Held by the writer from a write until its SendResponse is posted: a reply comes after it. */
        private final Object sending = new Object();
        private boolean shut;
        private Thread writer;

        Connection(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        synchronized boolean offer(String line, SendResponse response) {
            if (shut) return false;
            queue.add(new Outgoing(line, response));
            return true;
        }

        synchronized void startWriter() {
            if (shut) return;
            writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeLoop();
                }
            }, "ctp-writer");
            writer.setDaemon(true);
            writer.start();
        }

        /** Closes the socket and answers 0 to every command not written yet. */
        void shut() {
            synchronized (this) {
                if (shut) return;
                shut = true;
                if (writer != null) writer.interrupt();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            Outgoing o;
            while ((o = queue.poll()) != null) {
                respond(o.response, 0);
            }
        }

        private synchronized boolean isShut() {
            return shut;
        }

        /**
         * Reader thread: connects (trying again while refused, until CONNECT_TIMEOUT_MS), then
         * reads one command per line until the connection ends.
         */
        @Override
        public void run() {
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (true) {
                try {
                    socket.connect(new InetSocketAddress(ip, port),
                            (int) Math.max(1, deadline - System.currentTimeMillis()));
                    socket.setSoTimeout(READ_TIMEOUT_MS);
                    break;
                } catch (IOException e) {
                    if (isShut() || System.currentTimeMillis() + CONNECT_RETRY_MS >= deadline) {
                        ended(this, STATE_CONNECTION_TIMEOUT);
                        return;
                    }
                }
                try {
                    Thread.sleep(CONNECT_RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (shut) return;
                    socket = new Socket();
                }
            }
            if (!connected(this)) return;
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    CmdInfo cmd = parse(line);
                    synchronized (sending) {
                        if (cmd != null) dispatch(cmd);
                    }
                }
            } catch (IOException ignored) {
                // lost connection or no data for READ_TIMEOUT_MS
            }
            ended(this, STATE_HEARTBEAT_TIMEOUT);
        }

        /** Writer thread: writes queued commands, and a keep-alive every KEEP_ALIVE_MS. */
        private void writeLoop() {
            String keepAlive = toLine("CTP_KEEP_ALIVE", "PUT", null);
            long nextKeepAlive = System.currentTimeMillis() + KEEP_ALIVE_MS;
            try {
                OutputStream out = socket.getOutputStream();
                while (!isShut()) {
                    long wait = nextKeepAlive - System.currentTimeMillis();
                    Outgoing o = wait > 0 ? queue.poll(wait, TimeUnit.MILLISECONDS) : null;
                    if (o != null) {
                        synchronized (sending) {
                            try {
                                out.write(o.line.getBytes(StandardCharsets.UTF_8));
                                out.flush();
                            } catch (IOException e) {
                                respond(o.response, 0);
                                throw e;
                            }
                            respond(o.response, 1);
                        }
                    } else if (System.currentTimeMillis() >= nextKeepAlive) {
                        out.write(keepAlive.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        nextKeepAlive = System.currentTimeMillis() + KEEP_ALIVE_MS;
                    }
                }
            } catch (IOException e) {
                ended(this, STATE_HEARTBEAT_TIMEOUT);
            } catch (InterruptedException ignored) {
                // shut
            }
        }
    }
}
