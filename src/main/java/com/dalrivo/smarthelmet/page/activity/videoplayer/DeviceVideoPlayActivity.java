/*
 * Plays one video file stored on the connected recorder device, loaded from a URL built from the
 * client's address, port 8080 and the file's path into the video view inherited from the base
 * player activity. initData loads the file, and a timer refreshes the progress and play icons on
 * the main thread every 500 ms until the screen is destroyed. Pausing, orientation changes and
 * file switches stop or pause the player, keeping the position in currentPosition and the play
 * state in wasPlaying so that playback can resume later. Delete and download each ask for
 * confirmation first. A delete completes when the command bus reports FILES_DELETE. A download
 * first asks for storage permission.
 */
package com.dalrivo.smarthelmet.page.activity.videoplayer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;
import com.dalrivo.smarthelmet.widget.dialog.DownloadDialog;
import com.dalrivo.smarthelmet.widget.view.IJKVideoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 设备视频播放类
 */

public class DeviceVideoPlayActivity extends BaseVideoPlayerActivity implements IObserver<CmdInfo> {
    /**
     * 定时器用于更新显示播放时间
     */
    private Timer timer;

    /**
     * Decides whether stopMediaPlayer ends the native IJK profile; each stop clears it again.
     */
    private boolean isIJKPlayerOpen;

    /**
     * Set when the current file plays to its end, and cleared again whenever a file is loaded.
     */
    private boolean isFinish = false;

    /**
     * Playback position in milliseconds, saved before an orientation change; onPrepared seeks to
     * it once and then resets it, so 0 means start from the beginning.
     */
    private long currentPosition;

    /**
     * Written by onPause, delete and downloadFile just before they pause; read by onResume and by
     * the dialogs' cancel buttons to decide whether to resume.
     */
    private boolean wasPlaying;//记录播放状态

    /**
     * Created in initData and serves only the download flow; it reports the permission result
     * through permissionInterface.
     */
    private PermissionHelper permissionHelper;

    /**
     * Builds the launch intent, passing the file to play under the "fileInfo" extra key.
     */
    public static Intent initIntent(Context context, FileInfo fileInfo) {
        Intent intent = new Intent(context, DeviceVideoPlayActivity.class);
        intent.putExtra("fileInfo", fileInfo);
        return intent;
    }

    @Override
    protected void initView() {
        // Set before calling super so the value is already in place while the base view setup
        // runs.
        fileFrom = "FILE_FROM_DEVICE";
        super.initView();
    }

    @Override
    protected void initData() {
        super.initData();
        // Field initializers run before this lifecycle call, so permissionInterface is already
        // non-null here.
        permissionHelper = new PermissionHelper(permissionInterface);
        putFileInfoView();
        // Started after the load begins; until the video plays, putProgress skips each tick, so
        // only the play icons are refreshed.
        startTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Command results reach onCommand only between onResume and onPause, because onPause
        // unregisters.
        CommandBus.getInstance().register(this);
        // Plays on when it played before onPause or was still loading, not after a pause or
        // behind a dialog.
        if (wasPlaying || mVideoView.getDuration() == 0) {
            mVideoView.start();
        }
        // Brings the icons in line with whatever state start() left the player in.
        changePlayDisplay(mVideoView.isPlaying());
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommandBus.getInstance().unregister(this);
        // Captured before pause(), since isPlaying is always false afterwards.
        wasPlaying = mVideoView.isPlaying();
        mVideoView.pause();
        changePlayDisplay(mVideoView.isPlaying());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the player and cancels the timer, so no posted tick outlives the
        // screen.
        destroyPlayer();
    }

    /**
     * 销毁
     */
    private void destroyPlayer() {
        stopMediaPlayer();
        stopTimer();
    }

