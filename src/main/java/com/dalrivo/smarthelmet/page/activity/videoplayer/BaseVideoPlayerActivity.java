/*
 * Hosts a video player that moves between an inline portrait frame and a fullscreen landscape
 * frame, each with its own set of controls. initView reads the FileInfo extra, asks over EventBus
 * for the file list and shows either the device-file buttons or the local-file buttons; the reply
 * fills fileInfoList, which previous/next navigation searches. Rotation is requested by
 * orientationToggle or by actions that need portrait, and onConfigurationChanged then moves the
 * player, mask and play icon between frames, rebuilds the surface after a delay and re-enables the
 * rotate buttons. Playback, seeking, sharing, downloading, deleting and loading a chosen file are
 * empty hooks for subclasses; of the file actions, only film editing does work here.
 */
package com.dalrivo.smarthelmet.page.activity.videoplayer;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.page.activity.BaseActivity;
import com.dalrivo.smarthelmet.page.activity.VideoCutActivity;
import com.dalrivo.smarthelmet.util.DensityUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.widget.view.IJKVideoPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class BaseVideoPlayerActivity extends BaseActivity {
    @BindView(R.id.rl_full_screen)
    protected RelativeLayout fullScreenRl;
    @BindView(R.id.fl_player_fullsrceen)
    protected FrameLayout fullscreenPlayerFl;
    @BindView(R.id.iv_play_icon)
    protected ImageView playIconIv;
    @BindView(R.id.video_viewer_player)
    protected IJKVideoPlayer mVideoView;
    @BindView(R.id.view_mask)
    protected View maskView;
    @BindView(R.id.fl_player_normal)
    protected FrameLayout normalPlayerFl;
    @BindView(R.id.iv_play_normal)
    protected ImageView playNormalIv;
    @BindView(R.id.tv_current_time_normal)
    protected TextView currentTimeNormalTv;
    @BindView(R.id.tv_total_time_normal)
    protected TextView totalTimeNormalTv;
    @BindView(R.id.seek_bar_progress_normal)
    protected SeekBar progressNormalSeekBar;
    @BindView(R.id.iv_back_fullscreen)
    protected ImageView fullscreenBackIv;
    @BindView(R.id.tv_name_fullscreen)
    protected TextView nameFullscreenTv;
    @BindView(R.id.iv_play_fullscreen)
    protected ImageView playFullscreenIv;
    @BindView(R.id.tv_current_time_fullscreen)
    protected TextView currentTimeFullscreenTv;
    @BindView(R.id.tv_total_time_fullscreen)
    protected TextView totalTimeFullscreenTv;
    @BindView(R.id.iv_download_fullscreen)
    protected ImageView downloadFullscreenIv;
    @BindView(R.id.iv_share_fullscreen)
    protected ImageView shareFullscreenIv;
    @BindView(R.id.iv_film_edit_fullscreen)
    protected ImageView filmEditFullscreenIv;
    @BindView(R.id.seek_bar_progress_fullscreen)
    protected SeekBar progressFullscreenSeekBar;
    @BindView(R.id.tv_name_normal)
    protected TextView nameNormalTv;
    @BindView(R.id.iv_fullscreen_toggle)
    protected ImageView fullscreenToggleIv;
    @BindView(R.id.fl_gps)
    protected FrameLayout gpsFl;
    @BindView(R.id.fl_share)
    protected FrameLayout shareFl;
    @BindView(R.id.fl_download)
    protected FrameLayout downloadFl;
    @BindView(R.id.fl_film_edit)
    protected FrameLayout filmEditFl;
    protected String fileFrom;
    protected FileInfo fileInfo;
    /**
     * Filled by onReturnFileList; each reply is appended to what is already there, and
     * previous/next move by position in this list.
     */
    protected ArrayList<FileInfo> fileInfoList = new ArrayList<>();
    /**
     * Formats a millisecond length as minutes and seconds, e.g. 125000 ms gives "02:05".
     */
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
    /**
     * True from the start of a view move in orientationChangeViews until its second delayed
     * runnable finishes.
     */
    protected boolean isChangeOrientation = false;
    /**
     * Set when share, download or film edit has to force portrait first.
     */
    protected boolean hasToPauseAfterChangeOrientation = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void initView() {
        super.initView();
        fileInfo = getIntent().getParcelableExtra("fileInfo");
        // Lengths are formatted as dates from 0 ms: in UTC, so no zone offset enters the minutes.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The file list comes back through onReturnFileList under the RETURN_FILE_LIST tag, not as
        // a return value.
        EventBus.getDefault().post("", "GET_FILE_LIST");
        // The string constant is compared from its own side, so a null fileFrom counts as a local
        // file and takes the local title and buttons.
        setTitleContent(getString("FILE_FROM_DEVICE".equals(fileFrom) ? R.string.device_file : R.string.local_file));
        gpsFl.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.GONE : View.VISIBLE);
        shareFl.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.GONE : View.VISIBLE);
        shareFullscreenIv.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.GONE : View.VISIBLE);
        filmEditFl.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.GONE : View.VISIBLE);
        filmEditFullscreenIv.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.GONE : View.VISIBLE);
        downloadFl.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.VISIBLE : View.GONE);
        downloadFullscreenIv.setVisibility("FILE_FROM_DEVICE".equals(fileFrom) ? View.VISIBLE : View.GONE);
        progressNormalSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        progressFullscreenSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back rotates to portrait instead of leaving, so one press exits fullscreen
        // and a second one closes the page.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationToggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onBackClick() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationToggle();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait, landscape included, gets the fullscreen layout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationChangeViews(true);
        } else {
            orientationChangeViews(false);
        }
    }

    /**
     * The player, mask and play icon are views that already exist, so they are detached and added
     * to the target frame rather than inflated again. A view with a parent can't be added
     * elsewhere, which is why each one's parent is checked even after both frames are cleared.
     */
    private void orientationChangeViews(boolean isToPortrait) {
        isChangeOrientation = true;
        // The fullscreen overlay with its controls is shown only in landscape.
        fullScreenRl.setVisibility(isToPortrait ? View.GONE : View.VISIBLE);

        // Clearing both frames also removes the rotate icon from the normal frame, so in landscape
        // it stays detached.
        fullscreenPlayerFl.removeAllViews();
        normalPlayerFl.removeAllViews();

        ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Portrait gives a fixed 204 dp player; landscape fills the screen.
        params.height = isToPortrait ?
                DensityUtil.dip2px(getActivityForNotNull(), 204) :
                ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(params);

        // The subclass hook runs once the new size is set, while the player is still in its old
        // frame.
        startChangeOrientation();

        ViewGroup parent = (ViewGroup) mVideoView.getParent();
        if (parent != null) {
            parent.removeView(mVideoView);
        }

        params = maskView.getLayoutParams();
        // The mask is 210 dp in portrait, 6 dp taller than the player, and fills the screen in
        // landscape.
        params.height = isToPortrait ?
                DensityUtil.dip2px(getActivityForNotNull(), 210) :
                ViewGroup.LayoutParams.MATCH_PARENT;
        maskView.setLayoutParams(params);
        maskView.setVisibility(View.VISIBLE);

        parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }

        parent = (ViewGroup) playIconIv.getParent();
        if (parent != null) {
            parent.removeView(playIconIv);
        }

        // Order of adding sets stacking: the video at the bottom, the mask over it and the play
        // icon on top.
        if (isToPortrait) {
            normalPlayerFl.addView(mVideoView);
            normalPlayerFl.addView(maskView);
            normalPlayerFl.addView(playIconIv);
        } else {
            fullscreenPlayerFl.addView(mVideoView);
            fullscreenPlayerFl.addView(maskView);
            fullscreenPlayerFl.addView(playIconIv);
        }

        // The rotate icon goes back to the normal frame only in portrait, where it is added last
        // so it sits above the icon.
        if (isToPortrait) {
            parent = (ViewGroup) fullscreenToggleIv.getParent();
            if (parent != null) {
                parent.removeView(fullscreenToggleIv);
            }
            normalPlayerFl.addView(fullscreenToggleIv);
        }

        putSystemUiFlag(isToPortrait);

        // 先重建 SurfaceView，再延迟结束方向切换并恢复按钮
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.createSurfaceView();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeOrientationEnd();
                        fullscreenToggleIv.setEnabled(true);
                        fullscreenBackIv.setEnabled(true);
                        // The rotate and back buttons were disabled in orientationToggle and come
                        // back only here, which keeps a second rotation from starting mid-switch.
                        isChangeOrientation = false;
                    }
                }, "FILE_FROM_DEVICE".equals(fileFrom) ? 500 : 200);
            }
        }, "FILE_FROM_DEVICE".equals(fileFrom) ? 0 : 300);
    }

    /**
     * Hook run after the surface is rebuilt, just before the buttons are re-enabled and
     * isChangeOrientation is cleared.
     */
    protected void changeOrientationEnd() {
    }

    protected void startChangeOrientation() {
    }

    /**
     * Portrait keeps the status and navigation bars visible but lays content out behind them;
     * landscape hides both bars in immersive mode, so they return only while the user swipes from
     * an edge.
     */
    protected void putSystemUiFlag(boolean isToPortrait) {
        fullScreenRl.setSystemUiVisibility(isToPortrait ?
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) :
                (View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        );
    }

    @OnClick({R.id.iv_play_icon, R.id.iv_play_fullscreen, R.id.iv_play_normal,
            R.id.fl_share, R.id.iv_share_fullscreen,
            R.id.fl_download, R.id.iv_download_fullscreen,
            R.id.fl_film_edit, R.id.iv_film_edit_fullscreen,
            R.id.fl_delete,
            R.id.iv_fullscreen_toggle, R.id.iv_back_fullscreen,
            R.id.iv_last_normal, R.id.iv_last_fullscreen, R.id.iv_next_normal, R.id.iv_next_fullscreen})
    protected void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.iv_play_fullscreen:
            case R.id.iv_play_icon:
            case R.id.iv_play_normal:
                playToggle();
                break;
            case R.id.fl_share:
            case R.id.iv_share_fullscreen:
                // In landscape the page is first sent to portrait and the action runs 300 ms
                // later, after the rotation has been requested; in portrait it runs at once.
                if (hasToChangeToPortrait()) {
                    hasToPauseAfterChangeOrientation = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            share();
                        }
                    }, 300);
                } else {
                    share();
                }
                break;
            case R.id.fl_download:
            case R.id.iv_download_fullscreen: {
                if (hasToChangeToPortrait()) {
                    hasToPauseAfterChangeOrientation = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            download();
                        }
                    }, 300);
                } else {
                    download();
                }
            }
            break;
            case R.id.fl_film_edit:
            case R.id.iv_film_edit_fullscreen: {
                if (hasToChangeToPortrait()) {
                    hasToPauseAfterChangeOrientation = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            filmEdit();
                        }
                    }, 300);
                } else {
                    filmEdit();
                }
            }
            break;
            case R.id.fl_delete: {
                delete();
            }
            break;
            case R.id.iv_fullscreen_toggle:
            case R.id.iv_back_fullscreen: {
                orientationToggle();
            }
            break;
            case R.id.iv_last_normal:
            case R.id.iv_last_fullscreen: {
                int index = judgeFileInfoIndex();
                // Index 0 means there is no earlier file, so a toast is shown and fileInfo is
                // kept.
                if (index <= 0) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.is_first_file));
                    return;
                }
                fileInfo = fileInfoList.get(index - 1);
                chooseNewFileInfo();
            }
            break;
            case R.id.iv_next_normal:
            case R.id.iv_next_fullscreen: {
                int index = judgeFileInfoIndex();
                // With 5 files, index 4 shows the last-file toast while index 3 moves to index 4;
                // an empty list gives 0 >= -1 and also shows the toast.
                if (index >= fileInfoList.size() - 1) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.is_last_file));
                    return;
                }
                fileInfo = fileInfoList.get(index + 1);
                chooseNewFileInfo();
            }
            break;
        }
    }

    /**
     * Hook run after fileInfo already holds the neighbouring file from fileInfoList.
     */
    protected void chooseNewFileInfo() {
    }

    /**
     * EventBus delivers the reply posted under this tag; the list is added to, not replaced.
     */
    @Subscriber(tag = "RETURN_FILE_LIST")
    private void onReturnFileList(ArrayList<FileInfo> data) {
        fileInfoList.addAll(data);
    }

    /**
     * Has a side effect: in landscape it also requests portrait before returning true.
     */
    private boolean hasToChangeToPortrait() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        } else {
            return false;
        }
    }

    protected void download() {
    }

    /**
     * Opens the cutting screen with the current file's name and path; subclasses may override it.
     */
    protected void filmEdit() {
        startActivity(VideoCutActivity.initIntent(
                getActivityForNotNull(), fileInfo.getName(), fileInfo.getPath()));
    }

    protected void share() {
    }

    protected void delete() {
    }

    /**
     * Matches with FileInfo.equals and stops at the first hit, so the earliest equal entry gives
     * the index.
     */
    private int judgeFileInfoIndex() {
        int index = 0;
        for (int i = 0; i < fileInfoList.size(); i++) {
            if (fileInfoList.get(i).equals(fileInfo)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Disables both rotate controls first; they are re-enabled by the delayed end of
     * orientationChangeViews once the new configuration has been applied.
     */
    private void orientationToggle() {
        fullscreenToggleIv.setEnabled(false);
        fullscreenBackIv.setEnabled(false);
        // Only a requested orientation change is made here; the view move happens later, in
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    protected void playToggle() {
    }

    // 用户拖动进度条时回调，参数为进度条的 progress
    protected void onProgressChange(int progress) {
    }

    /**
     * Shared by both seek bars. Only changes made by the user are passed on, so progress set by
     * code while playing does not feed back into onProgressChange.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                onProgressChange(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
