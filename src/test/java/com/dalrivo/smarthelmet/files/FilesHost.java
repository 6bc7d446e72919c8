package com.dalrivo.smarthelmet.files;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        TestHost.stopCamera(camera);
        TestHost.clearFileProviderRoots();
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
        TestHost.allowStorageAndLocation();
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The camera runs with the card (rear camera present); the app connects and learns its state. */
    protected MainActivity connected() throws IOException {
        if (card == null) makeCard();
        camera = TestHost.startCamera(card, true);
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

    protected <T extends Activity> T open(Intent intent) {
        if (!opened.isEmpty()) opened.get(opened.size() - 1).pause();
        ActivityController<T> controller = TestHost.setup(intent);
        if (!opened.isEmpty()) opened.get(opened.size() - 1).stop();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the screen the top screen started (waits for it). */
    protected <T extends Activity> T follow() {
        return open(TestHost.nextStarted(opened.get(opened.size() - 1).get()));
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
            waitPicture(row(rv, i).findViewById(R.id.iv_file_thumb));
        }
    }
}
