package com.dalrivo.smarthelmet.playback;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.json.JSonManager;
import com.dalrivo.smarthelmet.widget.view.IJKVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraStandIn;

/**
 * What the playback tests share: phone videos in the app's folder, a camera card, the Album tab's
 * lists opened as the user opens them, the screens they start, and drags.
 */
public abstract class Album {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected CameraStandIn camera;
    protected File card;
    protected final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void phone() {
        TestHost.allowStorageAndLocation();
        // 400 MB free on the phone (downloads need 200 MB)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void closeScreens() {
        TestHost.close(opened);
        TestHost.stopCamera(camera);
        JSonManager.getInstance().clearData();
        TestHost.clearFileProviderRoots();
    }

    /** The app's folder of downloaded front-camera videos (type 1) or emergency ones (2). */
    protected static File videoDir(String child) {
        return new File(Constants.splicingFilePath("video" + File.separator
                + BaseApplication.getInstance().getUUID(), "Media", child));
    }

    /** A phone video: frames at 10 fps in the app's Download folder. */
    protected static File phoneVideo(String name, int frames) throws Exception {
        return TestHost.writeAvi(new File(videoDir("Download"), name), frames, 10);
    }

    /** A front-camera video on the card: frames at 10 fps, recorded ageMin minutes ago. */
    protected File cardVideo(String name, int frames, int ageMin) throws Exception {
        if (card == null) card = tmp.newFolder("card");
        File f = TestHost.writeAvi(new File(card, "front/" + name), frames, 10);
        f.setLastModified(System.currentTimeMillis() - ageMin * 60000L);
        return f;
    }

    /** Total frames in an AVI's main header. */
    protected static int frames(File avi) throws Exception {
        RandomAccessFile f = new RandomAccessFile(avi, "r");
        f.seek(48);
        int n = Integer.reverseBytes(f.readInt());
        f.close();
        return n;
    }

    protected <T extends Activity> ActivityController<T> open(Intent intent) {
        ActivityController<T> controller = TestHost.setup(intent);
        opened.add(controller);
        return controller;
    }

    /** Opens the screen that from started last. */
    protected <T extends Activity> ActivityController<T> follow(Activity from) {
        return open(TestHost.nextStarted(from));
    }

    /** The Album tab's list of phone files, showing its videos. */
    protected FileListActivity phoneList() {
        FileListActivity list = this.<FileListActivity>open(
                FileListActivity.initIntent(RuntimeEnvironment.getApplication(), "FILE_FROM_LOCAL")).get();
        waitFor("the phone's videos", () -> !names(list).isEmpty());
        return list;
    }

    /** Connects to the camera (its card as made), opens the Album tab's camera list. */
    protected FileListActivity cameraList() throws Exception {
        if (card == null) card = tmp.newFolder("card");
        camera = TestHost.startCamera(card, false);
        MainActivity main = this.<MainActivity>open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        TestHost.announceWifi();
        waitFor("connected", () -> ClientManager.getClient().isConnected()
                && BaseApplication.getInstance().isSdcardExist());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the device tab opened the preview: not followed here
        }
        tap(main, R.id.ll_folder);
        tap(main, R.id.cl_device_file);
        FileListActivity list = this.<FileListActivity>follow(main).get();
        waitFor("the camera's videos", () -> !names(list).isEmpty());
        return list;
    }

    /** Names of the rows the lists show (every page), in list order. */
    protected static List<String> names(Activity list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list.getWindow().getDecorView(), new ArrayList<>())) {
            names.add(((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    private static List<View> rows(View view, List<View> out) {
        if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) rows(g.getChildAt(i), out);
        }
        return out;
    }

    /** Turns the list to the page holding the row named name, taps it, opens the player it starts. */
    protected <T extends Activity> ActivityController<T> play(FileListActivity list, String name) {
        ViewPager pager = list.findViewById(R.id.view_pager);
        for (int pos = 0; pos < pager.getAdapter().getCount(); pos++) {
            View page = list.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pos).getView();
            for (View row : rows(page, new ArrayList<>())) {
                if (name.equals(((TextView) row.findViewById(R.id.tv_file_name)).getText().toString())) {
                    pager.setCurrentItem(pos, false);
                    TestHost.runFor(100);
                    tap(row);
                    return follow(list);
                }
            }
        }
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    protected static IJKVideoPlayer player(Activity a) {
        return a.findViewById(R.id.video_viewer_player);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the player shows name, prepared, playing, with its length shown as length. */
    protected static void waitPlaying(Activity a, String name, String length) {
        waitFor(name + " playing", () -> name.equals(text(a, R.id.tv_name_normal))
                && length.equals(text(a, R.id.tv_total_time_normal)) && player(a).isPlaying()
                && a.findViewById(R.id.iv_play_normal).isSelected());
    }

    /** The user drags the bar to progress and lets go. */
    protected static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    protected static void assertShown(Activity a, int id, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
    }
}
