package com.dalrivo.smarthelmet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalrivo.smarthelmet.page.activity.LoadingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.jieli.lib.dv.control.player.AviWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.camera.CameraStandIn;

/**
 * The host's side of a run under Robolectric: the phone's Wi-Fi, the main looper while real threads
 * (sockets, timers) go on, and the files a camera card or a phone folder holds.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                step();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 15000);
    }

    /** Runs the main looper (and its clock) for ms of real time. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        step();
    }

    private static long lastStep;

    /**
     * Runs the main looper with its clock moved on by the real time since the last step (at most
     * 100 ms), so delayed posts run as on a phone; then hosts the services started meanwhile.
     */
    private static void step() {
        long now = System.currentTimeMillis();
        long passed = Math.min(Math.max(now - lastStep, 0), 100);
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(passed, TimeUnit.MILLISECONDS);
        runStartedServices();
    }

    /** The phone is on the Wi-Fi named ssid, whose gateway (the camera) is this machine. */
    public static void joinWifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 127 | (1 << 24);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    /** The camera stand-in runs with the card (rear: its rear camera plugged in); the phone is on its Wi-Fi. */
    public static CameraStandIn startCamera(File card, boolean rear) throws IOException {
        CameraStandIn camera = CameraStandIn.start(card, rear);
        joinWifi("WiFi_ZNTK_Helmet01");
        return camera;
    }

    /** The user has let the app use the phone's storage and location. */
    public static void allowStorageAndLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Stops the services, the app's camera client and the camera stand-in (if any), for @After. */
    public static void stopCamera(CameraStandIn camera) {
        stopServices();
        ClientManager.release();
        if (camera != null) camera.stop();
    }

    /** Pauses, stops and destroys the screens still up, the last opened first (for @After). */
    public static void close(List<ActivityController<? extends Activity>> opened) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
    }

    /** FileProvider keeps its roots per authority for the process; the next test's folders differ. */
    public static void clearFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the app's launcher icon. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalrivo.smarthelmet", LoadingActivity.class.getName());
    }

    /**
     * Creates, starts and resumes the screen the intent names; MainActivity is also given the
     * 300 ms after which it listens for the camera.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> setup(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            if (controller.get() instanceof MainActivity) runFor(400);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until from starts a screen; returns its intent. */
    public static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    public static void tap(View view) {
        view.performClick();
        runFor(50); // ButterKnife takes the next click once the looper ran
    }

    /** Taps the view under root whose text is text (dialog buttons have no ids). */
    public static void tapText(View root, String text) {
        tap(find(root, text));
    }

    /** Taps the button labelled text in the dialog on top and lets it act. */
    public static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        find(dialog.getWindow().getDecorView(), text).performClick();
        runFor(200);
    }

    private static View find(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        return view;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The dialog on top is showing the text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Waits until the dialog on top shows the text; returns that dialog. */
    public static Dialog waitForDialog(final String text) {
        waitFor("dialog " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShows(text);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    public static void waitForToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static void waitForText(final TextView view, final String text) {
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.contentEquals(view.getText());
            }
        });
    }

    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static Application servicesOf;

    /**
     * Runs the services the app started since the last call as the phone does (Robolectric only
     * records startService): one instance per class, created on its first start, each start
     * delivered to onStartCommand; a stopped one is destroyed. waitFor and runFor call it.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        if (servicesOf != application) {
            services.clear();
            servicesOf = application;
        }
        ShadowApplication shadow = shadowOf(application);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                            .create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    /** Destroys the services runStartedServices runs (for @After). */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /**
     * The phone's broadcast that its Wi-Fi (the one joinWifi set) is connected, then the network
     * the app requests becomes available. Activities listen 300 ms after they resume.
     */
    public static void announceWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        intent.putExtra(WifiManager.EXTRA_WIFI_INFO, wifiManager.getConnectionInfo());
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG of one colour with a bar whose place tells the picture apart. */
    public static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect((rgb & 0xff) % width, 0, width / 8, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static File writeJpeg(File file, int rgb) throws IOException {
        return write(file, jpeg(320, 240, rgb));
    }

    public static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** An MJPEG AVI of frames at fps, written by the camera SDK's muxer. */
    public static File writeAvi(File file, int frames, int fps) throws IOException {
        file.getParentFile().mkdirs();
        AviWrapper wrapper = new AviWrapper();
        wrapper.create();
        wrapper.setPath(file.getAbsolutePath());
        wrapper.configureVideo(fps, 320, 240);
        wrapper.startRecording();
        for (int i = 0; i < frames; i++) {
            wrapper.write(2, jpeg(320, 240, 0x204060 + i * 8));
        }
        wrapper.close();
        return file;
    }

    /**
     * A camera card: front photos, a normal and an emergency video; rear a photo and a video.
     */
    public static File makeCard(File card) throws IOException {
        deleteTree(card);
        writeJpeg(new File(card, "front/IMG_20240101_100000.JPG"), 0x3366cc);
        writeJpeg(new File(card, "front/IMG_20240101_100100.JPG"), 0xcc6633);
        writeAvi(new File(card, "front/VID_20240101_090000.AVI"), 30, 10);
        writeAvi(new File(card, "front/VID_20240101_091000_EME.AVI"), 20, 10);
        writeJpeg(new File(card, "rear/IMG_20240101_100200.JPG"), 0x33cc66);
        writeAvi(new File(card, "rear/VID_20240101_092000.AVI"), 20, 10);
        return card;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** The texts of every shown TextView under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG (needs native graphics). */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
