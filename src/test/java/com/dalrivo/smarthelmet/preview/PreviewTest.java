/*
 * Drives PreviewActivity end to end under Robolectric against a CameraStandIn that serves a
 * temporary card folder. setUp writes one front and one rear photo of different sizes and feeds
 * the shadow microphone with paced reads. open() starts the camera, grants permissions, lets
 * MainActivity connect on the announced Wi-Fi and builds the PreviewActivity it started, after
 * registering an observer that logs each command reply as "TOPIC errorType". Tests check results
 * through the player view, LiveStreamManager, the camera's settings and card files, and that reply
 * log. tearDown unregisters the observer and closes the preview before main, then stops the
 * camera.
 */
package com.dalrivo.smarthelmet.preview;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static com.dalrivo.smarthelmet.TestHost.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.page.activity.PreviewActivity;
import com.dalrivo.smarthelmet.util.dvr.LiveStreamManager;
import com.dalrivo.smarthelmet.util.dvr.SoundPoolHelper;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.widget.view.media.IjkVideoView;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;

/** The live preview, opened by the device tab once connected to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * The rule gives each test a new folder that is deleted afterwards, so every test starts with
     * exactly one photo per camera on the card.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the camera's card; its front and rear subfolders hold each camera's files, which
     * count() reads.
     */
    private File card;
    private CameraStandIn camera;
    private ActivityController<MainActivity> main;
    private ActivityController<PreviewActivity> preview;
    /**
     * Filled by the observer from the moment open() registers it; tests search it with contains,
     * and one test clears it so a later wait only sees replies that come after a tap.
     */
    private final List<String> replies = new ArrayList<>();
    private final IObserver<CmdInfo> observer = new IObserver<CmdInfo>() {
        @Override
        public void onCommand(CmdInfo cmd) {
            // Joined with one space so a test can match an exact reply, e.g. "OPEN_RT_STREAM 0"
            // for a stream opened without error.
            replies.add(cmd.getTopic() + " " + cmd.getErrorType());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Front photos 320x240, rear 160x120: the picture size tells the cameras apart.
        card = tmp.newFolder("card");
        // With only this JPG in front at the start, one capture brings count("front", ".JPG") to
        // 2.
        TestHost.write(new File(card, "front/IMG_20240101_100000.JPG"), TestHost.jpeg(320, 240, 0x3366cc));
        TestHost.write(new File(card, "rear/IMG_20240101_100200.JPG"), TestHost.jpeg(160, 120, 0x33cc66));
        // The phone's microphone: 40 ms of silence per read of 640 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                try {
                    // The pacing makes the camera's intercom byte count grow with real time, so
                    // the fixed waits in the intercom test can tell sending from not sending.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes instead of passing the interrupt on.
                    return 0;
                }
                // The whole requested size is reported as read; the caller's array is left as it
                // was.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Done first, so the observer leaves the shared bus before the activities shut down.
        CommandBus.getInstance().unregister(observer);
        // Null when open() was never reached, or when the test already destroyed the preview and
        // cleared the field; the preview goes before main, which started it.
        if (preview != null) preview.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        TestHost.stopCamera(camera);
        // Removes the paced source set in setUp.
        ShadowAudioRecord.clearSource();
    }

    /** Connects from the device tab and opens the preview it starts; waits for the picture. */
    private PreviewActivity open() throws Exception {
        camera = TestHost.startCamera(card, true);
        // RECORD_AUDIO is granted here along with the location permissions because the intercom
        // test reads the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        main = TestHost.setup(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Announced only after MainActivity is set up, so it is running when the Wi-Fi appears and
        // can start the preview.
        TestHost.announceWifi();
        // The next activity main started must be PreviewActivity; asserting the class makes a
        // different start fail here rather than later.
        Intent next = TestHost.nextStarted(main.get());
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // Registered before the preview is built so its OPEN_RT_STREAM reply is logged.
        CommandBus.getInstance().register(observer);
        preview = TestHost.setup(next);
        PreviewActivity activity = preview.get();
        // A 320x240 picture matches the front photo, so the stream shown is the front camera's.
        waitForSize(activity, 320, 240);
        return activity;
    }

    private static IjkVideoView player(PreviewActivity activity) {
        return activity.findViewById(R.id.player_surface);
    }

    private static void waitForSize(final PreviewActivity activity, final int width, final int height) {
        TestHost.waitFor("a " + width + "x" + height + " picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both sizes must match, so a player that has no picture yet keeps the wait going.
                return player(activity).getVideoWidth() == width && player(activity).getVideoHeight() == height;
            }
        }, 30000);
    }

    private void waitForRecording(final PreviewActivity activity, final boolean recording) {
        // Expected label: on_recording while recording, on_stop_recording when stopped.
        final String label = activity.getString(recording ? R.string.on_recording : R.string.on_stop_recording);
        waitFor("recording " + recording, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button text and the camera's VIDEO_CTRL status ("1" or "0") must agree, so a
                // label that changed without the camera, or the reverse, keeps waiting.
                return label.equals(((TextView) activity.findViewById(R.id.tv_record)).getText().toString())
                        && String.valueOf(recording ? 1 : 0).equals(camera.getSetting("VIDEO_CTRL", "status"));
            }
        });
    }

    private int count(String dir, String ext) {
        int n = 0;
        // The suffix match is case-sensitive, which is why callers pass ".JPG" and ".AVI" as the
        // camera names them.
        for (String name : new File(card, dir).list()) if (name.endsWith(ext)) n++;
        return n;
    }

    /** The preview shows the camera's live picture; leaving the screen closes the stream. */
    @Test
    public void previewPlaysLiveStreamAndClosesIt() throws Exception {
        PreviewActivity activity = open();
        assertTrue(player(activity).isPlaying());
        assertTrue(LiveStreamManager.getInstance(0).isReceiving());
        assertTrue(replies.contains("OPEN_RT_STREAM 0"));
        // Pause and stop without destroy, so the activity's own lifecycle must close the stream;
        // the wait is for the camera's CLOSE_RT_STREAM reply rather than assuming it is immediate.
        preview.pause().stop();
        waitFor("the stream closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.contains("CLOSE_RT_STREAM 0");
            }
        });
        assertFalse(LiveStreamManager.getInstance(0).isReceiving());
        assertFalse(player(activity).isPlaying());
        // Destroyed here and the field cleared so tearDown skips this controller.
        preview.destroy();
        preview = null;
    }

    /** The shutter sounds and the camera's card holds one more photo. */
    @Test
    public void takingPhotoAddsOneToCard() throws Exception {
        final PreviewActivity activity = open();
        // SoundPoolHelper keeps its SoundPool in a private field named soundpool; reflection
        // reaches it so the shadow can report which raw sounds were played, and renaming that
        // field breaks this test.
        Field field = SoundPoolHelper.class.getDeclaredField("soundpool");
        field.setAccessible(true);
        SoundPool sounds = (SoundPool) field.get(SoundPoolHelper.getInstance());
        // Checked before the tap so the later assertion shows the capture played the click.
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.camera_click));
        tap(activity, R.id.ll_capture);
        waitFor("a new photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 2 means the photo from setUp plus the one just taken.
                return count("front", ".JPG") == 2;
            }
        });
        // Gives the click time to be played after the new file shows up on the card.
        TestHost.runFor(300);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.camera_click));
    }

    /**
     * The preview starts recording; the button stops it (a new video) and starts it again,
     * the dot blinking. A full card's error resets the button and says so.
     */
    @Test
    public void recordButtonTogglesCameraRecording() throws Exception {
        final PreviewActivity activity = open();
        // Recording is already on before any tap, started by the preview itself.
        waitForRecording(activity, true);
        final View dot = activity.findViewById(R.id.iv_record_status);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_record_status).getVisibility());
        waitFor("the dot blinks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // INVISIBLE rather than GONE is what the blink toggles to.
                return dot.getVisibility() == View.INVISIBLE;
            }
        });
        tap(activity, R.id.ll_record);
        waitForRecording(activity, false);
        // One AVI after the first stop: the recording that began on open is the only finished
        // video.
        assertEquals(1, count("front", ".AVI"));
        assertFalse(activity.findViewById(R.id.iv_record).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_record_status).getVisibility());
        tap(activity, R.id.ll_record);
        waitForRecording(activity, true);
        assertTrue(activity.findViewById(R.id.iv_record).isSelected());

        // Stopped first so the next tap is a start request, which the full card then refuses.
        tap(activity, R.id.ll_record);
        waitForRecording(activity, false);
        camera.setCardFull(true);
        tap(activity, R.id.ll_record);
        waitForToast(activity.getString(R.string.sdcard_full));
        // After the refusal the label stays on on_stop_recording instead of showing recording.
        assertEquals(activity.getString(R.string.on_stop_recording),
                ((TextView) activity.findViewById(R.id.tv_record)).getText().toString());
        camera.setCardFull(false);
        tap(activity, R.id.ll_record); // the error released the button
        waitForRecording(activity, true);
    }

    /** Intercom on sends the microphone to the camera; off stops it. */
    @Test
    public void intercomSendsMicrophoneToCamera() throws Exception {
        PreviewActivity activity = open();
        final View voice = activity.findViewById(R.id.iv_voice_toggle);
        tap(activity, R.id.iv_voice_toggle);
        waitFor("microphone data at the camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At the source's 16 bytes per millisecond, over 1000 bytes means more than about
                // 62 ms of microphone data reached the camera.
                return voice.isSelected() && camera.getIntercomBytes() > 1000;
            }
        });
        assertEquals("1", camera.getSetting("RT_TALK_CTL", "status"));
        tap(activity, R.id.iv_voice_toggle);
        waitFor("intercom off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !voice.isSelected() && "0".equals(camera.getSetting("RT_TALK_CTL", "status"));
            }
        });
        // The first wait lets bytes already on their way arrive; equal counts 500 ms apart show
        // the microphone stopped.
        TestHost.runFor(500);
        long sent = camera.getIntercomBytes();
        TestHost.runFor(500);
        assertEquals(sent, camera.getIntercomBytes());

        // Home with the intercom on stops the microphone; back in the preview the first tap works.
        tap(activity, R.id.iv_voice_toggle);
        waitFor("intercom on", () -> voice.isSelected());
        // Leaves the screen while the intercom is on.
        preview.pause().stop();
        waitFor("intercom off at the camera", () -> "0".equals(camera.getSetting("RT_TALK_CTL", "status")));
        TestHost.runFor(500);
        long stopped = camera.getIntercomBytes();
        TestHost.runFor(500);
        assertEquals(stopped, camera.getIntercomBytes());
        // restart then resume brings the same activity back, so the views held above are still the
        // live ones.
        preview.restart().resume();
        TestHost.runFor(500);
        tap(activity, R.id.iv_voice_toggle);
        // Compared with stopped + 1000 so only data sent after the return counts.
        waitFor("intercom on after the return", () -> voice.isSelected() && camera.getIntercomBytes() > stopped + 1000);
    }

    /**
     * The stream is rebuilt for the rear camera and back; unplugging the rear camera hides
     * its choice, and the camera's "no rear camera" error (16) brings the front picture back.
     */
    @Test
    public void switchesCamerasAndFallsBackToFront() throws Exception {
        PreviewActivity activity = open();
        final View rear = activity.findViewById(R.id.tv_rear_camera);
        waitFor("the rear choice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rear.getVisibility() == View.VISIBLE;
            }
        });
        tap(activity, R.id.tv_rear_camera);
        // 160x120 is the rear photo's size, so the stream was rebuilt for the rear camera.
        waitForSize(activity, 160, 120);
        // Lets the selected state settle after the picture size changes.
        TestHost.runFor(300);
        assertTrue(rear.isSelected());
        tap(activity, R.id.tv_front_camera);
        waitForSize(activity, 320, 240);
        TestHost.runFor(300);
        assertTrue(activity.findViewById(R.id.tv_front_camera).isSelected());

        tap(activity, R.id.tv_rear_camera);
        waitForSize(activity, 160, 120);
        // Unplugged while the rear picture is shown, so the toast, the hidden choice and the fall
        // back to front are all triggered from that state.
        camera.setRearCamera(false);
        waitForToast(activity.getString(R.string.rear_camera_offline));
        assertFalse(rear.isShown());
        waitForSize(activity, 320, 240);
        // The reply to the rear stream request carries error 16.
        assertTrue(replies.contains("OPEN_PULL_RT_STREAM 16"));
        assertTrue(player(activity).isPlaying());
    }

    /** Full screen moves the player to the landscape frame; back returns to portrait. */
    @Test
    public void fullScreenMovesPlayerAndBackReturns() throws Exception {
        PreviewActivity activity = open();
        IjkVideoView player = player(activity);
        tap(activity, R.id.iv_fullscreen);
        // The tap only requests landscape; rotate() then applies the new configuration so the
        // layout actually changes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        rotate("+land");
        assertSame(activity.findViewById(R.id.fl_player_fullsrceen), player.getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_full_screen).getVisibility());
        // Right after the switch the full-screen button is disabled; 700 ms later the back button
        // is enabled.
        assertFalse(activity.findViewById(R.id.iv_fullscreen).isEnabled());
        TestHost.runFor(700);
        assertTrue(activity.findViewById(R.id.iv_back_fullscreen).isEnabled());

        // In full screen, back turns to portrait instead of closing the activity.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        rotate("+port");
        assertSame(activity.findViewById(R.id.fl_player_normal), player.getParent());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_full_screen).getVisibility());
        // The same player view kept playing through both moves.
        assertTrue(player.isPlaying());
    }

    /** The phone turns the screen as the activity asked. */
    private void rotate(String qualifiers) {
        // Qualifiers starting with "+" are added to the current ones, changing only the
        // orientation.
        RuntimeEnvironment.setQualifiers(qualifiers);
        preview.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // Gives the activity a moment to handle the new configuration.
        TestHost.runFor(50);
    }

    /** Settings are locked while recording; otherwise the button opens them. */
    @Test
    public void settingsButtonOpensSettingsUnlessRecording() throws Exception {
        PreviewActivity activity = open();
        waitForRecording(activity, true);
        tap(activity, R.id.iv_set);
        // Settings are refused with a dialog naming recording_cannot_set.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView())
                .contains(activity.getString(R.string.recording_cannot_set)));
        // No activity was started while recording.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        tap(activity, R.id.ll_record);
        waitForRecording(activity, false);
        tap(activity, R.id.iv_set);
        assertEquals(DeviceSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** When the camera is lost and the phone gives up, the preview closes. */
    @Test
    public void losingConnectionClosesPreview() throws Exception {
        final PreviewActivity activity = open();
        // Stopping the camera cuts the connection; the page stays open until the dialog is
        // confirmed.
        camera.stop();
        TestHost.waitForDialog(activity.getString(R.string.connection_timeout));
        assertFalse(activity.isFinishing());
        TestHost.tapInDialog(activity.getString(R.string.confirm));
        assertTrue(activity.isFinishing());
    }

    /**
     * The camera's "cannot open the stream" error (17) stops the preview and is not
     * retried by the close reply; the camera buttons then work again.
     */
    @Test
    public void streamOpenErrorStopsPreviewUntilNextSwitch() throws Exception {
        final PreviewActivity activity = open();
        // An error reply built by hand and dispatched on the same bus the app listens to, so it
        // arrives like a camera reply and the observer logs it as "OPEN_RT_STREAM 17".
        CmdInfo error = new CmdInfo();
        error.setTopic("OPEN_RT_STREAM");
        error.setErrorType(17);
        error.setParams(new HashMap<String, String>());
        CommandBus.getInstance().dispatch(error);
        waitForToast(activity.getString(R.string.preview_failed));
        waitFor("the close reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.contains("CLOSE_RT_STREAM 0");
            }
        });
        // Long enough that a retry of the failed open would have started receiving.
        TestHost.runFor(1000);
        assertFalse(LiveStreamManager.getInstance(0).isReceiving());
        assertFalse(player(activity).isPlaying());
        // Cleared so the next wait sees only the close caused by the tap below.
        replies.clear();
        tap(activity, R.id.tv_rear_camera); // closes, and the failed open is not rebuilt
        waitFor("the close reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.contains("CLOSE_RT_STREAM 0");
            }
        });
        TestHost.runFor(1000);
        assertFalse(player(activity).isPlaying());
        tap(activity, R.id.tv_rear_camera); // the switch flag was released
        // The picture that comes back is 320x240, the front photo's size.
        waitForSize(activity, 320, 240);
    }
}
