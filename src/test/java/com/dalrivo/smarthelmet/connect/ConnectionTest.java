/*
 * Drives the app in Robolectric from the launcher intent through LoadingActivity into
 * MainActivity, with a CameraStandIn serving a card folder, and checks connecting, retries,
 * timeouts, refused access, tab switching, SD-card events and CommandBus delivery. The helpers
 * build on each other: launch() seeds the login values and sets up both screens, startCamera()
 * starts the camera and then launches, and connected() also announces the Wi-Fi and waits until
 * the state line reads connected. The fields carry what tearDown must undo, because EventBus,
 * CommandBus, SpUtil and ClientManager are process-wide singletons that outlive one test.
 */
package com.dalrivo.smarthelmet.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.LoadingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.page.activity.PreviewActivity;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.sp.SpUtil;
import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;

/** The connection to the camera stand-in, run from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Each card folder is made under this rule's root, which JUnit deletes after every test, so no
     * test sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by startCamera() or directly by a test; tearDown hands it to TestHost.stopCamera.
     */
    private CameraStandIn camera;
    /**
     * Assigned only in launch(); tearDown pauses, stops and destroys it when set, so a test that
     * never launches leaves it null.
     */
    private ActivityController<MainActivity> main;
    /**
     * Filled by onSdCard, which EventBus calls only while this object is registered, and only
     * sdCardChangeIsPostedOnChange registers it.
     */
    private final List<Object> sdEvents = new ArrayList<>();
    /**
     * Every observer a test registers on the CommandBus singleton is also added here, so tearDown
     * can remove it even when the test fails before its own cleanup.
     */
    private final List<IObserver<CmdInfo>> observers = new ArrayList<>();

    @After
    public void tearDown() {
        // Unregisters from both buses first, so nothing from this test receives events once the
        // activity and camera shut down below.
        EventBus.getDefault().unregister(this);
        for (IObserver<CmdInfo> o : observers) CommandBus.getInstance().unregister(o);
        // Runs the activity back through its lifecycle before the camera stops, so the screen is
        // gone before its connection drops.
        if (main != null) main.pause().stop().destroy();
        TestHost.stopCamera(camera);
    }

    /** A logged-in user opens the app from the launcher; returns its MainActivity. */
    private MainActivity launch() {
        // An empty account record plus the current time as last login make LoadingActivity go
        // straight on to MainActivity, as the method's comment describes.
        SpUtil.putString("ACCOUNT_DATA", "{}");
        SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis());
        TestHost.allowStorageAndLocation();
        // The launcher intent builds LoadingActivity; the next intent it started is then set up as
        // MainActivity, so this needs LoadingActivity to start MainActivity itself.
        LoadingActivity loading = TestHost.<LoadingActivity>setup(TestHost.launcher()).get();
        main = TestHost.setup(TestHost.nextStarted(loading));
        return main.get();
    }

    private MainActivity startCamera() throws Exception {
        camera = TestHost.startCamera(TestHost.makeCard(tmp.newFolder("card")), true);
        return launch();
    }

    /** The camera is running, the phone joins its Wi-Fi: returns the connected MainActivity. */
    private MainActivity connected() throws Exception {
        MainActivity activity = startCamera();
        TestHost.announceWifi();
        // The expected text is the connected string formatted with the camera name "Helmet01";
        // waitForText polls until the state line shows it.
        TestHost.waitForText(state(activity), activity.getString(R.string.device_connected, "Helmet01"));
        TestHost.runFor(500); // settled: MainActivity ignores a retry within 300 ms of its connect
        return activity;
    }

    private static TextView state(MainActivity activity) {
        return activity.findViewById(R.id.tv_device_connect_state);
    }

    /**
     * Counts the application's sent broadcasts whose action is the prefix plus the name, e.g.
     * broadcasts("heartbeat_timeout") matches "com.jieli.dv.running2_heartbeat_timeout".
     */
    private static int broadcasts(String name) {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (("com.jieli.dv.running2_" + name).equals(i.getAction())) n++;
        }
        return n;
    }

    /**
     * Sends a video-loop value and blocks until the reply arrives, returning its code; the tests
     * treat 1 as accepted.
     */
    private static int put(int loop) {
        // A one-element array lets the anonymous callback write the code; -1 marks "no reply yet",
        // so a reply of -1 itself would never end the wait.
        final int[] code = {-1};
        ClientManager.tryToSetVideoLoop(loop, new SendResponse() {
            @Override
            public void onResponse(Integer c) {
                code[0] = c;
            }
        });
        // Polls for up to 5000 ms; if no reply comes in that time the waitFor helper ends the
        // wait.
        TestHost.waitFor("send response", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] != -1;
            }
        }, 5000);
        return code[0];
    }

    /** Joining the camera's Wi-Fi connects, shows "connected to <name>" and opens the preview. */
    @Test
    public void joiningCameraWifiConnects() throws Exception {
        MainActivity activity = connected();
        // The first activity MainActivity started after connecting must be the preview.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The address saved after a first connection is the gateway the camera is reached at, the
        // loopback address in this test host.
        assertEquals("127.0.0.1", SpUtil.getString("current_ip"));
        assertEquals(activity.getString(R.string.preview),
                ((TextView) activity.findViewById(R.id.tv_btn)).getText().toString());
    }

    /** On a second visit a saved address is used, not the gateway. */
    @Test
    public void secondVisitConnectsToSavedAddress() throws Exception {
        // A saved address and camera SSID, together with a DHCP gateway that points elsewhere,
        // make the saved address the only way to reach the camera.
        SpUtil.putString("current_ip", "127.0.0.1");
        SpUtil.putString("current_wifi_ssid", "WiFi_ZNTK_Helmet01");
        camera = TestHost.startCamera(TestHost.makeCard(tmp.newFolder("card")), true);
        DhcpInfo elsewhere = new DhcpInfo();
        elsewhere.gateway = 127 | (2 << 24);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(elsewhere);
        MainActivity activity = launch();
        TestHost.announceWifi();
        TestHost.waitForText(state(activity), activity.getString(R.string.device_connected, "Helmet01"));
        assertEquals("127.0.0.1", ClientManager.getClient().getAddress());
    }

    /** A stopped camera is retried twice, then the timeout dialog; a command fails. */
    @Test
    public void stoppedCameraRetriesTwiceThenTimesOut() throws Exception {
        MainActivity activity = connected();
        // Stopping the camera ends the heartbeat: one heartbeat timeout, then two connection
        // timeouts for the two retries, before the dialog.
        camera.stop();
        TestHost.waitForDialog(activity.getString(R.string.connection_timeout));
        assertEquals(1, broadcasts("heartbeat_timeout"));
        assertEquals(2, broadcasts("connection_timeout"));
        // After the timeout the saved address is cleared and a command sent now gets no accepted
        // reply.
        assertNull(SpUtil.getString("current_ip", null));
        assertNotEquals(1, put(2));
        TestHost.tapInDialog(activity.getString(R.string.confirm));
        // Confirming the dialog leaves the state line on "not connected".
        assertEquals(activity.getString(R.string.device_not_connect), state(activity).getText().toString());
    }

    /** Reconnect type 1 goes to the timeout dialog without retrying. */
    @Test
    public void reconnectTypeOneSkipsRetries() throws Exception {
        MainActivity activity = connected();
        // commit() writes synchronously, so the value is in place before the camera stops and the
        // timeout path reads it.
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).edit()
                .putInt("reconnect_type", 1).commit();
        camera.stop();
        TestHost.waitForDialog(activity.getString(R.string.connection_timeout));
        // With type 1 no connection-timeout broadcast is sent at all, only the dialog.
        assertEquals(0, broadcasts("connection_timeout"));
    }

    /**
     * Another network disconnects and forgets the address; its SSID does not connect. A
     * preview that waited on another tab is not opened after the connection went.
     */
    @Test
    public void leavingCameraWifiForgetsAddress() throws Exception {
        MainActivity activity = startCamera();
        // Switching to the Mine tab before connecting leaves the preview waiting on another tab,
        // the case the last assertions check.
        TestHost.tap(activity, R.id.ll_mine);
        TestHost.announceWifi();
        TestHost.waitForText(state(activity), activity.getString(R.string.device_connected, "Helmet01"));
        TestHost.runFor(500);
        main.pause();
        // The phone joins another network while the screen is paused, then returns.
        TestHost.joinWifi("HomeNet");
        main.resume();
        // Lets 400 ms pass, more than the 300 ms in which connected() notes MainActivity ignores a
        // retry.
        TestHost.runFor(400);
        // Announcing the Wi-Fi again while on HomeNet must not connect: the state line goes to
        // "not connected" and the address is forgotten.
        TestHost.announceWifi();
        TestHost.waitForText(state(activity), activity.getString(R.string.device_not_connect));
        assertNull(SpUtil.getString("current_ip", null));
        // A further second gives any late connect attempt time to show before the client state is
        // checked.
        TestHost.runFor(1000);
        assertFalse(ClientManager.getClient().isConnected());
        assertEquals(DeviceClient.STATE_DISCONNECTED, ClientManager.getClient().getState());
        TestHost.tap(activity, R.id.ll_main);
        // Back on the main tab, the waiting preview is not opened once the connection has gone.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The camera's error 61173 on the camera's Wi-Fi connects to the gateway. */
    @Test
    public void wifiErrorConnectsToGateway() throws Exception {
        MainActivity activity = startCamera();
        // A connected Wi-Fi NetworkInfo whose extra info is the camera's SSID in quotes, the form
        // Android reports SSIDs in, made the active network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo("\"WiFi_ZNTK_Helmet01\"");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Posts the integer with the WIFI_ERROR tag; with the camera's Wi-Fi active this must end
        // connected.
        EventBus.getDefault().post(61173, "WIFI_ERROR");
        TestHost.waitForText(state(activity), activity.getString(R.string.device_connected, "Helmet01"));
    }

    /** A camera that refuses access shows its message and stays disconnected. */
    @Test
    public void refusedAccessStaysDisconnected() throws Exception {
        MainActivity activity = startCamera();
        // Set before the Wi-Fi is announced, so the very first connect attempt is refused.
        camera.setRefuseAccess(true);
        TestHost.announceWifi();
        TestHost.waitForToast(activity.getString(R.string.dev_refused_access));
        // Waits a second after the toast to show that no later retry connects or opens the
        // preview.
        TestHost.runFor(1000);
        assertFalse(ClientManager.getClient().isConnected());
        assertEquals(activity.getString(R.string.device_not_connect), state(activity).getText().toString());
        assertNull(SpUtil.getString("current_ip", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The tabs switch and keep their views; the device button opens the Wi-Fi settings. A
     * main screen closed before it listened for the camera closes cleanly.
     */
    @Test
    public void tabsSwitchAndKeepState() throws Exception {
        // A MainActivity built and destroyed with no camera and no login must close without error
        // before the real launch.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        MainActivity activity = launch();
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        View deviceView = tabs.get(0).getView();
        // Tapping buttons[i] must show fragment shown[i]: folder shows 1, mine shows 2, main shows
        // 0.
        int[] buttons = {R.id.ll_folder, R.id.ll_mine, R.id.ll_main};
        int[] icons = {R.id.iv_folder, R.id.iv_mine, R.id.iv_main};
        int[] shown = {1, 2, 0};
        for (int i = 0; i < buttons.length; i++) {
            TestHost.tap(activity, buttons[i]);
            for (int t = 0; t < 3; t++) {
                assertEquals(t == shown[i], tabs.get(t).isVisible());
                // icons[(t + 2) % 3] is fragment t's icon: t = 0 gives iv_main, t = 1 iv_folder, t
                // = 2 iv_mine, so exactly the shown tab's icon is selected.
                assertEquals(t == shown[i], activity.findViewById(icons[(t + 2) % 3]).isSelected());
            }
        }
        // After all switches the fragment list is unchanged and the device tab still holds its
        // first view, so switching hides fragments rather than recreating them.
        assertEquals(tabs, activity.getSupportFragmentManager().getFragments());
        assertSame(deviceView, tabs.get(0).getView());
        activity.findViewById(R.id.tv_btn).performClick();
        // With no camera connected, the device button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * EventBus finds this method by its annotation and calls it with each boolean posted under the
     * tag.
     */
    @Subscriber(tag = "SD_CARD_STATUS_CHANGE")
    private void onSdCard(boolean present) {
        sdEvents.add(present);
    }

    /** The SD-card change event is posted on a change only. */
    @Test
    public void sdCardChangeIsPostedOnChange() throws Exception {
        // Registered before connecting, so the first card report on connection is recorded as
        // true.
        EventBus.getDefault().register(this);
        connected();
        camera.setCardPresent(false);
        TestHost.runFor(300);
        // Removing the card a second time must post nothing, so only one false follows the first
        // true.
        camera.setCardPresent(false);
        TestHost.runFor(300);
        assertFalse(BaseApplication.getInstance().isSdcardExist());
        camera.setCardPresent(true);
        TestHost.runFor(300);
        // Expected: true on connect, one false for the two removals, true when the card returns.
        assertEquals(Arrays.<Object>asList(true, false, true), sdEvents);
    }

    /** CommandBus hands every reply to its observers once, skipping one removed meanwhile. */
    @Test
    public void commandBusDeliversAndUnregisters() throws Exception {
        connected();
        final List<String> got = new ArrayList<>();
        // Records every command it gets, so any call reaching it shows up in got.
        final IObserver<CmdInfo> second = new IObserver<CmdInfo>() {
            @Override
            public void onCommand(CmdInfo cmd) {
                got.add("second " + cmd.getTopic());
            }
        };
        // On the first VIDEO_LOOP reply it records the cyc value, then removes second and itself
        // during the same delivery.
        IObserver<CmdInfo> first = new IObserver<CmdInfo>() {
            @Override
            public void onCommand(CmdInfo cmd) {
                if (!"VIDEO_LOOP".equals(cmd.getTopic())) return;
                got.add("first " + cmd.getParams().get("cyc"));
                CommandBus.getInstance().unregister(second);
                CommandBus.getInstance().unregister(this);
            }
        };
        observers.add(first);
        observers.add(second);
        CommandBus.getInstance().register(first);
        // first is registered twice yet must be called once per reply.
        CommandBus.getInstance().register(first);
        CommandBus.getInstance().register(second);
        // The reply to loop 3 reaches first only: first removes second during that delivery,
        // before second's turn comes.
        assertEquals(1, put(3));
        TestHost.runFor(500);
        assertEquals(1, put(0));
        TestHost.runFor(500);
        // The reply to loop 0 reaches no observer, so got keeps the single entry from the reply to
        // loop 3.
        assertEquals(Collections.singletonList("first 3"), got);
        // Though no observer remains, the camera and the app's setting record still take the value
        // 0, and the client stays connected.
        assertEquals("0", camera.getSetting("VIDEO_LOOP", "cyc"));
        assertEquals(0, BaseApplication.getInstance().getDeviceSettingInfo().getVideoLoop());
        assertTrue(ClientManager.getClient().isConnected());
    }
}
