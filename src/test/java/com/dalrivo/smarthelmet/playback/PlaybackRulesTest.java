package com.dalrivo.smarthelmet.playback;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static com.dalrivo.smarthelmet.TestHost.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.SeekBar;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.page.activity.videoplayer.LocalVideoPlayerActivity;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.widget.dialog.DownloadDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

/** Rules the playback jobs rest on: the time labels and bars, the choice of the next file, the download dialog's file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest extends Album {

    /** Lengths and positions read minutes:seconds in any time zone; the bars count seconds. */
    @Test
    public void timesAreMinutesAndSeconds() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+05:30
        try {
            File video = TestHost.writeAvi(new File(videoDir("Download"), "VID_20240101090000.avi"), 65, 1);
            LocalVideoPlayerActivity p = this.<LocalVideoPlayerActivity>play(phoneList(), video.getName()).get();
            waitPlaying(p, video.getName(), "01:05");
            SeekBar bar = p.findViewById(R.id.seek_bar_progress_normal);
            assertEquals(65, bar.getMax());
            drag(bar, 63);
            waitFor("01:03", () -> "01:03".equals(text(p, R.id.tv_current_time_normal)));
            waitFor("the end", () -> !player(p).isPlaying() && "01:05".equals(text(p, R.id.tv_current_time_normal))
                    && bar.getProgress() == 65);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A download dialog given a file without a path closes at once. */
    @Test
    public void downloadDialogWithoutPathCloses() throws Exception {
        phoneVideo("VID_20240101090000.avi", 20);
        FileListActivity list = phoneList();
        DownloadDialog dialog = DownloadDialog.newInstance(new FileInfo());
        dialog.show(list.getSupportFragmentManager(), "DownloadDialog");
        TestHost.runFor(100);
        assertFalse(dialog.isAdded());
    }

    /**
     * Previous and next move through the videos of the list the player was opened from (not the
     * phone's photos); before the first and after the last they say so and stay.
     */
    @Test
    public void nextAndPreviousStayInTheVideoList() throws Exception {
        phoneVideo("VID_20240101090000.avi", 20);
        phoneVideo("VID_20240101091000.avi", 30);
        TestHost.writeJpeg(new File(Constants.splicingFilePath("image" + File.separator
                + BaseApplication.getInstance().getUUID(), "Media", "Download"), "IMG_20240101090000.jpg"), 0x3366cc);
        FileListActivity list = phoneList();
        List<String> names = names(list);
        String first = names.get(0);
        String last = names.get(1);
        LocalVideoPlayerActivity p = this.<LocalVideoPlayerActivity>play(list, first).get();
        String firstLength = first.contains("0900") ? "00:02" : "00:03";
        String lastLength = last.contains("0900") ? "00:02" : "00:03";
        waitPlaying(p, first, firstLength);
        TestHost.runFor(300); // the list has answered
        tap(p, R.id.iv_last_normal);
        waitForToast(p.getString(R.string.is_first_file));
        tap(p, R.id.iv_next_fullscreen);
        waitPlaying(p, last, lastLength);
        tap(p, R.id.iv_next_normal);
        waitForToast(p.getString(R.string.is_last_file));
        waitPlaying(p, last, lastLength);
    }
}