    /**
     * Without a file nothing is loaded and the view stays empty; otherwise the names are shown and
     * playback starts from the built URL.
     */
    private void putFileInfoView() {
        if (fileInfo == null) {
            return;
        }
        isFinish = false;
        nameNormalTv.setText(fileInfo.getName());
        nameFullscreenTv.setText(fileInfo.getName());
        String url = ApiUtil.formatUrl(ClientManager.getClient().getAddress(), 8080, fileInfo.getPath());
        LogUtil.e("path : " + url);
        initPlayer(url);
    }


    /**
     * 初始化播放器
     */
    private void initPlayer(String path) {
        // Returns without a loading dialog when there is no view or path, so nothing is left to
        // dismiss.
        if (mVideoView == null || TextUtils.isEmpty(path)) {
            return;
        }
        // This dialog stays up until onPrepared or the IOException branch below dismisses it.
        DialogUtil.showLoadingDialog(getActivityForNotNull(), "");//这里用无提示的加载框
        LogUtil.e("videoPath : " + path);
        //播放类型	非实时 实时
        mVideoView.setPath(path);//设置视频路径
        mVideoView.setRealTime(false);//设置是否为实时录像，在实时录像下点播或暂停功能无效。
        mVideoView.setVideoListener(videoListener);
        try {
            // load() must come before start(); an IOException from either one dismisses the dialog
            // and shows a play error instead.
            mVideoView.load();
            mVideoView.start();
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.dismissLoadingDialog();
            ToastUtil.show(getActivityForNotNull(), getString(R.string.play_error));
        }
    }

    /**
     * 停止播放器
     */
    private void stopMediaPlayer() {
        // After release the view has to be loaded again through putFileInfoView before it can
        // play.
        mVideoView.stop();
        mVideoView.release();
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
    }


    /**
     * 切换播放界面显示
     */
    private void changePlayDisplay(boolean isPlaying) {
        /**如果相同状态，返回*/
        if (playNormalIv.isSelected() == isPlaying) {
            return;
        }
        playIconIv.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        playNormalIv.setSelected(isPlaying);
        playFullscreenIv.setSelected(isPlaying);
    }

    /**
     * 刷新播放进度条
     */
    private void putProgress(long position) {
        // Skipped while paused or finished, so the timer never overwrites the full bars that
        // onCompletion sets.
        if (!mVideoView.isPlaying()) {
            return;
        }
        currentTimeNormalTv.setText(simpleDateFormat.format(new Date(position)));
        currentTimeFullscreenTv.setText(simpleDateFormat.format(new Date(position)));
        // Seek bars count whole seconds: 65 400 ms gives 65, and the fullscreen bar copies the
        // normal one.
        progressNormalSeekBar.setProgress((int) (position / 1000));
        progressFullscreenSeekBar.setProgress(progressNormalSeekBar.getProgress());
    }

    /**
     * 刷新时长
     *
     * @param duration 时长
     */
    private void putDuration(long duration) {
        totalTimeNormalTv.setText(simpleDateFormat.format(new Date(duration)));
        totalTimeFullscreenTv.setText(simpleDateFormat.format(new Date(duration)));
        // Maximum in whole seconds, truncated: 125 900 ms gives 125, matching the units used by
        // putProgress and onProgressChange.
        progressNormalSeekBar.setMax((int) (duration / 1000));
        progressFullscreenSeekBar.setMax(progressNormalSeekBar.getMax());
    }

    private void startTimer() {
        // Cancels any earlier timer first, so repeated calls never leave two timers ticking.
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view work is posted to the main
                // looper.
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
        // Safe to call when no timer exists; nulling the field lets startTimer tell the two states
        // apart.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    protected void playToggle() {
        // Each press flips the player between pause and play, and the icons are then set from the
        // player's real state.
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
        // The position must be read before stopMediaPlayer releases the player;
        // changeOrientationEnd reloads the file and onPrepared seeks back to it.
        currentPosition = mVideoView.getCurrentPosition();
        stopMediaPlayer();
        // Forces the icons to the paused state while no player exists.
        changePlayDisplay(false);
    }

