/*
 * Robolectric tests that write AVI files into the phone's app folder or onto the camera card, open
 * an Album tab list through the shared Album helpers, play a row and then act on the player that
 * opens. The exercise and rotate helpers serve both play tests, and the download helper serves the
 * download test. Every expected length comes from frames divided by frame rate, so 50 frames at 10
 * fps shows as 00:05. Each test keeps its own order: files first, then the list, then the player.
 */
package com.dalrivo.smarthelmet.playback;

import static com.dalrivo.smarthelmet.TestHost.dialogShows;
import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.tapInDialog;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static com.dalrivo.smarthelmet.TestHost.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.ProgressBar;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.page.activity.VideoCutActivity;
import com.dalrivo.smarthelmet.page.activity.videoplayer.DeviceVideoPlayActivity;
import com.dalrivo.smarthelmet.page.activity.videoplayer.LocalVideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Playing, downloading, deleting, sharing and cutting videos from the Album tab. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends Album {

    /**
     * Prepares, shows the length, plays, pauses (also across leaving and coming back), seeks with
     * the bar, goes to the next and back, turns to full screen and back. first (length firstLength) is followed by second in the list.
     */
    private static void exercise(ActivityController<? extends Activity> c, String first, String firstLength,
                                 String second, String secondLength) {
        // The controller is passed in, not just the activity, because the pause and resume cycle
        // and the rotations below must go through it.
        Activity a = c.get();
        waitPlaying(a, first, firstLength);
        tap(a, R.id.iv_play_normal);
        assertFalse(player(a).isPlaying());
        assertShown(a, R.id.iv_play_icon, true);
        c.pause().resume(); // paused stays paused when the user comes back
        assertFalse(player(a).isPlaying());
        // The assertions that follow treat bar progress 2 as two seconds: once the bar is let go,
        // playback resumes at or past 2000 ms.
        drag(a.findViewById(R.id.seek_bar_progress_normal), 2);
        assertTrue(player(a).isPlaying());
        assertTrue(player(a).getCurrentPosition() >= 2000);
        // Going next and then back checks both directions and ends on the first file again, ready
        // for the full-screen part.
        tap(a, R.id.iv_next_normal);
        waitPlaying(a, second, secondLength);
        tap(a, R.id.iv_last_normal);
        waitPlaying(a, first, firstLength);

        // The toggle only requests landscape. Robolectric does not turn the screen, so rotate
        // sends the configuration change the phone would send.
        tap(a, R.id.iv_fullscreen_toggle);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        rotate(c, "+land");
        // Waits rather than asserts, because the player moves into the full-screen frame and its
        // back button is enabled only after the configuration change is handled.
        waitFor("full screen playing", () -> player(a).getParent() == a.findViewById(R.id.fl_player_fullsrceen)
                && player(a).isPlaying() && a.findViewById(R.id.iv_back_fullscreen).isEnabled());
        assertShown(a, R.id.rl_full_screen, true);
        tap(a, R.id.iv_back_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate(c, "+port");
        waitFor("normal screen playing", () -> player(a).getParent() == a.findViewById(R.id.fl_player_normal)
                && player(a).isPlaying() && a.findViewById(R.id.iv_fullscreen_toggle).isEnabled());
        assertShown(a, R.id.rl_full_screen, false);
    }

    /** The phone turns the screen as the activity asked. */
    private static void rotate(ActivityController<? extends Activity> c, String qualifiers) {
        // A qualifier string that starts with "+" is added on top of the current qualifiers, so
        // the tall test screen stays and only the orientation flips.
        RuntimeEnvironment.setQualifiers(qualifiers);
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** A phone video plays, pauses, seeks, goes to the next file and to full screen. */
    @Test
    public void playsPhoneVideo() throws Exception {
        // 50 and 80 frames at 10 fps give 00:05 and 00:08.
        phoneVideo("VID_20240101090000.avi", 50);
        phoneVideo("VID_20240101091000.avi", 80);
        FileListActivity list = phoneList();
        List<String> names = names(list);
        // The phone list's order is not assumed: each length is picked by whether the name
        // contains "0900", which marks the 50-frame file.
        String first = names.get(0);
        String second = names.get(1);
        exercise(play(list, first), first, first.contains("0900") ? "00:05" : "00:08",
                second, second.contains("0900") ? "00:05" : "00:08");
    }

    /** A camera video plays from the camera's list the same way. */
    @Test
    public void playsCameraVideo() throws Exception {
        // Ages of 2 and 1 minutes make 091000 the newer file. The test expects it first, with
        // 090000 as its next.
        cardVideo("VID_20240101_090000.AVI", 50, 2);
        cardVideo("VID_20240101_091000.AVI", 80, 1);
        FileListActivity list = cameraList();
        exercise(play(list, "VID_20240101_091000.AVI"), "VID_20240101_091000.AVI", "00:08",
                "VID_20240101_090000.AVI", "00:05");
    }

    /**
     * Downloading a camera video (normal and emergency) shows the progress; the file is in
     * the app's video folder, listed on the phone and plays there. Cancel, allowed once a second's
     * frames came, leaves no file, nor does closing the player during a download.
     */
    @Test
    public void downloadsCameraVideo() throws Exception {
        // The files last 3 s (30 frames), 2 s (20 frames, emergency) and 10 s (100 frames). The
        // long one gives time to try cancelling mid-download.
        cardVideo("VID_20240101_090000.AVI", 30, 3);
        cardVideo("VID_20240101_091000_EME.AVI", 20, 2);
        cardVideo("VID_20240101_092000.AVI", 100, 1);
        FileListActivity list = cameraList();
        ActivityController<DeviceVideoPlayActivity> pc = play(list, "VID_20240101_090000.AVI");
        DeviceVideoPlayActivity p = pc.get();
        waitPlaying(p, "VID_20240101_090000.AVI", "00:03");
        // The first download runs to the end, so exactly one file, holding all 30 frames, must be
        // in Download.
        download(p);
        waitForToast(p.getString(R.string.download_complete));
        File[] normal = videoDir("Download").listFiles();
        assertEquals(1, normal.length);
        assertEquals(30, frames(normal[0]));

        tap(p, R.id.iv_last_normal);
        waitPlaying(p, "VID_20240101_092000.AVI", "00:10");
        download(p);
        // The refusal shows as the dialod_wait toast, and the dialog stays open for the later
        // cancel.
        tapInDialog(p.getString(R.string.cancel)); // refused until a second's frames (the frame rate) came
        waitForToast(p.getString(R.string.dialod_wait));
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_progress_bar);
        // One second is 10 of 100 frames, or 10%. Waiting for 30% puts the second cancel safely
        // past that point, and the dialog must show the same percentage.
        waitFor("30%", () -> bar.getProgress() >= 30);
        assertTrue(dialogShows(bar.getProgress() + "%"));
        tapInDialog(p.getString(R.string.cancel));
        // Going back to one file means only the completed first download remains.
        waitFor("the partial file deleted", () -> videoDir("Download").listFiles().length == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        download(p); // the player closes during the download: no partial file stays
        // A count of 2 proves a partial file exists before the player is closed.
        waitFor("a partial file", () -> videoDir("Download").listFiles().length == 2);
        pc.pause().stop().destroy();
        waitFor("the partial file deleted", () -> videoDir("Download").listFiles().length == 1);
        // Clears earlier toasts so the next download_complete wait cannot match the first
        // download's toast.
        ShadowToast.reset();
        DeviceVideoPlayActivity e = this.<DeviceVideoPlayActivity>play(list, "VID_20240101_091000_EME.AVI").get();
        waitPlaying(e, "VID_20240101_091000_EME.AVI", "00:02");
        download(e);
        waitForToast(p.getString(R.string.download_complete));
        // Emergency videos land in Record, not Download. Its 20 frames play as 00:02 on the phone
        // below.
        File[] emergency = videoDir("Record").listFiles();
        assertEquals(1, emergency.length);
        assertEquals(20, frames(emergency[0]));

        // The phone list is opened after both downloads, so it must list the downloaded normal
        // video.
        FileListActivity phone = phoneList();
        assertTrue(names(phone).contains(normal[0].getName()));
        LocalVideoPlayerActivity local = this.<LocalVideoPlayerActivity>play(phone, emergency[0].getName()).get();
        waitPlaying(local, emergency[0].getName(), "00:02");
    }

    /** Taps download, agrees and waits for the download dialog. */
    private static void download(Activity p) {
        // Download asks for confirmation first, then opens a progress dialog titled download_file,
        // which callers wait for before tapping cancel or waiting for the toast.
        tap(p, R.id.fl_download);
        tapInDialog(p.getString(R.string.confirm));
        waitFor("the download dialog", () -> dialogShows(p.getString(R.string.download_file)));
    }

    /** Deleting from either player removes the file from its list (and the camera's card). */
    @Test
    public void deletesFromBothPlayers() throws Exception {
        // 20 frames at 10 fps, so every player here shows 00:02. Each list gets two files, so a
        // row is still left after each delete.
        File phoneFile = phoneVideo("VID_20240101090000.avi", 20);
        phoneVideo("VID_20240101091000.avi", 20);
        File cardFile = cardVideo("VID_20240101_090000.AVI", 20, 2);
        cardVideo("VID_20240101_091000.AVI", 20, 1);

        FileListActivity phone = phoneList();
        LocalVideoPlayerActivity local = this.<LocalVideoPlayerActivity>play(phone, phoneFile.getName()).get();
        waitPlaying(local, phoneFile.getName(), "00:02");
        tap(local, R.id.fl_delete);
        tapInDialog(local.getString(R.string.confirm));
        // The phone player's finish is asserted right after confirming, and the file is already
        // gone. The camera player's finish below is waited for instead.
        assertTrue(local.isFinishing());
        assertFalse(phoneFile.exists());
        waitFor("the row gone", () -> !names(phone).contains(phoneFile.getName()));

        FileListActivity list = cameraList();
        DeviceVideoPlayActivity device = this.<DeviceVideoPlayActivity>play(list, cardFile.getName()).get();
        waitPlaying(device, cardFile.getName(), "00:02");
        tap(device, R.id.fl_delete);
        tapInDialog(device.getString(R.string.confirm));
        waitFor("the player closed", device::isFinishing);
        assertFalse(cardFile.exists());
        waitFor("the row gone", () -> !names(list).contains(cardFile.getName()));
    }

    /** Sharing a phone video offers it to other apps as a video. */
    @Test
    public void sharesPhoneVideo() throws Exception {
        File video = phoneVideo("VID_20240101090000.avi", 20);
        // The active network is given the internet capability before share is tapped, so the share
        // runs with a network that reports internet.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        LocalVideoPlayerActivity p = this.<LocalVideoPlayerActivity>play(phoneList(), video.getName()).get();
        tap(p, R.id.fl_share);
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the video.
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI string is the assertion message, so a failure shows the URI actually sent. The
        // URI must use the app's FileProvider authority and end with the file name.
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.dalrivo.smarthelmet.fileprovider/")
                && uri.toString().endsWith(video.getName()));
    }

    /** A cut clip has the chosen length (from the first frame at 1 s) and is listed on the phone. */
    @Test
    public void cutsPhoneVideo() throws Exception {
        // 75 frames at 15 fps is 5 s. Cutting from 1 s to 3 s keeps 2 s, which is 30 frames at 15
        // fps.
        File video = TestHost.writeAvi(new File(videoDir("Download"), "VID_20240101090000.avi"), 75, 15);
        FileListActivity phone = phoneList();
        LocalVideoPlayerActivity p = this.<LocalVideoPlayerActivity>play(phone, video.getName()).get();
        tap(p, R.id.fl_film_edit);
        VideoCutActivity cut = this.<VideoCutActivity>follow(p).get();
        // The save button being enabled shows the cut screen has loaded the video, so the bars can
        // be dragged.
        waitFor("the cut screen ready", () -> cut.findViewById(R.id.btn_cut_save).isEnabled());
        drag(cut.findViewById(R.id.sb_cut_start), 1);
        drag(cut.findViewById(R.id.sb_cut_end), 3);
        assertEquals(cut.getString(R.string.video_cut_length, "00:02"), text(cut, R.id.tv_cut_length));
        tap(cut, R.id.btn_cut_save);
        waitFor("the clip saved", cut::isFinishing);
        // Clips go to the cut folder. Exactly one clip, 30 frames long, must be there.
        File[] clips = videoDir("cut").listFiles();
        assertEquals(1, clips.length);
        assertEquals(30, frames(clips[0]));
        waitFor("the clip listed", () -> names(phone).contains(clips[0].getName()));
    }
}
