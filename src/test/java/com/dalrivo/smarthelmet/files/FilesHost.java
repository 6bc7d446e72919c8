package com.dalrivo.smarthelmet.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;

/**
 * The file screens' host: a camera card, the Album tab and the screens it opens (a tall screen, so
 * a page of rows fits without scrolling).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public abstract class FilesHost {

    /** 2024-01-01 09:00 local time; card file i is i minutes later. */
    private static final long BASE = new java.util.GregorianCalendar(2024, 0, 1, 9, 0).getTimeInMillis();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected CameraStandIn camera;
    protected File card;
    /** Screens opened, bottom first; all but the last are stopped. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (i == opened.size() - 1) opened.get(i).pause().stop();
            opened.get(i).destroy();
        }
        TestHost.stopServices();
        ClientManager.release();
        if (camera != null) camera.stop();
        // FileProvider keeps its roots per authority for the process; the next test's folders differ.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Front: videos VID_00..VID_08 at minutes 0..8, photos IMG_03, IMG_05, IMG_07 half a minute
     * after the video of the same number; rear: VID_20, VID_21_EME, IMG_22.
     */
    protected void makeCard() throws IOException {
        card = tmp.newFolder("card");
        for (int i = 0; i < 9; i++) media("front/VID_0" + i + ".AVI", i);
        for (int i = 3; i < 9; i += 2) media("front/IMG_0" + i + ".JPG", i);
        media("rear/VID_20.AVI", 20);
        media("rear/VID_21_EME.AVI", 21);
        media("rear/IMG_22.JPG", 22);
    }

    /** A card file made at the given minute (a photo half a minute later). */
    protected File media(String name, int minute) throws IOException {
        File f = new File(card, name);
        if (name.endsWith(".AVI")) {
            TestHost.writeAvi(f, 2, 10);
            f.setLastModified(BASE + minute * 60000L);
        } else {
            TestHost.writeJpeg(f, 0x203040 + minute * 0x10305);
            f.setLastModified(BASE + minute * 60000L + 30000L);
        }
        return f;
    }

    /** A file in the app's own folder ("video" or "image"), written as the app writes them. */
    protected static File phoneFile(String folder, String path) throws IOException {
        File f = new File(Constants.splicingFilePath(folder, "", ""), path);
        return path.endsWith(".AVI") ? TestHost.writeAvi(f, 2, 10) : TestHost.writeJpeg(f, 0x405060);
    }

    /** The app on the phone, on no Wi-Fi. */
    protected MainActivity offline() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TestHost.runFor(400);
        return main;
    }

    /** The camera runs with the card (rear camera present); the app connects and learns its state. */
    protected MainActivity connected() throws IOException {
        if (card == null) makeCard();
        camera = CameraStandIn.start(card, true);
        TestHost.joinWifi("WiFi_ZNTK_Helmet01");
        MainActivity main = offline();
        TestHost.announceWifi();
        waitFor("camera state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ClientManager.getClient().isConnected()
                        && BaseApplication.getInstance().getDeviceSettingInfo().isExistRearView();
            }
        });
        TestHost.runFor(500);
        // The device tab opens the live view once connected; the user stays on the main screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            TestHost.runFor(0);
        }
        return main;
    }

    /** Taps the Album tab, then its entry cl_device_file or cl_local_file. */
    protected void tapFolder(MainActivity main, int entryId) {
        tap(main, R.id.ll_folder);
        tap(main, entryId);
    }

    /** The file list the Album tab's entry opens, once its first fetch ran. */
    protected FileListActivity album(MainActivity main, int entryId) {
        tapFolder(main, entryId);
        FileListActivity list = follow();
        TestHost.runFor(600);
        return list;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!opened.isEmpty()) opened.get(opened.size() - 1).pause();
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            if (!opened.isEmpty()) opened.get(opened.size() - 1).stop();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the top screen started (waits for it). */
    protected <T extends Activity> T follow() {
        final Activity top = opened.get(opened.size() - 1).get();
        final Intent[] next = new Intent[1];
        waitFor("next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(top).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return open(next[0]);
    }

    /** The top screen has finished: it goes, the one below comes back. */
    protected void back() {
        ActivityController<? extends Activity> top = opened.remove(opened.size() - 1);
        top.pause();
        ActivityController<? extends Activity> below = opened.get(opened.size() - 1);
        below.restart().resume();
        top.stop().destroy();
        TestHost.runFor(300);
    }

    protected static void waitFinished(final Activity activity) {
        waitFor("finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Shows page pos of the file list and returns its rows' list. */
    protected static RecyclerView page(FileListActivity list, int pos) {
        ((androidx.viewpager.widget.ViewPager) list.findViewById(R.id.view_pager)).setCurrentItem(pos, false);
        TestHost.runFor(200);
        View view = list.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pos).getView();
        return view.findViewById(R.id.rv_file_list);
    }

    /** The file names the rows show, top first. */
    protected static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            names.add(holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    protected static void waitNames(final RecyclerView rv, String... expected) {
        final List<String> want = Arrays.asList(expected);
        long end = System.currentTimeMillis() + 15000;
        while (!want.equals(names(rv)) && System.currentTimeMillis() < end) TestHost.runFor(50);
        assertEquals(want, names(rv));
    }

    protected static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Taps the select toggles of the given rows. */
    protected static void select(RecyclerView rv, int... positions) {
        for (int p : positions) tap(row(rv, p).findViewById(R.id.iv_file_select));
    }

    /** A finger on the middle of the list pulls it by dy px (down when positive) and lets go. */
    protected static void pull(View list, int dy) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        int y = at[1] + list.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        int[] ys = {y, y + dy / 4, y + dy, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], at[0] + 50, ys[i], 0);
            list.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        TestHost.runFor(500);
    }

    /** Taps the view (a later tap on the same frame would not count). */
    protected static void tap(View view) {
        view.performClick();
        TestHost.runFor(100);
    }

    protected static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps the button with the given text in the dialog on screen. */
    protected static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        assertEquals(true, tapText(dialog.getWindow().getDecorView(), text));
        TestHost.runFor(200);
    }

    /** The latest dialog on screen shows the text. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && TestHost.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    protected static void waitToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits until the image view shows a picture of the camera (the 320 px wide JPEGs). */
    protected static void waitPicture(final ImageView view) {
        waitFor("picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 320;
            }
        });
    }

    /** Every row shows its thumbnail from the camera. */
    protected static void waitThumbs(RecyclerView rv) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            waitPicture((ImageView) row(rv, i).findViewById(R.id.iv_file_thumb));
        }
    }

    private static boolean tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static void waitFor(String what, Callable<Boolean> condition) {
        TestHost.waitFor(what, condition, 15000);
    }
}