    @Override
    protected void changeOrientationEnd() {
        super.changeOrientationEnd();
        // Reloads the same fileInfo with a fresh player for the new orientation.
        putFileInfoView();
    }

    @Override
    protected void chooseNewFileInfo() {
        super.chooseNewFileInfo();
        // Releases the old file's player first, then shows the loading dialog and loads the
        // current fileInfo 300 ms later on this thread's looper.
        stopMediaPlayer();
        changePlayDisplay(false);
        DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                putFileInfoView();
            }
        }, 300);
    }

    @Override
    protected void onProgressChange(int progress) {
        super.onProgressChange(progress);
        // Progress is in seconds, so 42 becomes a seek to 42 000 ms; seeking also resumes playback
        // if it was stopped.
        mVideoView.seekTo(progress * 1000);
        if (!mVideoView.isPlaying()) {
            mVideoView.start();
            changePlayDisplay(mVideoView.isPlaying());
        }
    }

    @Override
    protected void delete() {
        super.delete();
        // Pauses behind the confirmation dialog; cancel resumes only if playback was running
        // before.
        wasPlaying = mVideoView.isPlaying();
        mVideoView.pause();
        changePlayDisplay(mVideoView.isPlaying());
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
                getString(R.string.title_tips),
                String.format(getString(R.string.delete_hint), fileInfo.getName()),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        if (wasPlaying) {
                            mVideoView.start();
                            changePlayDisplay(mVideoView.isPlaying());
                        }
                    }
                },
                getString(R.string.confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        // Releases the player before asking the device to delete the single file
                        // path.
                        stopMediaPlayer();
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(fileInfo.getPath());
                        ClientManager.getClient().tryToDeleteFile(paths, new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                // Code 1 only shows the loading dialog; onCommand dismisses it
                                // when the FILES_DELETE result arrives. Any other code shows a
                                // failure toast, and the player is not reloaded.
                                if (code == 1) {
                                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                                } else {
                                    ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected void download() {
        super.download();
        // The result comes back through onRequestPermissionsResult to the helper, which calls
        // downloadFile on success.
        permissionHelper.requestPermissions(getActivityForNotNull(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * 文件下载处理
     */
    private void downloadFile() {
        // Same pause-and-confirm pattern as delete; cancel resumes only if playback was running
        // before.
        wasPlaying = mVideoView.isPlaying();
        mVideoView.pause();
        changePlayDisplay(mVideoView.isPlaying());
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
                getString(R.string.title_tips),
                String.format(getString(R.string.download_file_hint), fileInfo.getName()),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        if (wasPlaying) {
                            mVideoView.start();
                            changePlayDisplay(mVideoView.isPlaying());
                        }
                    }
                },
                getString(R.string.confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        // Keeps the video paused while the download dialog is shown.
                        mVideoView.pause();
                        changePlayDisplay(mVideoView.isPlaying());
                        DownloadDialog dialog = DownloadDialog.newInstance(fileInfo);
                        dialog.setOnDownloadStateListener(new DownloadDialog.OnDownloadStateListener() {
                            @Override
                            public void onStop() {

                            }

                            @Override
                            public void onCompletion(boolean isAllCompleted) {
                                // Shows the toast only when the dialog reports that everything is
                                // complete; stopping the download does nothing here.
                                if (isAllCompleted) {
                                    ToastUtil.show(getApplicationContext(), getString(R.string.download_complete));

                                }
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "DownloadDialog");
                    }
                });

    }

    /**
     * IJK播放器事件回调
     */
    IJKVideoPlayer.VideoListener videoListener = new IJKVideoPlayer.VideoListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            // Sets the selected icons directly rather than through changePlayDisplay, so later
            // calls compare against the playing state.
            maskView.setVisibility(View.GONE);
            playIconIv.setVisibility(View.GONE);
            playNormalIv.setSelected(true);
            playFullscreenIv.setSelected(true);
            putDuration(mVideoView.getDuration());
            // A saved position of 0 means a fresh start, so the bars are reset to zero instead of
            // seeking.
            if (currentPosition != 0) {
                mVideoView.seekTo(currentPosition);
                currentPosition = 0;
            } else {
                progressNormalSeekBar.setProgress(0);
                progressFullscreenSeekBar.setProgress(0);
            }
            // The flag comes from the base class; the pause is delayed 300 ms, and only then is
            // the flag cleared.
            if (hasToPauseAfterChangeOrientation) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.pause();
                        hasToPauseAfterChangeOrientation = false;
                        changePlayDisplay(mVideoView.isPlaying());
                    }
                }, 300);
            }
            putSystemUiFlag(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            DialogUtil.dismissLoadingDialog();
        }

        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            // Stays set until putFileInfoView loads a file again.
            isFinish = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("totalTimeNormalTv.getText() : " + totalTimeNormalTv.getText());
                    // Shows the end state: the current time becomes the total and both bars are
                    // set to their maximum, for example 125 of 125.
                    currentTimeNormalTv.setText(totalTimeNormalTv.getText());
                    currentTimeFullscreenTv.setText(totalTimeFullscreenTv.getText());
                    progressNormalSeekBar.setProgress(progressNormalSeekBar.getMax());
                    progressFullscreenSeekBar.setProgress(progressFullscreenSeekBar.getMax());
                    changePlayDisplay(false);
                }
            });
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        }

        @Override
        public void onSeekComplete(IMediaPlayer iMediaPlayer) {

        }

        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            // Buffering start and end show and hide the loading dialog; returning false leaves
            // other info codes to the player.
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    DialogUtil.dismissLoadingDialog();
                    break;
            }
            return false;
        }

        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.play_error));
            return false;
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sar_num, int sar_den) {

        }
    };

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // Any nonzero error type is ignored, except for a delete: its loading dialog is lifted and
        // the failure told, and the screen stays open.
        if (cmdInfo.getErrorType() != 0) {
            if ("FILES_DELETE".equals(cmdInfo.getTopic())) {
                DialogUtil.dismissLoadingDialog();
                ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
            }
            return;
        }
        // A String switch throws NullPointerException when the topic is null; the two time-axis
        // topics are handled but do nothing.
        String topic = cmdInfo.getTopic();
        switch (topic) {
            case "TIME_AXIS_PLAY":
                break;
            case "TIME_AXIS_FAST_PLAY":
                break;
            case "FILES_DELETE":
                DialogUtil.dismissLoadingDialog();
                // Posts the deleted file to subscribers of the "FILE_DELETE" tag before closing
                // this screen.
                EventBus.getDefault().post(fileInfo, "FILE_DELETE");
                finish();
                break;
        }
    }

    /**
     * Links the helper to this screen: it supplies the request code, starts the download when
     * permission is granted, and otherwise offers the app's settings page.
     */
    PermissionHelper.PermissionInterface permissionInterface = new PermissionHelper.PermissionInterface() {

        @Override
        public int getPermissionsRequestCode() {
            return Constants.REQUEST_CODE_TO_DOWNLOAD_FILE;
        }

        @Override
        public void requestPermissionsSuccess() {
            downloadFile();
        }

        @Override
        public void requestPermissionsFail() {
            // A cancel button only closes the dialog; confirm opens the app's system settings so
            // the user can grant the permission there.
            DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
                    getString(R.string.dialog_tips),
                    getString(R.string.file_permission_request_fail),
                    getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.dismissDialog();
                        }
                    },
                    getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.dismissDialog();
                            // 跳转到系统设置权限页面
                            DeviceTools.goToAppDetailSetting(getActivityForNotNull(), 0);
                        }
                    });
        }
    };
}
