/*
 * Exercises DeviceSettingActivity against a CameraStandIn. connect() builds a card, starts the
 * camera, lets MainActivity connect and waits until the app has both started an activity, kept as
 * previewIntent, and read a total storage above zero. Settings are reached two ways: fromMine taps
 * the Mine tab's row, fromPreview opens the saved preview intent, stops its own recording and taps
 * its settings button. Helpers open a row, pick a radio button, wait for the camera to store the
 * value and reopen the row to check the choice stayed; tests read results from
 * camera.getSetting(topic, key) and the app's DeviceSettingInfo.
 */
package com.dalrivo.smarthelmet.settings;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static com.dalrivo.smarthelmet.TestHost.waitForDialog;
import static com.dalrivo.smarthelmet.TestHost.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.page.activity.PreviewActivity;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraStandIn;

/** The camera's settings, opened from the Mine tab or the preview, on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Made by TestHost.makeCard; files() counts what is left in it after a format.
     */
    private File card;
    private CameraStandIn camera;
    private ActivityController<MainActivity> main;
    /**
     * The preview started on connect; stored because getNextStartedActivity hands each start out
     * once, and fromPreview needs it later.
     */
    private Intent previewIntent;
    /**
     * Each controller made by open(), closed in tearDown before main and the camera.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The phone joins the camera's Wi-Fi and the app connects (a card, a rear camera). */
    @Before
    public void connect() throws Exception {
        card = TestHost.makeCard(tmp.newFolder("card"));
        camera = TestHost.startCamera(card, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main = TestHost.setup(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TestHost.announceWifi();
        // The assignment inside the lambda keeps the first non-null intent: once set, the || stops
        // early and no further started activity is taken. Both must hold: the preview started and
        // total storage above 0.
        waitFor("connected", () -> (previewIntent != null || (previewIntent = shadowOf(main.get()).getNextStartedActivity()) != null)
                && BaseApplication.getInstance().getDeviceSettingInfo().getTotalStorage() > 0);
        // Lets further replies after connecting be handled before the test begins.
        TestHost.runFor(500);
    }

    @After
    public void tearDown() {
        TestHost.close(opened);
        main.pause().stop().destroy();
        TestHost.stopCamera(camera);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // A wrong activity fails here; a null intent throws here as well.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = TestHost.setup(intent);
        // Recorded before the caller's assertions run, so tearDown closes it even if the test
        // fails.
        opened.add(controller);
        return controller.get();
    }

    /** Taps the Mine tab's device-settings row; returns what it started, or null. */
    private Intent tapMineRow() {
        tap(main.get(), R.id.ll_mine);
        tap(main.get(), R.id.me_item_dvr_setting);
        // Null when the row started nothing, which the closed-settings test asserts.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private DeviceSettingActivity fromMine() {
        return open(DeviceSettingActivity.class, tapMineRow());
    }

    /** The preview starts recording by itself; the user stops it, then taps settings. */
    private DeviceSettingActivity fromPreview() {
        final PreviewActivity preview = open(PreviewActivity.class, previewIntent);
        // Settings are refused while recording, so the helper waits for the preview's automatic
        // start and then stops it.
        waitFor("recording", () -> "1".equals(camera.getSetting("VIDEO_CTRL", "status")));
        TestHost.runFor(300);
        preview.findViewById(R.id.ll_record).performClick();
        // Waits for the app's record state to read 0 before tapping settings.
        waitFor("stopped", () -> BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 0);
        TestHost.runFor(50);
        preview.findViewById(R.id.iv_set).performClick();
        return open(DeviceSettingActivity.class, shadowOf(preview).getNextStartedActivity());
    }

    /** Opens a setting of the list and lets its first request be answered. */
    private static void row(DeviceSettingActivity settings, int rowId) {
        settings.findViewById(rowId).performClick();
        // 400 ms lets the page's first request to the camera be answered.
        TestHost.runFor(400);
    }

    private static void back(DeviceSettingActivity settings) {
        settings.onBackPressed();
        TestHost.runFor(100);
        // The list's title showing again proves back closed the page instead of the activity.
        assertEquals(settings.getString(R.string.settings_page_title),
                ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
    }

    /** Taps the button, waits until the camera holds value, reopens the setting: the button is checked. */
    private void choose(final DeviceSettingActivity settings, int rowId, final int buttonId, final String topic,
                        final String key, final String value) {
        row(settings, rowId);
        final RadioButton button = settings.findViewById(buttonId);
        // Any checked button means the camera's current value has arrived; asserting the target is
        // unchecked makes the click a real change.
        waitFor("the camera's value", () -> ((RadioGroup) button.getParent()).getCheckedRadioButtonId() != View.NO_ID);
        assertFalse(button.isChecked());
        button.performClick();
        // value is the camera's stored form, e.g. "3" for rbt_minute_3 under VIDEO_LOOP cyc.
        waitFor(topic + " " + value, () -> value.equals(camera.getSetting(topic, key)));
        TestHost.runFor(200);
        back(settings);
        // Reopening makes the page read the value again, so a checked button shows it was kept.
        row(settings, rowId);
        waitFor("reopened", () -> ((RadioButton) settings.findViewById(buttonId)).isChecked());
    }

    /** The dialog's text field. */
    private static EditText field(View root) {
        // Depth-first over the view tree, returning the first EditText found, or null if there is
        // none.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Confirms the dialog showing text. */
    private static void confirm(Activity activity, String text) {
        // Waits for a dialog showing text, then taps its confirm button.
        waitForDialog(text);
        TestHost.tapInDialog(activity.getString(R.string.confirm));
    }

    /** The name shows without the prefix; a new name goes to the camera and the app drops it. */
    @Test
    public void deviceNameIsSavedThenConnectionDropped() {
        final DeviceSettingActivity settings = fromPreview();
        row(settings, R.id.tv_setting_device_name);
        EditText name = settings.findViewById(R.id.device_setting_name_et);
        assertEquals("Helmet01", name.getText().toString());
        // Arguments 21 and 8: the byte limit and the bytes used by "Helmet01".
        assertEquals(settings.getString(R.string.device_name_input_limit, 21, 8),
                ((TextView) settings.findViewById(R.id.tip_tv)).getText().toString());
        // An empty name is refused with a toast and nothing is sent.
        name.setText("");
        settings.getRightTv().performClick();
        waitForToast(settings.getString(R.string.name_format_error));
        name.setText("Rider7");
        settings.getRightTv().performClick();
        confirm(settings, settings.getString(R.string.change_name_tip));
        // The camera's SSID is "WiFi_ZNTK_" followed by the name, while the field shows the name
        // alone.
        waitFor("renamed", () -> "WiFi_ZNTK_Rider7".equals(camera.getSetting("AP_SSID_INFO", "ssid")));
        waitFor("dropped", () -> settings.isFinishing() && !ClientManager.getClient().isConnected());

        // The phone joins the renamed network before it is announced again.
        TestHost.joinWifi("WiFi_ZNTK_Rider7");
        TestHost.announceWifi();
        waitFor("reconnected", () -> ClientManager.getClient().isConnected());
        TestHost.runFor(500);
        DeviceSettingActivity again = fromMine();
        row(again, R.id.tv_setting_device_name);
        assertEquals("Rider7", ((EditText) again.findViewById(R.id.device_setting_name_et)).getText().toString());
    }

    /** A good new password is saved after the old one is checked; a new name keeps it. */
    @Test
    public void passwordIsSavedAfterOldOneIsChecked() {
        final DeviceSettingActivity settings = fromMine();
        // The password the camera starts with; it is also the old password typed below.
        assertEquals("12345678", camera.getSetting("AP_SSID_INFO", "pwd"));
        row(settings, R.id.tv_setting_device_pwd);
        ((EditText) settings.findViewById(R.id.pwd_setting_et)).setText("nullpass99");
        ((EditText) settings.findViewById(R.id.pwd_setting_comfir_et)).setText("nullpass99");
        settings.getRightTv().performClick();
        confirm(settings, settings.getString(R.string.change_name_tip));
        // A second dialog asks for the old password; field() finds its input.
        Dialog old = waitForDialog(settings.getString(R.string.input_old_pwd));
        field(old.getWindow().getDecorView()).setText("12345678");
        confirm(settings, settings.getString(R.string.input_old_pwd));
        waitFor("new password", () -> "nullpass99".equals(camera.getSetting("AP_SSID_INFO", "pwd")));
        // Changing the password left the SSID as it was.
        assertEquals("WiFi_ZNTK_Helmet01", camera.getSetting("AP_SSID_INFO", "ssid"));
        waitFor("dropped", () -> settings.isFinishing() && !ClientManager.getClient().isConnected());

        // a new name keeps that password
        TestHost.announceWifi();
        waitFor("reconnected", () -> ClientManager.getClient().isConnected());
        TestHost.runFor(500);
        DeviceSettingActivity again = fromMine();
        row(again, R.id.tv_setting_device_name);
        ((EditText) again.findViewById(R.id.device_setting_name_et)).setText("Rider8");
        again.getRightTv().performClick();
        confirm(again, again.getString(R.string.change_name_tip));
        waitFor("renamed", () -> "WiFi_ZNTK_Rider8".equals(camera.getSetting("AP_SSID_INFO", "ssid")));
        // The password set before survived the rename.
        assertEquals("nullpass99", camera.getSetting("AP_SSID_INFO", "pwd"));
    }

    /** Loop recording length. */
    @Test
    public void loopLength() {
        choose(fromMine(), R.id.tv_setting_video_duration, R.id.rbt_minute_3, "VIDEO_LOOP", "cyc", "3");
        // The app's own copy of the loop length follows the camera.
        assertEquals(3, BaseApplication.getInstance().getDeviceSettingInfo().getVideoLoop());
    }

    /** G-sensor level. */
    @Test
    public void gSensorLevel() {
        choose(fromPreview(), R.id.tv_setting_g_sensor, R.id.rb_g_sensor_high, "GRA_SEN", "gra", "3");
    }

    /** The G-sensor power switch is read from the camera each time the page opens. */
    @Test
    public void gSensorPowerSwitch() {
        final DeviceSettingActivity settings = fromMine();
        row(settings, R.id.tv_setting_g_sensor_power_switch);
        // The first open reads close_rbtn from the camera; choose then turns it on and reads it
        // back.
        waitFor("read", () -> ((RadioButton) settings.findViewById(R.id.close_rbtn)).isChecked());
        back(settings);
        choose(settings, R.id.tv_setting_g_sensor_power_switch, R.id.open_rbtn, "VIDEO_PAR_CAR", "par", "1");
    }

    /** Photo quality. */
    @Test
    public void photoQuality() {
        choose(fromMine(), R.id.tv_setting_photo_quality, R.id.rb_photo_quality_low, "PHOTO_QUALITY", "qua", "0");
    }

    /** Record quality of the front camera; the rear one shows while it is plugged in. */
    @Test
    public void recordQuality() {
        DeviceSettingActivity settings = fromPreview();
        // Front record quality set to 720p, stored as "1" under VIDEO_PAR res.
        choose(settings, R.id.tv_setting_record_quality, R.id.resolution_720p, "VIDEO_PAR", "res", "1");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rear_record_res_radio_group).getVisibility());
        // Both the rear group being shown and its 720p button being checked are asserted after the
        // front change.
        assertTrue(((RadioButton) settings.findViewById(R.id.rear_resolution_720p)).isChecked());
    }

    /** Wi-Fi channel. */
    @Test
    public void wifiChannel() {
        choose(fromMine(), R.id.tv_setting_wifi_channel, R.id.rb_wifi_mode_5g, "WIFI_MODE", "mode", "1");
    }

    private static void assertChart(PieChart chart, int free, int used) {
        // Slice 0 is the free space, slice 1 the used space; a delta of 0 demands exact values.
        List<PieEntry> slices = chart.getData().getDataSet().getEntries();
        assertEquals(free, slices.get(0).getValue(), 0);
        assertEquals(used, slices.get(1).getValue(), 0);
    }

    private static int files(File dir) {
        // Only regular files count; directories add 0 themselves, so empty folders left after
        // formatting still give 0.
        int n = dir.isFile() ? 1 : 0;
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) n += files(kid);
        return n;
    }

    /**
     * The chart shows the camera's free and used space; format stops the recording first,
     * empties the card and updates the chart; the card taken out closes the page.
     */
    @Test
    public void storageShowsSpaceAndFormats() {
        final DeviceSettingActivity settings = fromMine();
        // Recording started through the client, not the preview, as the helmet's button would.
        ClientManager.getClient().tryToRecordVideo(true, null); // the helmet's own button
        waitFor("recording", () -> BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1);
        row(settings, R.id.tv_setting_storage);
        PieChart chart = settings.findViewById(R.id.pie_chart);
        // total and left are read as integers in the camera's units and compared with the chart
        // directly.
        int total = Integer.parseInt(camera.getSetting("TF_CAP", "total"));
        int free = Integer.parseInt(camera.getSetting("TF_CAP", "left"));
        assertTrue(free < total);
        assertChart(chart, free, total - free);
        assertEquals("32.00GB", ((TextView) settings.findViewById(R.id.tf_cap_tv)).getText().toString());

        settings.findViewById(R.id.device_storage_format_btn).performClick();
        // Two confirmations in order: stop the recording, then format.
        confirm(settings, settings.getString(R.string.stop_recording_tips));
        confirm(settings, settings.getString(R.string.format));
        waitForToast(settings.getString(R.string.format_successed));
        assertEquals("0", camera.getSetting("VIDEO_CTRL", "status"));
        // The card holds no files and the chart shows all space free, none used.
        assertEquals(0, files(card));
        assertChart(chart, total, 0);

        camera.setCardPresent(false);
        // Taking out the card pops the storage page, leaving the back stack empty and the settings
        // list visible.
        waitFor("page closed", () -> settings.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sv_device_setting_list).getVisibility());
    }

    /** The Mine tab's row does not open settings while recording, nor when not connected. */
    @Test
    public void settingsStayClosedWhileRecordingOrDisconnected() {
        ClientManager.getClient().tryToRecordVideo(true, null);
        waitFor("recording", () -> BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1);
        // Null: the row started nothing while recording, and a dialog explains why.
        assertNull(tapMineRow());
        waitForDialog(main.get().getString(R.string.recording_cannot_set));
        ClientManager.getClient().tryToRecordVideo(false, null);
        waitFor("stopped", () -> BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 0);
        // With the client closed the row again starts nothing and shows device_not_connect.
        ClientManager.getClient().close();
        assertNull(tapMineRow());
        waitForToast(main.get().getString(R.string.device_not_connect));
    }

    /** The name is kept to 21 bytes after the prefix (a CJK char counts 3), without blanks. */
    @Test
    public void nameKeepsToByteLimit() {
        DeviceSettingActivity settings = fromMine();
        row(settings, R.id.tv_setting_device_name);
        EditText name = settings.findViewById(R.id.device_setting_name_et);
        TextView tip = settings.findViewById(R.id.tip_tv);
        name.setText("abcdefghijklmnopqrstuvwxyz0123");
        // 30 ASCII characters are cut to the first 21, one byte each, and the tip shows 21 of 21
        // used.
        assertEquals("abcdefghijklmnopqrstu", name.getText().toString());
        assertEquals(settings.getString(R.string.device_name_input_limit, 21, 21), tip.getText().toString());
        name.setText("");
        // Each append adds 3 bytes: seven fit in 21, and the eighth would make 24, so it is
        // dropped.
        for (int i = 0; i < 8; i++) name.append("中");
        assertEquals("中中中中中中中", name.getText().toString());
        name.setText("a b\nc");
        // Space and newline are removed, leaving 3 bytes.
        assertEquals("abc", name.getText().toString());
        assertEquals(settings.getString(R.string.device_name_input_limit, 21, 3), tip.getText().toString());
    }

    /** A mismatched, short or unchanged password and a wrong old one are refused. */
    @Test
    public void passwordRules() {
        DeviceSettingActivity settings = fromMine();
        row(settings, R.id.tv_setting_device_pwd);
        EditText pwd = settings.findViewById(R.id.pwd_setting_et);
        EditText again = settings.findViewById(R.id.pwd_setting_comfir_et);
        // Each row is the new password, its repeat and the name of the string resource expected as
        // a toast: mismatch, 6 characters, then the same as the current one.
        String[][] refused = {{"abcd1234", "abcd1235", "pwd_check_fail"}, {"abc123", "abc123", "pwd_lenth_limits"},
                {"12345678", "12345678", "new_and_old_pwd_consistent"}};
        for (String[] c : refused) {
            pwd.setText(c[0]);
            again.setText(c[1]);
            settings.getRightTv().performClick();
            // The toast text is looked up by resource name so the table can hold plain strings.
            waitForToast(settings.getString(settings.getResources().getIdentifier(c[2], "string", settings.getPackageName())));
        }
        pwd.setText("abcd1234");
        again.setText("abcd1234");
        settings.getRightTv().performClick();
        confirm(settings, settings.getString(R.string.change_name_tip));
        Dialog old = waitForDialog(settings.getString(R.string.input_old_pwd));
        // A wrong old password of 7 characters; it is refused and the camera's password stays
        // "12345678".
        field(old.getWindow().getDecorView()).setText("1234567");
        confirm(settings, settings.getString(R.string.input_old_pwd));
        waitForToast(settings.getString(R.string.input_pld_pws_error));
        TestHost.runFor(300);
        assertEquals("12345678", camera.getSetting("AP_SSID_INFO", "pwd"));
    }

    /** When a choice cannot be sent, each radio setting goes back to the camera's value. */
    @Test
    public void radioChoiceRollsBackWhenSendingFails() {
        DeviceSettingActivity settings = fromMine();
        // The client is closed before any choice, so each send fails.
        ClientManager.getClient().close();
        int[][] cases = {{R.id.tv_setting_video_duration, R.id.rbt_minute_3, R.id.rbt_minute_1},
                {R.id.tv_setting_g_sensor, R.id.rb_g_sensor_high, R.id.rb_g_sensor_low},
                {R.id.tv_setting_photo_quality, R.id.rb_photo_quality_low, R.id.rb_photo_quality_high},
                {R.id.tv_setting_record_quality, R.id.resolution_720p, R.id.resolution_1080p},
                {R.id.tv_setting_wifi_channel, R.id.rb_wifi_mode_5g, R.id.rb_wifi_mode_2g}};
        for (int[] c : cases) {
            row(settings, c[0]);
            // c[1] is the button clicked; c[2] is the button the camera's value maps to, expected
            // checked again after the failed send.
            settings.findViewById(c[1]).performClick();
            TestHost.runFor(200);
            assertTrue(((RadioButton) settings.findViewById(c[2])).isChecked());
            back(settings);
        }
        // The camera still holds its starting values, so none of the failed choices reached it.
        assertEquals("1", camera.getSetting("VIDEO_LOOP", "cyc"));
        assertEquals("0", camera.getSetting("VIDEO_PAR", "res"));
    }
}
