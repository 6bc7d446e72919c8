/*
 * Plays a local video and cuts a chosen span of it into a new AVI file. When the player is
 * prepared, onPrepared sizes both seek bars in whole seconds. The bar listener keeps start at or
 * before end, refreshes the labels through putRange, and seeks the player when a bar is released.
 * save turns the bars into milliseconds, runs cut on a worker thread, and hands the result back to
 * the UI thread through onCutDone. cut walks the RIFF chunks of the source (readAvi), maps the
 * time span to frame indexes, and copies those JPEG frames through AviWrapper (writeAvi), so only
 * MJPEG AVI sources can succeed.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.player.AviWrapper;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.widget.view.IJKVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simple.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Cuts a part out of a local video: plays it, lets the user pick a start and an end (in whole
 * seconds; the end bar at its maximum means the end of the file) and writes the frames in between
 * as a new MJPEG AVI under video/<uuid>/<camera dir>/cut.
 */
public class VideoCutActivity extends BaseActivity {

    /**
     * Intent extra keys written by initIntent and read back in initData.
     */
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_PATH = "path";
    /** Stream type of a JPEG frame for the muxers. */
    private static final int STREAM_TYPE_JPEG = 2;

    private IJKVideoPlayer mVideoView;
    private TextView nameTv;
    private TextView startTimeTv;
    private TextView endTimeTv;
    private TextView lengthTv;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;
    private Button saveBtn;

    /**
     * Display name; when it is empty the label shows mPath instead.
     */
    private String mName;
    private String mPath;
    /**
     * Length in milliseconds from the player, set in onPrepared; it stays 0 until then, and a 0
     * keeps both bars disabled.
     */
    private long mDuration;
    /**
     * True from the moment save starts the worker until onCutDone. Both run on the UI thread, so
     * this blocks a second tap and stops onPrepared from re-enabling the button during a cut.
     */
    private boolean isSaving;

    /**
     * path is the local file that is played and cut; name is only the label.
     */
    public static Intent initIntent(Context context, String name, String path) {
        Intent intent = new Intent(context, VideoCutActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PATH, path);
        return intent;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_video_cut;
    }

    @Override
    protected void initView() {
        super.initView();
        setTitleContent(getString(R.string.video_cut));
        mVideoView = findViewById(R.id.video_cut_player);
        nameTv = findViewById(R.id.tv_cut_name);
        startTimeTv = findViewById(R.id.tv_cut_start_time);
        endTimeTv = findViewById(R.id.tv_cut_end_time);
        lengthTv = findViewById(R.id.tv_cut_length);
        startSeekBar = findViewById(R.id.sb_cut_start);
        endSeekBar = findViewById(R.id.sb_cut_end);
        saveBtn = findViewById(R.id.btn_cut_save);

        // The range can be chosen once the player knows the length.
        startSeekBar.setEnabled(false);
        endSeekBar.setEnabled(false);
        startSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        endSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        mName = getIntent().getStringExtra(EXTRA_NAME);
        mPath = getIntent().getStringExtra(EXTRA_PATH);
        nameTv.setText(TextUtils.isEmpty(mName) ? mPath : mName);
        // mDuration is still 0 here, so the labels read zero until onPrepared fills in the bars.
        putRange();

        mVideoView.setPath(mPath);
        mVideoView.setRealTime(false);
        mVideoView.setVideoListener(videoListener);
        // A load failure only shows a toast. The bars stay disabled and both read 0, so save stops
        // at its range check.
        try {
            mVideoView.load();
            mVideoView.start();
        } catch (IOException e) {
            LogUtil.e("VideoCut load " + mPath + ": " + e.getMessage());
            ToastUtil.show(getActivityForNotNull(), getString(R.string.play_error));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stop();
        mVideoView.release();
    }

    private final IJKVideoPlayer.VideoListener videoListener = new IJKVideoPlayer.VideoListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            // Seconds are truncated: 12,345 ms gives bars of 0..12, and the end bar starts at 12,
            // which getEndMs reads as the full 12,345 ms.
            mDuration = mVideoView.getDuration();
            int seconds = (int) (mDuration / 1000);
            startSeekBar.setMax(seconds);
            endSeekBar.setMax(seconds);
            startSeekBar.setProgress(0);
            endSeekBar.setProgress(seconds);
            // A zero length keeps the range and the button disabled. isSaving keeps the button off
            // if the player prepares again during a cut.
            startSeekBar.setEnabled(mDuration > 0);
            endSeekBar.setEnabled(mDuration > 0);
            saveBtn.setEnabled(mDuration > 0 && !isSaving);
            putRange();
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        }

