/*
 * Tests the shared machinery beneath the screens. This covers the org.simple EventBus delivering
 * to private subscribers on the main thread, PermissionHelper's callbacks, WiFiBroadcastReceiver
 * being registered while a screen is resumed, SpUtil's default value and FileInfo's parcel round
 * trip. Events are posted from a separate thread and the main looper is idled by hand, so each
 * test can look at the state both before and after delivery. The nested Screen and DetailScreen
 * classes are plain subscribers used to check tag matching, double registration and unregistering.
 */
package com.dalrivo.smarthelmet.account;

import static com.dalrivo.smarthelmet.TestHost.tapText;
import static com.dalrivo.smarthelmet.TestHost.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.page.activity.LoginActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.page.receiver.WiFiBroadcastReceiver;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The foundation under the screens: event bus, dialogs, permissions, network receiver, preferences, beans. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest extends Screens {

    /**
     * The thread is joined so that post has returned before the caller asserts, leaving any
     * delivery still pending on the main looper.
     */
    private static void postFromBackground(Object event, String tag) throws InterruptedException {
        Thread thread = new Thread(() -> EventBus.getDefault().post(event, tag));
        thread.start();
        thread.join();
    }

    /**
     * Events from a background thread reach the main screen's and the Mine tab's private
     * subscribers on the main thread; the location refusal's two-button dialog shows and goes.
     */
    @Test
    public void eventsReachScreensOnTheMainThread() throws Exception {
        MainActivity main = mineTab(server.addUser("13800000021", null, null));
        TextView nickname = main.findViewById(R.id.tv_me_nickname);
        waitForText(nickname, "13800000021");

        // The stored account is replaced with one carrying a new nickname, and refresh_me makes
        // the Mine tab read it again.
        SpUtil.putString("ACCOUNT_DATA", "{\"id\":\"1\",\"nickName\":\"Night Rider\"}");
        postFromBackground("", "refresh_me");
        // The nickname stays unchanged until the main looper is idled, which shows the subscriber
        // runs on the main thread and not on the posting thread.
        assertEquals("13800000021", nickname.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Night Rider", nickname.getText().toString());

        // A Wi-Fi connect event likewise leads to a permission request only once the main looper
        // has run.
        postFromBackground("WiFi_ZNTK_Helmet01", "NET_WORK_WIFI_CONNECT");
        assertNull(shadowOf(main).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Both permissions that were asked for are denied under REQUEST_CODE_WIFI_CHANGE, which
        // must bring up the dialog checked next.
        main.onRequestPermissionsResult(Constants.REQUEST_CODE_WIFI_CHANGE, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tapText(dialog.getWindow().getDecorView(), main.getString(R.string.cancel));
        assertFalse(dialog.isShowing());
    }

    /**
     * A subscriber whose handler method is private on tag a; the bus must still find and call it.
     */
    static class Screen {
        final List<String> got = new ArrayList<>();

        @Subscriber(tag = "a")
        private void onA(String event) {
            got.add("a:" + event);
        }
    }

    /**
     * Inherits onA and adds onB on tag b, so registering it must find subscribers in both classes
     * without mixing up their tags.
     */
    static class DetailScreen extends Screen {
        @Subscriber(tag = "b")
        private void onB(String event) {
            got.add("b:" + event);
        }
    }

    /** A subscriber declared in a superclass gets its own tag and not another. */
    @Test
    public void superclassSubscriberGetsItsTagOnly() {
        DetailScreen screen = new DetailScreen();
        EventBus.getDefault().register(screen);
        // The second register must not double delivery, because got must hold a:1 only once.
        EventBus.getDefault().register(screen);
        EventBus.getDefault().post("1", "a");
        // No method listens on tag c, so this post reaches nobody.
        EventBus.getDefault().post("2", "c");
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(screen);
        // After unregister, this post on tag a must not arrive.
        EventBus.getDefault().post("3", "a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("a:1"), screen.got);
    }

    /** Granted, denied and another screen's request code. */
    @Test
    public void permissionHelperBranches() {
        StringBuilder log = new StringBuilder();
        // The log records each callback in order, so one string covers all the branches.
        PermissionHelper helper = new PermissionHelper(new PermissionHelper.PermissionInterface() {
            @Override
            public int getPermissionsRequestCode() {
                return 7;
            }

            @Override
            public void requestPermissionsSuccess() {
                log.append("granted ");
            }

            @Override
            public void requestPermissionsFail() {
                log.append("denied ");
            }
        });
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.requestPermissions(activity, audio);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial under code 7 calls requestPermissionsFail; code 8 belongs to another screen and
        // calls nothing; a grant under 7 calls requestPermissionsSuccess.
        helper.requestPermissionsResult(7, audio, new int[]{PackageManager.PERMISSION_DENIED});
        helper.requestPermissionsResult(8, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        helper.requestPermissionsResult(7, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is already granted, requestPermissions reports success straight
        // away, which gives the third entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        helper.requestPermissions(activity, audio);
        assertEquals("denied granted granted ", log.toString());
    }

    /**
     * A screen listens for network changes only while in front, also when it left within 300 ms of
     * coming back; repeated connectivity changes keep one network request.
     */
    @Test
    public void networkReceiverListensInFrontWithOneRequest() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.initIntent(app, true)).setup();
        // Pausing and then waiting 400 ms, longer than 300 ms, leaves no receiver registered;
        // resuming and waiting again registers exactly one.
        login.pause();
        TestHost.runFor(400);
        assertEquals(0, networkReceivers(app));
        login.resume();
        TestHost.runFor(400);
        assertEquals(1, networkReceivers(app));
        // Three connectivity broadcasts must still leave a single network callback registered with
        // ConnectivityManager.
        for (int i = 0; i < 3; i++) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().size());
        // This controller was built directly rather than through open, so closeScreens does not
        // tear it down and the test does so here.
        login.pause().stop().destroy();
    }

    /**
     * Counts only WiFiBroadcastReceiver registrations and ignores any other receivers the app has.
     */
    private static int networkReceivers(Application app) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof WiFiBroadcastReceiver) n++;
        }
        return n;
    }

    /** SpUtil gives "" for what was never stored; a FileInfo equals its copy across a parcel. */
    @Test
    public void preferenceDefaultAndFileInfoParcel() {
        // A key that was never stored reads as an empty string.
        assertEquals("", SpUtil.getString("never_stored"));
        FileInfo info = new FileInfo();
        info.setName("VID_20240101_090000.AVI");
        info.setPath("/mnt/sdcard/front/VID_20240101_090000.AVI");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading; otherwise createFromParcel would
        // start at the end of the written data.
        parcel.setDataPosition(0);
        FileInfo copy = FileInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // equals and hashCode must both agree for the copy.
        assertEquals(info, copy);
        assertEquals(info.hashCode(), copy.hashCode());
        // Changing only the path breaks equality, so the path takes part in equals.
        copy.setPath("/mnt/sdcard/rear/VID_20240101_090000.AVI");
        assertNotEquals(info, copy);
    }
}
