// Stand-in for the helmet camera device (not rebuilt, a plain working stand-in): its data ports on
// 127.0.0.1 — HTTP 8080 (files, lists, dev_desc), live 2229, playback 2223, thumbnails 2226, intercom 2227.
package standin.camera;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** The camera's data ports. Packets are int32 BE type, int32 BE length, then the bytes. */
final class Ports {
    static final int HTTP = 8080, LIVE = 2229, PLAYBACK = 2223, THUMBS = 2226, TALK = 2227;
    static final int INFO = 0, JPEG = 2;

    private final Card card;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    /** Every data socket the camera accepted and has not finished with. */
    private final List<Socket> open = new CopyOnWriteArrayList<Socket>();
    private final List<Socket> live = new CopyOnWriteArrayList<Socket>();
    private final AtomicLong talkBytes = new AtomicLong();
    private HttpServer http;
    private ExecutorService httpThreads;
    /** What the next connection to 2226 / 2223 serves (the latest request wins). */
    private volatile List<Thumb> thumbJob;
    private volatile Playback playJob;
    private volatile Playback playing;

    Ports(Card card) {
        this.card = card;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), HTTP), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serveHttp(ex);
            }
        });
        httpThreads = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "camera-http");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(httpThreads);
        http.start();
        listen(LIVE, new Handler() {
            @Override
            public void handle(Socket s) {
                live.add(s); // frames are written by the camera's clock while the stream is open
            }
        });
        listen(PLAYBACK, new Handler() {
            @Override
            public void handle(Socket s) throws IOException {
                servePlayback(s);
            }
        });
        listen(THUMBS, new Handler() {
            @Override
            public void handle(Socket s) throws IOException {
                serveThumbs(s);
            }
        });
        listen(TALK, new Handler() {
            @Override
            public void handle(Socket s) throws IOException {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) talkBytes.addAndGet(n);
                CameraStandIn.log("intercom connection closed, " + talkBytes.get() + " PCM bytes so far");
            }
        });
    }

    void close() {
        if (http != null) http.stop(0);
        if (httpThreads != null) httpThreads.shutdownNow();
        for (ServerSocket s : servers) closeQuietly(s);
        for (Socket s : open) closeQuietly(s);
        live.clear();
    }

    long intercomBytes() {
        return talkBytes.get();
    }

    /** Writes one live frame to every connection on 2229; a failed connection is dropped. */
    void sendLive(byte[] jpeg) {
        for (Socket s : live) {
            try {
                writePacket(s.getOutputStream(), JPEG, jpeg);
            } catch (IOException e) {
                CameraStandIn.log("live connection lost: " + e.getMessage());
                live.remove(s);
                open.remove(s);
                closeQuietly(s);
            }
        }
    }

    void setThumbJob(List<Thumb> job) {
        thumbJob = job;
    }

    void setPlayback(File file, long offsetMs) {
        playJob = new Playback(file, offsetMs);
    }

    /** TIME_AXIS_PLAY_CTRL state 2: drops the pending playback and ends the running one. */
    void stopPlayback() {
        playJob = null;
        Playback p = playing;
        if (p != null) p.stopped = true;
    }

    private void servePlayback(Socket s) throws IOException {
        Playback job = playJob;
        playJob = null;
        if (job == null) {
            CameraStandIn.log("2223: no playback requested, closing");
            return;
        }
        playing = job;
        try {
            Avi avi = Avi.open(job.file);
            int first = avi.frameAt(job.offsetMs);
            int count = Math.max(0, avi.frameCount() - first);
            int fps = Math.max(1, avi.fps());
            int[] size = count > 0 ? Avi.jpegSize(avi.frame(first)) : new int[]{avi.width, avi.height};
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("fps", fps);
            info.put("width", size[0]);
            info.put("height", size[1]);
            info.put("frames", count);
            info.put("duration", avi.seconds(count));
            OutputStream out = s.getOutputStream();
            String json = gson.toJson(info);
            CameraStandIn.log("2223: playing " + job.file.getName() + " from frame " + first + " " + json);
            writePacket(out, INFO, json.getBytes("UTF-8"));
            int sent = 0;
            for (int i = first; i < avi.frameCount() && !job.stopped; i++, sent++) {
                writePacket(out, JPEG, avi.frame(i));
                sleep(1000 / fps);
            }
            CameraStandIn.log("2223: " + (job.stopped ? "stopped" : "finished") + " after " + sent + " frames");
        } finally {
            playing = null;
        }
    }

    private void serveThumbs(Socket s) throws IOException {
        List<Thumb> job = thumbJob;
        thumbJob = null;
        if (job == null) {
            CameraStandIn.log("2226: no thumbnails requested, closing");
            return;
        }
        OutputStream out = s.getOutputStream();
        for (Thumb t : job) {
            byte[] jpeg = picture(t);
            if (jpeg == null) {
                CameraStandIn.log("2226: no picture for " + t.path);
                continue;
            }
            int[] size = Avi.jpegSize(jpeg);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("path", t.path);
            info.put("width", size[0]);
            info.put("height", size[1]);
            String json = gson.toJson(info);
            CameraStandIn.log("2226: " + json + " + " + jpeg.length + " JPEG bytes");
            writePacket(out, INFO, json.getBytes("UTF-8"));
            writePacket(out, JPEG, jpeg);
        }
    }

    /** A video's frame nearest the offset, or a photo's own bytes; null when there is no such file. */
    private byte[] picture(Thumb t) {
        File f = card.file(t.path);
        if (f == null || !f.isFile()) return null;
        try {
            if (!f.getName().toUpperCase().endsWith(".AVI")) return Card.read(f);
            Avi avi = Avi.open(f);
            return avi.frameCount() > 0 ? avi.frame(avi.frameAt(t.offsetMs)) : null;
        } catch (IOException e) {
            CameraStandIn.log("2226: " + e.getMessage());
            return null;
        }
    }

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = devicePath(ex.getRequestURI().toString());
        CameraStandIn.log("HTTP " + ex.getRequestMethod() + " /" + path);
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
            } else if ("mnt/spiflash/res/dev_desc.txt".equals(path)) {
                sendBytes(ex, "text/plain", "{\"net_type\":\"0\"}".getBytes("UTF-8"));
            } else if (path.equals(Card.listPath(0)) || path.equals(Card.listPath(1))) {
                Map<String, Object> list = new LinkedHashMap<String, Object>();
                list.put("file_list", card.mediaList(path.equals(Card.listPath(1)) ? 1 : 0));
                sendBytes(ex, "application/json", gson.toJson(list).getBytes("UTF-8"));
            } else {
                File f = card.file(path);
                if (f == null || !f.isFile()) {
                    ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type",
                            f.getName().toUpperCase().endsWith(".AVI") ? "video/avi" : "image/jpeg");
                    ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, f.length());
                    InputStream in = new FileInputStream(f);
                    try {
                        byte[] buf = new byte[16384];
                        for (int n; (n = in.read(buf)) > 0; ) ex.getResponseBody().write(buf, 0, n);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The request target without query and leading slashes, decoded ("//mnt/..." is a path, not a host). */
    private static String devicePath(String target) {
        String raw = target.split("[?#]", 2)[0];
        while (raw.startsWith("/")) raw = raw.substring(1);
        try {
            return new java.net.URI("/" + raw).getPath().substring(1);
        } catch (java.net.URISyntaxException e) {
            return raw;
        }
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        ex.getResponseBody().write(body);
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    /** Accepts on 127.0.0.1:port; each connection runs {@code h} on its own thread. */
    private void listen(final int port, final Handler h) throws IOException {
        final ServerSocket server = CameraStandIn.bind(port);
        servers.add(server);
        daemon("camera-accept-" + port, new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    CameraStandIn.log(port + ": connection from " + s.getRemoteSocketAddress());
                    open.add(s);
                    daemon("camera-" + port, new Runnable() {
                        @Override
                        public void run() {
                            boolean keep = false;
                            try {
                                h.handle(s);
                                keep = live.contains(s);
                            } catch (IOException e) {
                                CameraStandIn.log(port + ": " + e.getMessage());
                            } finally {
                                if (!keep) {
                                    open.remove(s);
                                    closeQuietly(s);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void writePacket(OutputStream os, int type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    static void sleep(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** One thumbnail to serve: a device path and the offset (ms) of the wanted frame. */
    static final class Thumb {
        final String path;
        final long offsetMs;

        Thumb(String path, long offsetMs) {
            this.path = path;
            this.offsetMs = offsetMs;
        }
    }

    private static final class Playback {
        final File file;
        final long offsetMs;
        volatile boolean stopped;

        Playback(File file, long offsetMs) {
            this.file = file;
            this.offsetMs = offsetMs;
        }
    }
}