        @Override
        public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        }

        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
        }

        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.play_error));
            return true;
        }

        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            return false;
        }
    };

    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes, including the push-along below and the setup in onPrepared,
            // are ignored, so they neither recurse nor re-clamp.
            if (!fromUser) {
                return;
            }
            // The start never passes the end: dragging one bar past the other pushes it along.
            if (seekBar == startSeekBar && progress > endSeekBar.getProgress()) {
                // Example: with the end at 5 s, dragging the start to 8 s moves the end to 8 s,
                // and the length reads 0.
                endSeekBar.setProgress(progress);
            } else if (seekBar == endSeekBar && progress < startSeekBar.getProgress()) {
                startSeekBar.setProgress(progress);
            }
            putRange();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Shows the picked point.
            long position = seekBar == startSeekBar ? getStartMs() : getEndMs();
            mVideoView.seekTo(position);
        }
    };

    private long getStartMs() {
        // Converts bar seconds to milliseconds; the 1000L keeps the product a long.
        return startSeekBar.getProgress() * 1000L;
    }

    private long getEndMs() {
        // At its maximum, the end bar stands for the true length, so the trailing fraction of a
        // second is kept. Below the maximum, whole seconds are used.
        return endSeekBar.getProgress() >= endSeekBar.getMax() ? mDuration : endSeekBar.getProgress() * 1000L;
    }

    private void putRange() {
        long startMs = getStartMs();
        long endMs = getEndMs();
        // Labels use whole seconds, and the length is clamped at 0.
        startTimeTv.setText(Constants.getTimeFormatValue((int) (startMs / 1000)));
        endTimeTv.setText(Constants.getTimeFormatValue((int) (endMs / 1000)));
        lengthTv.setText(getString(R.string.video_cut_length,
                Constants.getTimeFormatValue((int) (Math.max(0, endMs - startMs) / 1000))));
    }

    private void save() {
        // Ignores taps while a cut is running.
        if (isSaving) {
            return;
        }
        final long startMs = getStartMs();
        final long endMs = getEndMs();
        // Start and end on the same second is refused before any work starts.
        if (endMs <= startMs) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.video_cut_range_error));
            return;
        }
        isSaving = true;
        saveBtn.setEnabled(false);
        mVideoView.pause();
        DialogUtil.showLoadingDialog(getActivityForNotNull(), "");

        // The worker gets only these finals and static methods; it touches no view or field.
        final String source = mPath;
        final String target = createTargetPath(source);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = cut(source, target, startMs, endMs);
                // The result goes back to the UI thread, where isSaving and the views may be
                // touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCutDone(success);
                    }
                });
            }
        }, "VideoCut").start();
    }

    private void onCutDone(boolean success) {
        isSaving = false;
        DialogUtil.dismissLoadingDialog();
        if (success) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.video_cut_success));
            // Posts under the FILE_REFRESH tag so that subscribers to that tag learn of the new
            // file; finishing then releases the player in onDestroy.
            EventBus.getDefault().post("", "FILE_REFRESH");
            finish();
        } else {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.save_fail));
            // On failure the screen stays open with the same range so the user can retry.
            saveBtn.setEnabled(true);
        }
    }

    /**
     * video/<uuid>/<Media|RMedia>/cut/<source name>_<yyyyMMddHHmmss>.<source extension>
     */
    private static String createTargetPath(String source) {
        // Any source path containing RMedia is filed under RMedia; every other path goes under
        // Media.
        String cameraDir = source.contains("RMedia") ? "RMedia" : "Media";
        String dir = Constants.splicingFilePath("video" + File.separator + BaseApplication.getInstance().getUUID(),
                cameraDir, Constants.PATH_CUT);
        String name = new File(source).getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 counts as no extension. Example: VID_0001.AVI gives the base VID_0001
        // and the extension .AVI.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        return dir + File.separator + base + "_" + Constants.formatYMD_HMS(new Date()) + extension;
    }

    // ------------------------------------------------------------------ cutting (worker thread)

    /**
     * Writes the JPEG frames of [startMs, endMs) of the MJPEG AVI source into target. A failed cut
     * leaves no file behind.
     */
    private static boolean cut(String source, String target, long startMs, long endMs) {
        boolean success = false;
        RandomAccessFile file = null;
        try {
            // A source shorter than the 72-byte header makes readAvi throw EOFException, which is
            // caught below as a failure.
            file = new RandomAccessFile(source, "r");
            Clip clip = readAvi(file);
            // Null means the file is not RIFF/AVI. A zero frame time would divide by zero below.
            if (clip != null && clip.usPerFrame > 0 && !clip.offsets.isEmpty()) {
                // Both ends round up: first is the first frame starting at or after startMs, and
                // last is the first frame at or after endMs (exclusive), capped at the frame
                // count. Example at 33,333 µs per frame for 2,000–5,000 ms: first = 2,033,332 /
                // 33,333 = 61 and last = 5,033,332 / 33,333 = 151, so frames 61..150 are written.
                int first = (int) ((startMs * 1000 + clip.usPerFrame - 1) / clip.usPerFrame);
                int last = (int) Math.min(clip.offsets.size(), (endMs * 1000 + clip.usPerFrame - 1) / clip.usPerFrame);
                if (first < last) {
                    success = writeAvi(file, clip, first, last, target);
                }
            }
        } catch (IOException e) {
            LogUtil.e("VideoCut " + source + ": " + e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Checked after the source is closed. An output that exists but is empty also counts as a
        // failure, even when writeAvi returned true.
        File out = new File(target);
        if (!success || out.length() == 0) {
            if (out.exists() && !out.delete()) {
                LogUtil.e("VideoCut: cannot delete " + target);
            }
            return false;
        }
        return true;
    }

    private static boolean writeAvi(RandomAccessFile file, Clip clip, int first, int last, String target) throws IOException {
        // The first frame is read once to check the format, then reused as the first write.
        byte[] frame = readFrame(file, clip, first);
        if (!isJpeg(frame)) {
            return false; // only MJPEG can be written frame by frame
        }
        AviWrapper avi = new AviWrapper();
        if (!avi.create()) {
            return false;
        }
        avi.setPath(target);
        // The frame rate is 1,000,000 / µs per frame, rounded and at least 1. Example: 33,333 µs
        // gives 30; a frame time of 3 s rounds to 0 and becomes 1.
        avi.configureVideo(Math.max(1, Math.round(1000000f / clip.usPerFrame)), clip.width, clip.height);
        avi.startRecording();
        boolean success = true;
        try {
            // The loop stops at the first failed write and reports false.
            for (int i = first; i < last && success; i++) {
                byte[] data = i == first ? frame : readFrame(file, clip, i);
                if (data.length > 0) { // an empty chunk only repeats the previous frame
                    success = avi.write(STREAM_TYPE_JPEG, data);
                }
            }
        } finally {
            // This runs on exceptions from readFrame too, so recording stops and the wrapper is
            // closed before cut deletes the output.
            if (avi.isRecording()) {
                avi.stopRecording();
            }
            avi.close();
        }
        return success;
    }

    private static byte[] readFrame(RandomAccessFile file, Clip clip, int index) throws IOException {
        // readAvi keeps only chunks whose declared size fits inside the file at parse time.
        byte[] data = new byte[clip.sizes.get(index)];
        file.seek(clip.offsets.get(index));
        file.readFully(data);
        return data;
    }

    private static boolean isJpeg(byte[] data) {
        // Checks for the JPEG start-of-image marker FF D8; the masks turn signed bytes into
        // 0..255.
        return data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    /** Where the video frames of a file lie, and their rate. */
    private static final class Clip {
        /**
         * offsets and sizes are parallel lists with one entry per video chunk, in file order.
         * Index i is frame i, so a frame index also gives a time of i × usPerFrame µs.
         */
        long usPerFrame;
        int width;
        int height;
        final List<Long> offsets = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();
    }

    /**
     * MJPEG AVI (null for any other file): µs per frame at byte 32, width and height at 64 and 68,
     * then the video chunks (##dc / ##db of the first video stream) inside LIST movi, in file order.
     */
    private static Clip readAvi(RandomAccessFile file) throws IOException {
        // 72 bytes reach through the height field at bytes 68..71.
        byte[] head = new byte[72];
        file.seek(0);
        file.readFully(head);
        if (!fourcc(head, 0).equals("RIFF") || !fourcc(head, 8).equals("AVI ")) {
            return null;
        }
        Clip clip = new Clip();
        // These are unsigned 32-bit values; width and height are cast to int.
        clip.usPerFrame = le32(head, 32);
        clip.width = (int) le32(head, 64);
        clip.height = (int) le32(head, 68);

        byte[] header = new byte[12];
        String videoId = null;
        long length = file.length();
        // The walk starts at 12, just past RIFF, its size, and AVI.
        long position = 12;
        // Each pass needs a full 8-byte chunk header, so the loop ends at a truncated header.
        while (position + 8 <= length) {
            file.seek(position);
            file.readFully(header, 0, 8);
            String id = fourcc(header, 0);
            long size = le32(header, 4);
            if (id.equals("LIST") && position + 12 <= length) {
                file.readFully(header, 8, 4);
                String type = fourcc(header, 8);
                // movi and rec lists are entered by skipping only their 12-byte header, so their
                // child chunks are visited next. Every other LIST, such as hdrl, is skipped whole
                // by the step below.
                if (type.equals("movi") || type.equals("rec ")) {
                    position += 12; // enter the list
                    continue;
                }
            } else if ((id.endsWith("dc") || id.endsWith("db")) && (videoId == null || videoId.equals(id))
                    && position + 8 + size <= length) {
                // The first dc/db chunk fixes the stream id (for example 00dc), and chunks of any
                // other stream are ignored. A chunk whose data would run past the end of the file
                // is not kept. Size-0 chunks are kept, so frame indexes stay in step with time.
                videoId = id;
                // The offset points past the 8-byte chunk header, to the frame data.
                clip.offsets.add(position + 8);
                clip.sizes.add((int) size);
            }
            // Chunks are padded to an even length: a 33-byte chunk advances 8 + 33 + 1 = 42 bytes.
            position += 8 + size + (size & 1);
        }
        return clip;
    }

    private static String fourcc(byte[] b, int offset) {
        // Each byte becomes one char from 0 to 255, so any four bytes compare as a four-letter id.
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            c[i] = (char) (b[offset + i] & 0xff);
        }
        return new String(c);
    }

    private static long le32(byte[] b, int offset) {
        // Little-endian and unsigned: bytes 35 82 00 00 give 0x8235 = 33,333. The 0xffL masks stop
        // sign extension and keep the result in 0..4,294,967,295.
        return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8
                | (b[offset + 2] & 0xffL) << 16 | (b[offset + 3] & 0xffL) << 24;
    }
}
