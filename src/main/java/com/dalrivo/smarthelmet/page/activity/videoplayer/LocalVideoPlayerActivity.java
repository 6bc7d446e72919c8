/*
 * Plays one local video file in a player view that both the normal and fullscreen layouts mirror,
 * and offers pause, seek, share and delete for that file. putFileInfo shows the name and loads and
 * starts the player, and a 500 ms timer then pushes position and play state to the views on the
 * main thread. onPrepared sets the duration and seek bar range, and it consumes any position saved
 * before a rotation. A rotation releases the player and keeps its position, then putFileInfo
 * rebuilds it and the saved position is restored once it is prepared. Choosing a new file follows
 * the same release-and-reload path, without a saved position.
 */
package com.dalrivo.smarthelmet.page.activity.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.corelink.widget.utils.DialogUtil;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.widget.view.IJKVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LocalVideoPlayerActivity extends BaseVideoPlayerActivity {

    /**
     * Created in startTimer and cancelled in stopTimer; null whenever no timer is running.
     */
    private Timer timer;
    /**
     * Play state taken just before a forced pause (onPause or the delete dialog), so the matching
     * resume can start the video again only if it was playing.
     */
    private boolean wasPlaying;
    /**
     * Position in milliseconds saved before a rotation releases the player; 0 means nothing to
     * restore, and onPrepared resets it to 0 after seeking.
     */
    private long currentPosition;
    /**
     * Packs the file under the extra key "fileInfo" into an Intent that opens this activity.
     */
    public static Intent initIntent(Context context, FileInfo fileInfo) {
        Intent intent = new Intent(context, LocalVideoPlayerActivity.class);
        intent.putExtra("fileInfo", fileInfo);
        return intent;
    }

    @Override
    protected void initView() {
        // Assigned before calling the base initView, so any use there already sees the local
        // source.
        fileFrom = "FILE_FROM_LOCAL";
        super.initView();

        putFileInfo();
        // Started after the player is loaded, so the first tick already has a player to query.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read before pause(), because isPlaying() reports false once the player is paused.
        wasPlaying = mVideoView.isPlaying();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plays on when it played before onPause or was still loading, not after a pause or
        // behind a dialog.
        if (wasPlaying || mVideoView.getDuration() == 0) {
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The timer is cancelled before the release, so no new progress ticks get scheduled
        // against a player being torn down.
        stopTimer();
        releasePlayer();
    }

    /**
     * 显示文件名称，初始化播放器
     */
    private void putFileInfo() {
        nameNormalTv.setText(fileInfo.getName());
        nameFullscreenTv.setText(fileInfo.getName());

        initPlayer();
    }

    private void initPlayer() {
        mVideoView.setPath(fileInfo.getPath());
        mVideoView.setRealTime(false);
        mVideoView.setVideoListener(videoListener);
        // If load() throws, start() is skipped and only a toast is shown; the timer keeps ticking,
        // but putProgress does nothing while the duration is 0.
        try {
            mVideoView.load();
            mVideoView.start();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.show(getActivityForNotNull(), getString(R.string.play_error));
        }
    }

    /**
     * Player callbacks; only prepare and completion touch the UI, and the other callbacks do
     * nothing.
     */
    IJKVideoPlayer.VideoListener videoListener = new IJKVideoPlayer.VideoListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            maskView.setVisibility(View.GONE);
            playIconIv.setVisibility(View.GONE);
            playNormalIv.setSelected(true);
            playFullscreenIv.setSelected(true);

            // Duration arrives in milliseconds, and putDuration turns it into text plus a seek bar
            // range in whole seconds.
            putDuration(mVideoView.getDuration());
            // Example: a rotation at 42,500 ms stores 42500, and the rebuilt player seeks there;
            // the reset to 0 makes a later prepare start from the beginning.
            if (currentPosition != 0) {
                mVideoView.seekTo(currentPosition);
                currentPosition = 0;
            } else {
                progressNormalSeekBar.setProgress(0);
                progressFullscreenSeekBar.setProgress(0);
            }

            // The rotation flag is set outside this class; the pause is posted 300 ms after
            // prepare rather than done at once, and the flag is cleared only when that pause runs.
            if (hasToPauseAfterChangeOrientation) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.pause();
                        hasToPauseAfterChangeOrientation = false;
                    }
                }, 300);
            }

            // Passes true in portrait and false in landscape.
            putSystemUiFlag(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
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
            // Forces the bar and time text to the full duration, since the last timer tick may
            // have landed up to 500 ms before the end.
            putProgress(mVideoView.getDuration());
            changePlayDisplay(false);
        }

        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            return false;
        }

        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            return false;
        }
    };

    /**
     * Skips the work when the shown state already matches; the timer calls this every 500 ms, and
     * playNormalIv's selected state serves as the record of what is shown.
     */
    private void changePlayDisplay(boolean isPlay) {
        if (isPlay == playNormalIv.isSelected()) {
            return;
        }

        playIconIv.setVisibility(isPlay ? View.GONE : View.VISIBLE);
        playNormalIv.setSelected(isPlay);
        playFullscreenIv.setSelected(isPlay);
    }

    /**
     * 显示当前时间
     */
    private void putProgress(long progress) {
        // A duration of 0 means nothing is loaded yet or the player was released, so the bar and
        // text are left as they are.
        if (mVideoView.getDuration() == 0) {
            return;
        }

        // The same milliseconds feed both the text and the bar; for example, 125,700 ms sets the
        // bar to 125 because of integer division by 1000.
        Date date = new Date(progress);
        currentTimeNormalTv.setText(simpleDateFormat.format(date));
        currentTimeFullscreenTv.setText(simpleDateFormat.format(date));

        progressNormalSeekBar.setProgress((int) (progress / 1000));
        progressFullscreenSeekBar.setProgress((int) (progress / 1000));
    }

    /**
     * 显示总时间
     */
    private void putDuration(long duration) {
        // For example, 3,599,999 ms gives a bar maximum of 3599, so the bar runs in whole seconds,
        // matching putProgress and onProgressChange.
        Date date = new Date(duration);
        totalTimeNormalTv.setText(simpleDateFormat.format(date));
        totalTimeFullscreenTv.setText(simpleDateFormat.format(date));

        progressNormalSeekBar.setMax((int) (duration / 1000));
        progressFullscreenSeekBar.setMax((int) (duration / 1000));
    }

    private void startTimer() {
        // Cancels any running timer first, so repeated calls never leave two timers ticking.
        stopTimer();
        timer = new Timer();
        // TimerTask runs on the Timer's own thread, so each tick is posted to the main looper
        // before touching views; it fires at once and then every 500 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        putProgress(mVideoView.getCurrentPosition());
                        changePlayDisplay(mVideoView.isPlaying());
                    }
                });

            }
        }, 0, 500);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void releasePlayer() {
        // stop() comes before release(); after release, getDuration() is expected to be 0, which
        // puts putProgress into its no-op branch.
        mVideoView.stop();
        mVideoView.release();
    }

    @Override
    protected void playToggle() {
        super.playToggle();

        // Decides from the live player state and then refreshes the icons from the state that
        // results, not from the branch taken.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        } else {
            mVideoView.start();
        }
        changePlayDisplay(mVideoView.isPlaying());
    }

    @Override
    protected void startChangeOrientation() {
        super.startChangeOrientation();

        // The position has to be read before releasePlayer(), because the released player can no
        // longer report it.
        currentPosition = mVideoView.getCurrentPosition();
        releasePlayer();
        changePlayDisplay(false);
    }

    @Override
    protected void changeOrientationEnd() {
        super.changeOrientationEnd();

        // Rebuilds the player; the seek to the saved position happens in onPrepared, not here.
        putFileInfo();
    }

    @Override
    protected void chooseNewFileInfo() {
        super.chooseNewFileInfo();

        // The old player is released before putFileInfo loads the path that fileInfo now holds.
        releasePlayer();
        changePlayDisplay(false);

        putFileInfo();
    }

    @Override
    protected void onProgressChange(int progress) {
        super.onProgressChange(progress);

        // The seek bar works in seconds and the player in milliseconds; for example, 37 becomes
        // 37,000 ms. A seek on a paused video also resumes it.
        mVideoView.seekTo(progress * 1000);
        if (!mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    @Override
    protected void share() {
        super.share();
        // Sharing starts only while a network is available; otherwise only a toast is shown.
        if (DeviceTools.isNetworkAvailable(getActivityForNotNull())) {
            Constants.initShareFileIntent(getActivityForNotNull(), fileInfo.getPath(), "FILE_TYPE_VIDEO");
        } else {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.network_not_available));
        }
    }

    @Override
    protected void delete() {
        super.delete();

        // Pauses while the dialog is up. Cancel resumes only if the video was playing before.
        // Confirm deletes the file on disk, posts it under "FILE_DELETE" and closes the screen. If
        // the delete fails, a toast is shown and playback stays paused.
        wasPlaying = mVideoView.isPlaying();
        mVideoView.pause();

        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.title_tips), String.format(getString(R.string.delete_hint), fileInfo.getName()),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        if (wasPlaying) {
                            mVideoView.start();
                        }
                    }
                },
                getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        if (new File(fileInfo.getPath()).delete()) {
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_success));
                            EventBus.getDefault().post(fileInfo, "FILE_DELETE");
                            finish();
                        } else {
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
                        }
                    }
                });
    }
}
