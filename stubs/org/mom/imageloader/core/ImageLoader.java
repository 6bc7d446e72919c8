// Stand-in for the image loader library's ImageLoader (not served by any registry): an in-memory
// bitmap cache by key, filled from given JPEG bytes or from an HTTP download (optionally saved to
// a file). Work runs on background threads; callbacks and views are touched on the main thread.
package org.mom.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import org.mom.imageloader.core.listener.OnLoadingListener;
import org.mom.imageloader.core.model.UriInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    private static ImageLoader instance;

    private final LruCache<String, Bitmap> cache;

    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Key last asked for per view (main thread only), so a late result cannot replace a newer one. */
    private final Map<ImageView, String> viewKeys = new WeakHashMap<>();

    private ImageLoader() {
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public boolean isCached(String key) {
        return key != null && cache.get(key) != null;
    }

    public void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    /**
     * Shows the bitmap cached under the key at once; otherwise fetches the URL, caches the result
     * and shows it, unless the view has been given another image meanwhile. Call on the main thread.
     */
    public void displayImage(final ImageView view, final UriInfo info) {
        viewKeys.put(view, info.getKey());
        Bitmap cached = info.getKey() == null ? null : cache.get(info.getKey());
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (info.getUrl() == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(info, null);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        String wanted = viewKeys.get(view);
                        if (bitmap != null && (wanted == null ? info.getKey() == null : wanted.equals(info.getKey()))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Decodes the JPEG bytes of the info and caches the bitmap under its key. */
    public void loadImage(final UriInfo info, final OnLoadingListener listener) {
        start(info, listener, new Runnable() {
            @Override
            public void run() {
                byte[] jpeg = info.getJpeg();
                Bitmap bitmap = jpeg == null ? null : decode(jpeg, null);
                if (bitmap == null) {
                    fail(info, listener, jpeg == null ? "no image data" : "decode failed");
                } else {
                    if (info.getKey() != null) cache.put(info.getKey(), bitmap);
                    complete(info, listener, bitmap);
                }
            }
        });
    }

    /**
     * Downloads the URL to the info's save path (parent folders made), then decodes and caches the
     * image. On complete the file exists; a failed download leaves no file behind.
     */
    public void downloadImage(final UriInfo info, final OnLoadingListener listener) {
        start(info, listener, new Runnable() {
            @Override
            public void run() {
                String[] reason = new String[1];
                Bitmap bitmap = fetch(info, reason);
                if (bitmap == null) {
                    fail(info, listener, reason[0]);
                } else {
                    complete(info, listener, bitmap);
                }
            }
        });
    }

    private void start(final UriInfo info, final OnLoadingListener listener, Runnable work) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLoadingStarted(info, null);
            }
        });
        executor.execute(work);
    }

    /**
     * Worker thread: GETs the URL into the save path (or memory when there is none), decodes and
     * caches it. Returns null on failure, with the reason in reason[0] when given.
     */
    private Bitmap fetch(UriInfo info, String[] reason) {
        String failure;
        File target = info.getSavePath() == null ? null : new File(info.getSavePath());
        File part = target == null ? null : new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            if (info.getUrl() == null) throw new IOException("no url");
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);

            Bitmap bitmap;
            InputStream in = connection.getInputStream();
            try {
                if (target == null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out);
                    bitmap = decode(out.toByteArray(), null);
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("cannot create " + parent);
                    }
                    OutputStream out = new FileOutputStream(part);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                    bitmap = decode(null, part.getPath());
                    // Only a complete, decodable image takes the final name.
                    if (bitmap != null && !part.renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                }
            } finally {
                in.close();
            }
            if (bitmap == null) throw new IOException("decode failed");
            if (info.getKey() != null) cache.put(info.getKey(), bitmap);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
            if (part != null && part.exists()) part.delete();
        }
        if (reason != null) reason[0] = failure;
        return null;
    }

    private void complete(final UriInfo info, final OnLoadingListener listener, final Bitmap bitmap) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLoadingComplete(info, null, bitmap);
            }
        });
    }

    private void fail(final UriInfo info, final OnLoadingListener listener, final String reason) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLoadingFailed(info, null, reason);
            }
        });
    }

    /** Decodes bytes, or the file when bytes is null. */
    private static Bitmap decode(byte[] bytes, String path) {
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : BitmapFactory.decodeFile(path);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
