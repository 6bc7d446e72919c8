// Stand-in for the helmet camera device (not rebuilt, a plain working stand-in): its control port
// (CTP, JSON lines on 127.0.0.1:3333), its settings, recording and live picture, and its start options.
package standin.camera;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The helmet camera. Start it with {@link #start(File, boolean)} (or {@link #main(String[])}), stop it
 * with {@link #stop()}. Every message it sends is {"topic","op":"NOTIFY","errorType","params"}.
 */
public final class CameraStandIn {
    static final int CTP = 3333;
    private static final int DEFAULT_FPS = 10;
    /** Notifications sent to a client right after its APP_ACCESS is allowed. */
    private static final String[] AFTER_ACCESS = {"SD_STATUS", "TF_CAP", "PULL_VIDEO_STATUS", "VIDEO_CTRL",
            "VIDEO_LOOP", "GRA_SEN", "PHOTO_QUALITY", "WIFI_MODE", "VIDEO_PAR", "VIDEO_PAR2"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Card card;
    private final Ports ports;
    private final Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private ServerSocket server;
    private volatile boolean running = true;

    private boolean rear;
    private boolean refuse;
    private boolean cardFull;
    private boolean talking;
    /** Camera whose live picture is streamed on 2229, or -1; current camera for photos. */
    private int liveCamera = -1;
    private int currentCamera;
    private int liveFps = DEFAULT_FPS;
    private final int[] pictureIndex = new int[2];
    private final byte[][] lastPicture = new byte[2][];
    /** Frames of the recording in progress, or null. */
    private List<byte[]> recording;
    private int recordCamera;
    private int recordFps;

    private CameraStandIn(File cardDir, boolean rear) {
        this.card = new Card(cardDir);
        this.ports = new Ports(card);
        this.rear = rear;
        setting("VIDEO_LOOP", "cyc", "1");
        setting("GRA_SEN", "gra", "1");
        setting("PHOTO_QUALITY", "qua", "2");
        setting("WIFI_MODE", "mode", "0");
        setting("VIDEO_PAR", "res", "0");
        setting("VIDEO_PAR2", "res", "0");
        setting("VIDEO_PAR_CAR", "par", "0");
        setting("AP_SSID_INFO", "ssid", "WiFi_ZNTK_Helmet01");
        setting("AP_SSID_INFO", "pwd", "12345678");
    }

    private void setting(String topic, String key, String value) {
        if (!settings.containsKey(topic)) settings.put(topic, new LinkedHashMap<String, String>());
        settings.get(topic).put(key, value);
    }

    /** Starts the camera on 127.0.0.1 with {@code card} as its SD card. */
    public static CameraStandIn start(File card, boolean rear) throws IOException {
        final CameraStandIn camera = new CameraStandIn(card, rear);
        camera.server = bind(CTP);
        try {
            camera.ports.start();
        } catch (IOException e) {
            camera.stop();
            throw e;
        }
        Ports.daemon("camera-ctp-accept", new Runnable() {
            @Override
            public void run() {
                camera.acceptLoop();
            }
        });
        Ports.daemon("camera-clock", new Runnable() {
            @Override
            public void run() {
                camera.clock();
            }
        });
        log("listening on 127.0.0.1: CTP " + CTP + ", HTTP " + Ports.HTTP + ", live " + Ports.LIVE
                + ", playback " + Ports.PLAYBACK + ", thumbnails " + Ports.THUMBS + ", intercom " + Ports.TALK
                + "; card " + card.getAbsolutePath() + ", rear camera " + (rear ? "present" : "absent"));
        return camera;
    }

    /** Closes every port and connection, so the app sees the camera go away. */
    public void stop() {
        running = false;
        if (server != null) Ports.closeQuietly(server);
        for (Client c : clients) Ports.closeQuietly(c.socket);
        ports.close();
        log("stopped");
    }

    /** Plugs or unplugs the rear camera; notifies PULL_VIDEO_STATUS. */
    public synchronized void setRearCamera(boolean present) {
        rear = present;
        if (!present && liveCamera == 1) liveCamera = -1;
        if (!present) currentCamera = 0;
        broadcast("PULL_VIDEO_STATUS");
    }

    /** Inserts or removes the card; notifies SD_STATUS. A removed card ends a recording unsaved. */
    public synchronized void setCardPresent(boolean present) {
        card.setPresent(present);
        if (!present && recording != null) {
            recording = null;
            broadcast("VIDEO_CTRL");
        }
        broadcast("SD_STATUS");
    }

    /** Makes later APP_ACCESS requests refused (errorType 1) or allowed. */
    public synchronized void setRefuseAccess(boolean refuse) {
        this.refuse = refuse;
    }

    /** Makes the card full (no recording: errorType 18; TF_CAP left 0); notifies TF_CAP. */
    public synchronized void setCardFull(boolean full) {
        cardFull = full;
        broadcast("TF_CAP");
    }

    /** The value the camera would report for {@code key} of {@code topic}, or null. */
    public synchronized String getSetting(String topic, String key) {
        Map<String, String> p = state(topic);
        return p == null ? null : p.get(key);
    }

    /** PCM bytes received on the intercom port since start. */
    public long getIntercomBytes() {
        return ports.intercomBytes();
    }

    /** The params the camera reports for a state topic, or null for other topics. */
    private Map<String, String> state(String topic) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if ("SD_STATUS".equals(topic)) {
            p.put("online", card.isPresent() ? "1" : "0");
        } else if ("TF_CAP".equals(topic)) {
            long total = card.isPresent() ? Card.TOTAL_MB : 0;
            long used = (card.usedBytes() + (1 << 20) - 1) >> 20;
            p.put("left", String.valueOf(cardFull ? 0 : Math.max(0, total - used)));
            p.put("total", String.valueOf(total));
        } else if ("PULL_VIDEO_STATUS".equals(topic)) {
            p.put("status", rear ? "1" : "0");
        } else if ("VIDEO_CTRL".equals(topic)) {
            p.put("status", recording != null ? "1" : "0");
        } else if ("RT_TALK_CTL".equals(topic)) {
            p.put("status", talking ? "1" : "0");
        } else if (settings.containsKey(topic)) {
            p.putAll(settings.get(topic));
        } else {
            return null;
        }
        return p;
    }

    // ---- CTP ----

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                final Client c = new Client(s);
                clients.add(c);
                log("CTP connection from " + s.getRemoteSocketAddress());
                Ports.daemon("camera-ctp", new Runnable() {
                    @Override
                    public void run() {
                        c.read();
                    }
                });
            } catch (IOException e) {
                Ports.closeQuietly(s);
            }
        }
    }

    private synchronized void dropped(Client c) {
        clients.remove(c);
        Ports.closeQuietly(c.socket);
        log("CTP connection closed");
        if (clients.isEmpty()) liveCamera = -1; // nobody left to watch
    }

    private synchronized void handle(Client c, Request r) {
        String topic = r.topic == null ? "" : r.topic;
        Map<String, String> in = r.params == null ? new HashMap<String, String>() : r.params;
        boolean put = "PUT".equals(r.op);
        if ("APP_ACCESS".equals(topic)) {
            c.allowed = !refuse;
            c.send(topic, refuse ? 1 : 0, null);
            if (c.allowed) for (String t : AFTER_ACCESS) c.send(t, 0, state(t));
            return;
        }
        if ("CTP_KEEP_ALIVE".equals(topic)) {
            c.send(topic, 0, null);
            return;
        }
        if (!c.allowed) {
            c.send(topic, 1, null);
            return;
        }
        if (Arrays.asList("VIDEO_LOOP", "GRA_SEN", "PHOTO_QUALITY", "WIFI_MODE", "VIDEO_PAR", "VIDEO_PAR2",
                "VIDEO_PAR_CAR", "AP_SSID_INFO").contains(topic)) {
            if (put) {
                Map<String, String> held = settings.get(topic);
                for (String key : held.keySet().toArray(new String[0])) {
                    if (in.get(key) != null) held.put(key, in.get(key));
                }
            }
            c.send(topic, 0, state(topic));
        } else if (Arrays.asList("SD_STATUS", "TF_CAP", "PULL_VIDEO_STATUS").contains(topic)) {
            c.send(topic, 0, state(topic));
        } else if ("VIDEO_CTRL".equals(topic)) {
            if (!put) {
                c.send(topic, 0, state(topic));
            } else if ("1".equals(in.get("status"))) {
                startRecording(c);
            } else {
                stopRecording(c);
            }
        } else if ("RT_TALK_CTL".equals(topic)) {
            if (put) talking = "1".equals(in.get("status"));
            c.send(topic, 0, state(topic));
        } else if ("OPEN_RT_STREAM".equals(topic) || "OPEN_PULL_RT_STREAM".equals(topic)) {
            int cam = "OPEN_PULL_RT_STREAM".equals(topic) ? 1 : 0;
            if (cam == 1 && !rear) {
                c.send(topic, 16, null);
                return;
            }
            liveCamera = cam;
            currentCamera = cam;
            liveFps = number(in.get("fps"), DEFAULT_FPS);
            if (liveFps <= 0) liveFps = DEFAULT_FPS;
            Map<String, String> out = new LinkedHashMap<String, String>(in);
            out.put("fps", String.valueOf(liveFps));
            c.send(topic, 0, out);
        } else if ("CLOSE_RT_STREAM".equals(topic) || "CLOSE_PULL_RT_STREAM".equals(topic)) {
            liveCamera = -1;
            c.send(topic, 0, one("status", "1"));
        } else if ("PHOTO_CTRL".equals(topic)) {
            takePhoto(c);
        } else if ("MEDIA_FILE_LIST".equals(topic)) {
            c.send(topic, 0, one("path", Card.listPath("1".equals(in.get("type")) ? 1 : 0)));
        } else if ("FILES_DELETE".equals(topic)) {
            boolean any = false;
            for (String path : String.valueOf(in.get("path")).split(";")) {
                if (path.isEmpty() || "null".equals(path)) continue;
                boolean ok = card.delete(path);
                any |= ok;
                c.send(topic, ok ? 0 : 1, one("path", path));
            }
            if (any) broadcast("TF_CAP");
        } else if ("FORMAT".equals(topic)) {
            if (!card.isPresent()) {
                c.send(topic, 1, null);
                return;
            }
            card.format();
            c.send(topic, 0, null);
            broadcast("SD_STATUS");
            broadcast("TF_CAP");
        } else if ("MULTI_COVER_FIGURE".equals(topic) || "THUMBNAILS".equals(topic)) {
            List<Ports.Thumb> job = new ArrayList<Ports.Thumb>();
            if ("THUMBNAILS".equals(topic)) {
                long offset = number(in.get("offset"), 0), interval = number(in.get("interval"), 1000);
                for (int i = 0; i < Math.max(1, number(in.get("num"), 1)); i++) {
                    job.add(new Ports.Thumb(in.get("path"), offset + i * interval));
                }
            } else {
                for (String path : String.valueOf(in.get("path")).split(";")) {
                    if (!path.isEmpty()) job.add(new Ports.Thumb(path, 0));
                }
            }
            if (!card.isPresent()) {
                c.send(topic, 1, null);
                return;
            }
            ports.setThumbJob(job);
            c.send(topic, 0, one("status", "0"));
        } else if ("TIME_AXIS_PLAY".equals(topic)) {
            File f = card.file(in.get("path"));
            if (f == null || !f.isFile()) {
                c.send(topic, 1, one("path", in.get("path")));
                return;
            }
            ports.setPlayback(f, number(in.get("offset"), 0));
            Map<String, String> out = one("path", in.get("path"));
            out.put("offset", String.valueOf(number(in.get("offset"), 0)));
            c.send(topic, 0, out);
        } else if ("TIME_AXIS_PLAY_CTRL".equals(topic)) {
            if ("2".equals(in.get("state"))) ports.stopPlayback();
            c.send(topic, 0, one("state", in.get("state")));
        } else {
            c.send(topic, 1, null);
        }
    }

    private void takePhoto(Client c) {
        if (!card.isPresent() || cardFull) {
            c.send("PHOTO_CTRL", 1, null);
            return;
        }
        int cam = currentCamera;
        byte[] jpeg = lastPicture[cam] != null ? lastPicture[cam] : nextPicture(cam);
        File f = card.newFile(cam, "IMG", ".JPG");
        try {
            Card.write(f, jpeg);
            log("photo saved: " + f);
            c.send("PHOTO_CTRL", 0, null);
            broadcast("TF_CAP");
        } catch (IOException e) {
            log("photo failed: " + e.getMessage());
            c.send("PHOTO_CTRL", 1, null);
        }
    }

    private void startRecording(Client c) {
        if (!card.isPresent()) {
            c.send("VIDEO_CTRL", 1, one("status", "0"));
        } else if (cardFull) {
            c.send("VIDEO_CTRL", 18, one("status", "0"));
        } else {
            if (recording == null) {
                recording = new ArrayList<byte[]>();
                recordCamera = currentCamera;
                recordFps = liveCamera >= 0 ? liveFps : DEFAULT_FPS;
                log("recording camera " + recordCamera + " at " + recordFps + " fps");
            }
            broadcast("VIDEO_CTRL");
        }
    }

    /** Ends the recording: its frames (at least 5 and 30 KiB) become a new AVI on the card. */
    private void stopRecording(Client c) {
        if (recording == null) {
            c.send("VIDEO_CTRL", 0, state("VIDEO_CTRL"));
            return;
        }
        List<byte[]> frames = recording;
        recording = null;
        long bytes = 0;
        for (byte[] f : frames) bytes += f.length;
        while ((frames.size() < 5 || bytes < 30 * 1024) && frames.size() < 10000) {
            byte[] f = nextPicture(recordCamera);
            frames.add(f);
            bytes += f.length;
        }
        File f = card.newFile(recordCamera, "VID", ".AVI");
        try {
            Avi.write(f, frames, recordFps);
            log("video saved: " + f + " (" + frames.size() + " frames)");
        } catch (IOException e) {
            log("video failed: " + e.getMessage());
        }
        broadcast("VIDEO_CTRL");
        broadcast("TF_CAP");
    }

    private byte[] nextPicture(int cam) {
        byte[] p = card.picture(cam, pictureIndex[cam]++);
        lastPicture[cam] = p;
        return p;
    }

    /** The camera's clock: a picture per tick for the live stream and the recording. */
    private void clock() {
        long next = System.currentTimeMillis();
        while (running) {
            int fps;
            synchronized (this) {
                fps = liveCamera >= 0 ? liveFps : (recording != null ? recordFps : DEFAULT_FPS);
            }
            next = Math.max(next + 1000 / fps, System.currentTimeMillis() - 1000);
            Ports.sleep(next - System.currentTimeMillis());
            byte[] live = null;
            synchronized (this) {
                if (liveCamera >= 0) live = nextPicture(liveCamera);
                if (recording != null) {
                    recording.add(live != null && recordCamera == liveCamera ? live : nextPicture(recordCamera));
                }
            }
            if (live != null) ports.sendLive(live);
        }
    }

    private synchronized void broadcast(String topic) {
        for (Client c : clients) if (c.allowed) c.send(topic, 0, state(topic));
    }

    // ---- helpers ----

    static ServerSocket bind(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return s;
    }

    static void log(String s) {
        System.out.println("[camera] " + s);
    }

    private static Map<String, String> one(String key, String value) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put(key, value);
        return m;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One JSON line from the app. */
    private static final class Request {
        String topic;
        String op;
        Map<String, String> params;
    }

    /** One control connection. */
    private final class Client {
        final Socket socket;
        final Writer out;
        boolean allowed;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().isEmpty()) continue;
                    log("<- " + line);
                    Request r;
                    try {
                        r = gson.fromJson(line, Request.class);
                    } catch (RuntimeException e) {
                        log("bad line ignored: " + e.getMessage());
                        continue;
                    }
                    if (r != null) handle(this, r);
                }
            } catch (IOException e) {
                log("CTP read: " + e.getMessage());
            } finally {
                dropped(this);
            }
        }

        synchronized void send(String topic, int errorType, Map<String, String> params) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("topic", topic);
            m.put("op", "NOTIFY");
            m.put("errorType", errorType);
            m.put("params", params == null ? new LinkedHashMap<String, String>() : params);
            String line = gson.toJson(m);
            log("-> " + line);
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                log("CTP write: " + e.getMessage());
                Ports.closeQuietly(socket);
            }
        }
    }

    /** Flags: --card DIR (default ./card), --no-rear, --refuse, --card-full, --no-card. */
    public static void main(String[] args) throws Exception {
        File cardDir = new File("card");
        boolean rear = true, refuse = false, full = false, absent = false;
        for (int i = 0; i < args.length; i++) {
            if ("--card".equals(args[i]) && i + 1 < args.length) cardDir = new File(args[++i]);
            else if ("--no-rear".equals(args[i])) rear = false;
            else if ("--refuse".equals(args[i])) refuse = true;
            else if ("--card-full".equals(args[i])) full = true;
            else if ("--no-card".equals(args[i])) absent = true;
            else {
                System.err.println("usage: CameraStandIn [--card DIR] [--no-rear] [--refuse] [--card-full] [--no-card]");
                System.exit(2);
            }
        }
        CameraStandIn camera = start(cardDir, rear);
        camera.setRefuseAccess(refuse);
        camera.setCardFull(full);
        if (absent) camera.setCardPresent(false);
        while (true) Thread.sleep(Long.MAX_VALUE);
    }
}
