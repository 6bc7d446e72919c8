/*
 * Shows a live video preview from a connected camera device and lets the user take photos, start
 * or stop recording, switch between front and rear camera, toggle two-way voice, and move the
 * player between a portrait frame and a fullscreen landscape frame. In device-stream mode
 * createStream opens a RealtimeStream socket and openRTS asks the device to push video; the
 * device's replies arrive as CmdInfo objects through CommandBus into onCommand, and OPEN_RT_STREAM
 * then starts the IjkVideoView on a local TCP address. In RTSP mode the player reads the device's
 * RTSP URL directly. A set of boolean flags blocks a repeated request until the matching reply,
 * event or timeout clears it. Recording state and connection changes arrive as EventBus events;
 * the activity must be registered on CommandBus before it sends a request, and it unregisters on
 * stop, or after the voice-off reply when intercom was open.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.DeviceSettingInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DensityUtil;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.AudioRecordManager;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.LiveStreamManager;
import com.dalrivo.smarthelmet.util.dvr.SoundPoolHelper;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.dvr.video.AbsOutputStream;
import com.dalrivo.smarthelmet.util.sp.SpUtil;
import com.dalrivo.smarthelmet.widget.view.media.IjkVideoView;

import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Receives device command replies through IObserver, raw microphone buffers through
 * RecorderListener (forwarded to the intercom sender), and intercom send-state changes through
 * OnSendStateListener.
 */
public class PreviewActivity extends BaseActivity
        implements IObserver<CmdInfo>, AudioRecordManager.RecorderListener, OnSendStateListener {

    /**
     * The single player view; orientationChangeViews detaches it and re-adds it to either
     * playerNormalFl or playerFullscreenFl, so it is never in both at once.
     */
    @BindView(R.id.player_surface)
    protected IjkVideoView mVideoView;


    @BindView(R.id.fl_player_normal)
    protected FrameLayout playerNormalFl;
    @BindView(R.id.rl_full_screen)
    protected RelativeLayout fullscreenRl;
    @BindView(R.id.iv_back_fullscreen)
    protected ImageView fullscreenBackIv;
    @BindView(R.id.iv_camera_change_fullscreen)
    protected ImageView cameraChangeFullscreenIv;
    @BindView(R.id.fl_player_fullsrceen)
    protected FrameLayout playerFullscreenFl;


    /**
     * Portrait and fullscreen copies of the recording indicator; putRecordState updates both
     * together so either layout shows the same state.
     */
    @BindView(R.id.ll_record_status)
    protected LinearLayout recordStatusLL;
    @BindView(R.id.ll_record_status_fullscreen)
    protected LinearLayout recordStatusFullscreenLL;

    @BindView(R.id.iv_record_status)
    protected ImageView recordStatusIv;
    @BindView(R.id.iv_record_status_fullscreen)
    protected ImageView recordStatusFullscreenIv;

    @BindView(R.id.iv_record)
    protected ImageView recordIv;
    @BindView(R.id.iv_record_fullscreen)
    protected ImageView recordFullscreenIv;

    @BindView(R.id.tv_record)
    protected TextView recordTv;

    @BindView(R.id.iv_voice_toggle)
    protected ImageView voiceToggleIv;

    @BindView(R.id.tv_front_camera)
    protected TextView frontCameraTv;

    @BindView(R.id.tv_rear_camera)
    protected TextView rearCameraTv;

    @BindView(R.id.iv_fullscreen)
    protected ImageView fullscreenToggleIv;


    /**
     * Camera shown by the UI, copied from DeviceSettingInfo in syncDeviceState; 0 selects
     * frontCameraTv and 1 selects rearCameraTv.
     */
    private int mCameraType = 0;
    /**
     * Set when initPlayer calls native_profileBegin, so deinitPlayer calls native_profileEnd only
     * after a matching begin.
     */
    private boolean isIJKPlayerOpen = false;
    /**
     * When true, a successful CLOSE_RT_STREAM reply recreates the stream; any error reply clears
     * it.
     */
    private boolean isAdjustResolution;
    /**
     * Set by error type 17; the next successful close reply during a switch then does not recreate
     * the stream, and the flag is reset.
     */
    private boolean rtsOpenFailed = false;//实时流打开操作失败
    /**
     * Chooses between playing the device's RTSP URL directly and the device-pushed stream relayed
     * through RealtimeStream; onResume and a reconnect both set it to false.
     */
    private boolean isRtspEnable;
    private boolean isTakingPhoto = false; //是否正在拍照
    private boolean isChangeRecord = false; //是否正在切换录像
    private boolean isRecording = false; //是否正在录像
    private boolean isChangeVoice = false; //是否正在切换语音
    private boolean isRtVoiceOpen = false; //是否开启了双向流语音
    /**
     * Set when a camera switch starts and cleared when the new stream opens. While set, a
     * stream-closed state does not trigger a reconnect and closeRTS still tells the device to
     * close.
     */
    private boolean isSwitchCamera; //是否切换前后镜
    private boolean isActive = false; //当前是否可见
    /**
     * Consumed by the next onPrepared, which then starts recording if the device is not already
     * recording.
     */
    private boolean hasToRecord = false; //开启预览后是否继续录像

    /**
     * Drives the once-per-second blinking of the recording dot; replaced by startRecordTimer and
     * cancelled by stopRecordTimer.
     */
    private Timer recordTimer;
    private RealtimeStream mRealtimeStream;
    private IntercomManager intercomManager;
    private AudioRecordManager mAudioRecordManager;
    /**
     * Local recording sink fed as a stream listener; stopLocalRecording detaches and destroys it.
     */
    private AbsOutputStream mRecordVideo;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_preview;
    }

    @Override
    protected void initView() {
        super.initView();
        setTitleContent(getString(R.string.preview));

        mVideoView.setAspectRatio(3);
        mVideoView.setOnPreparedListener(onPreparedListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setOnSizeChangedListener(onVideoSizeChangedListener);
        // Reads the cached setting, where 1 means recording, so the indicator is correct before
        // any device reply.
        isRecording = BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1;
        putRecordState();

    }

    @Override
    protected void initData() {
        super.initData();
        // Registered before any request so the device's replies reach onCommand.
        CommandBus.getInstance().register(this);
        // The send result is ignored here; nothing in this class waits on it.
        ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Read by the delayed runnables and stream callbacks so that work posted before onStop
        // does nothing once the screen is hidden.
        isActive = true;
        if (ClientManager.getClient().isConnected()) {
            // Every resume starts in device-stream mode, and if the device is idle the first
            // prepared frame will start recording.
            isRtspEnable = false;
            if (!isRecording) {
                hasToRecord = true;
            }
            // 300 ms delay before the stream is opened, if the screen is still shown then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActive) tryToOpenStream();
                }
            }, 300);

        } else {
            // Without a connection only a loading dialog is shown; onDeviceConnectChange(true)
            // opens the stream once the link is up while the screen is visible.
            DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        // Stops playback, asks the device to close its stream when one is running, and stops any
        // local recording, before the listener is detached.
        closeRTS();
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
        }
        if (isRtVoiceOpen) {
            // Goes through voiceToggle(), which asks the device to set intercom to !isRtVoiceOpen,
            // here false. The observer stays registered until the RT_TALK_CTL reply, which stops
            // the microphone and the sending.
            voiceToggleIv.performClick();
        } else {
            // With intercom closed the observer can go now; otherwise the RT_TALK_CTL branch of
            // handleCommand unregisters it because isActive is false by then.
            CommandBus.getInstance().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Timer thread would otherwise keep firing after the activity is gone.
        stopRecordTimer();
        if (mAudioRecordManager != null) {
            mAudioRecordManager.release();
            mAudioRecordManager = null;
        }
        // Intercom is closed only here; onStop merely stops sending via the RT_TALK_CTL reply.
        if (intercomManager != null) {
            intercomManager.closeClient();
            intercomManager = null;
        }
    }

    /**
     * Applies isRecording to all four record icons and both indicator rows, starts or stops the
     * blink timer to match, and reapplies the system UI flags for the current orientation.
     */
    private void putRecordState() {
        recordStatusIv.setSelected(isRecording);
        recordStatusFullscreenIv.setSelected(isRecording);
        recordIv.setSelected(isRecording);
        recordFullscreenIv.setSelected(isRecording);

        recordStatusLL.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        recordStatusFullscreenLL.setVisibility(isRecording ? View.VISIBLE : View.GONE);

        if (isRecording) {
            startRecordTimer();
        } else {
            stopRecordTimer();
        }

        recordTv.setText(isRecording ? getString(R.string.on_recording) : getString(R.string.on_stop_recording));
        putSystemUiFlag(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Stopping first keeps at most one timer alive. The task first runs after 1000 ms and then
     * every 1000 ms, so with recording on the dot is visible, hidden at 1 s, visible at 2 s, and
     * so on.
     */
    private void startRecordTimer() {
        stopRecordTimer();
        recordTimer = new Timer();
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the visibility change is posted
                // to the main looper.
                if (!isFinishing() && isRecording) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            recordStatusIv.setVisibility(recordStatusIv.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                            recordStatusFullscreenIv.setVisibility(recordStatusFullscreenIv.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Copies voice state, rear-camera availability and the current camera from DeviceSettingInfo
     * into the UI; nothing happens to those views when the settings object is null.
     */
    private void syncDeviceState() {
        DeviceSettingInfo deviceSettinginfo = BaseApplication.getInstance().getDeviceSettingInfo();
        if (deviceSettinginfo != null) {

            if (isRtVoiceOpen != deviceSettinginfo.isRTVoice()) {
                isRtVoiceOpen = deviceSettinginfo.isRTVoice();
                voiceToggleIv.setSelected(isRtVoiceOpen);
            }

            // Rear controls go INVISIBLE here, keeping their layout space, and a later call makes
            // them VISIBLE again even after another path set them GONE.
            if (deviceSettinginfo.isExistRearView()) {
                rearCameraTv.setVisibility(View.VISIBLE);
                cameraChangeFullscreenIv.setVisibility(View.VISIBLE);
            } else {
                rearCameraTv.setVisibility(View.INVISIBLE);
                cameraChangeFullscreenIv.setVisibility(View.INVISIBLE);
            }

            if (mCameraType != deviceSettinginfo.getCameraType()) {
                mCameraType = deviceSettinginfo.getCameraType();
            }
            frontCameraTv.setSelected(mCameraType == 0);
            rearCameraTv.setSelected(mCameraType == 1);
        }
        putSystemUiFlag(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * In landscape, back returns to portrait instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientationToggle();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onBackClick() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientationToggle();
        } else {
            super.onBackClick();
        }
    }

    /**
     * Runs only when the activity handles orientation changes itself rather than being recreated;
     * it rebuilds the layout for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationChangeViews(true);
        } else {
            orientationChangeViews(false);
        }
    }

    /**
     * Moves the video view into the frame for the new orientation; a View can have only one
     * parent, so it must be detached before addView or addView throws.
     */
    private void orientationChangeViews(boolean isPortrait) {
        fullscreenRl.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        // Clearing both frames also detaches the video view from whichever frame held it, so the
        // parent check below normally finds no parent.
        playerFullscreenFl.removeAllViews();
        playerNormalFl.removeAllViews();

        ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Portrait uses a fixed 204 dp height converted to pixels; landscape fills the screen.
        params.height = isPortrait ? DensityUtil.dip2px(getActivityForNotNull(), 204) : ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(params);

        ViewGroup parent = (ViewGroup) mVideoView.getParent();
        if (parent != null) {
            parent.removeView(mVideoView);
        }

        if (isPortrait) {
            playerNormalFl.addView(mVideoView);
        } else {
            playerFullscreenFl.addView(mVideoView);
        }

        putSystemUiFlag(isPortrait);
        // Re-enables the toggle buttons that orientationToggle disabled, 600 ms after the layout
        // change, so taps during the rotation cannot request another one.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fullscreenToggleIv.setEnabled(true);
                fullscreenBackIv.setEnabled(true);
            }
        }, 600);
    }

    /**
     * Portrait lays content out behind the system bars but leaves them shown; landscape hides both
     * status and navigation bars in immersive mode.
     */
    private void putSystemUiFlag(boolean isCurrentOrientationPortrait) {
        fullscreenRl.setSystemUiVisibility(isCurrentOrientationPortrait
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Disables both toggle buttons until orientationChangeViews re-enables them.
     * setRequestedOrientation fixes the orientation, so after the first toggle the screen no
     * longer follows the device sensor.
     */
    private void orientationToggle() {
        fullscreenToggleIv.setEnabled(false);
        fullscreenBackIv.setEnabled(false);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Registers again because onStop may have unregistered, then opens the stream for the current
     * mode.
     */
    public void tryToOpenStream() {
        LogUtil.e("tryToOpenStream");
        CommandBus.getInstance().register(this);
        if (isRtspEnable) {
            openRTS();
        } else {
            createStream();
        }
    }

    /**
     * In RTSP mode the URL is played at once and any switch is finished. Otherwise, while no
     * stream is being received, it asks the device to push video in the format, camera, resolution
     * and rate given by ApiUtil; the player only starts when the OPEN_RT_STREAM reply arrives.
     */
    private void openRTS() {
        if (isFinishing()) return;
        DialogUtil.showLoadingDialog(getActivityForNotNull(), getString(R.string.load_preview));
        if (isRtspEnable) { //如果该设备支持RTSP取流，那么就打开RTSP流
            initPlayer(ApiUtil.getRtspUrl());
            isSwitchCamera = false;
        } else {
            if (isPlaying()) {
                LogUtil.e("It is playing, please stop it first.");
                return;
            }
            int videoFormat = ApiUtil.getRtsFormat();
            int cameraType = BaseApplication.getInstance().getDeviceSettingInfo().getCameraType();
            int[] resolution = ApiUtil.getRtsResolution(ApiUtil.getStreamResolutionLevel());
            LogUtil.e("open rts........... front? " + cameraType + ", h264? " + (videoFormat == 1));
            ClientManager.getClient().tryToOpenRTStream(cameraType, videoFormat, resolution[0], resolution[1], ApiUtil.getVideoRate(cameraType), new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                }
            });
        }

    }

    /**
     * The local player is stopped first. The device close is sent while receiving or mid-switch,
     * so a switch still gets the CLOSE_RT_STREAM reply that recreates the stream.
     */
    private void closeRTS() {
        deinitPlayer();

        if (!isRtspEnable) {
            if (isPlaying() || isSwitchCamera) {
                // switchCamera calls this before flipping the camera type, so the close request
                // names the camera being left.
                int cameraType = BaseApplication.getInstance().getDeviceSettingInfo().getCameraType();
                ClientManager.getClient().tryToCloseRTStream(cameraType,new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                    }
                });
            }
            if (mRealtimeStream != null) {
                mRealtimeStream.close();
            }
        }
        stopLocalRecording();
    }

    /**
     * The device's net mode is used both as the protocol and to pick a port; a negative mode
     * aborts. Mode 1 uses UDP on 2224 for camera 0 or 2225 otherwise; any other mode uses port
     * 2229, and mode 0 connects over TCP to the device address, e.g. mode 0 connects to that
     * address on port 2229.
     */
    private void createStream() {
        int protocol = BaseApplication.getInstance().getDeviceDesc().getNetMode();
        if (protocol < 0) {
            return;
        }
        int PORT_H264 = 2224, PORT_H265 = 2225, PORT_USB = 2229;
        int port = PORT_H264;
        if(BaseApplication.getInstance().getDeviceDesc().getNetMode() == 1) {
            if (BaseApplication.getInstance().getDeviceSettingInfo().getCameraType() == 0) {
                port = PORT_H264;
            } else {
                port = PORT_H265;
            }
        }else{
            port = PORT_USB;
        }

        int timeout = 5;
        mRealtimeStream = LiveStreamManager.getInstance(protocol);
        // Registered on every call; the paths that close the stream for good or for a retry
        // unregister it.
        mRealtimeStream.registerStreamListener(realtimePlayerListener);
        LogUtil.e("createStream==========protocol=" + protocol + ", port=" + port + ", " + mRealtimeStream.isReceiving());
        // An already receiving stream is left as it is and no new open request is sent.
        if (!mRealtimeStream.isReceiving()) {
            boolean result = false;
            if (protocol == 0) { // TCP
                String ip = ClientManager.getClient().getAddress();
                if (!TextUtils.isEmpty(ip)) {
                    result = mRealtimeStream.create(port, ip);
                } else {
                    LogUtil.e("IP is null");
                }
            } else if (protocol == 1) { // UDP
                result = mRealtimeStream.create(port);
            } else {
                LogUtil.e("Unknown protocol:" + protocol);
            }

            if (result) {
                // 5 s times 1000 gives a 5000 ms socket read timeout.
                mRealtimeStream.setSoTimeout(timeout * 1000);
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(6666, 1234);
                // The open request is sent only after the socket was created, so the device's
                // pushed data has somewhere to arrive.
                openRTS();
            } else {
                // Both a missing IP and an unknown protocol end here with result still false.
                mRealtimeStream.close();
                LogUtil.e("Create client failed");
            }
        } else {
            LogUtil.e("It's streaming");
        }
    }


    /**
     * 实时流状态监听
     */
    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        // State 5 while visible, and not caused by finishing or a deliberate camera switch,
        // triggers a reconnect: after 200 ms it closes and detaches the listener, and 500 ms later
        // reopens, about 700 ms in all; createStream registers the listener again.
        @Override
        public void onStateChanged(int state) {
            LogUtil.e("onStateChanged state=" + state);
            if (state == 5) { // 流已关闭
                if (isFinishing()) {
                    return;
                }
                if (isSwitchCamera) {//关闭是因为主动切换前后镜
                    return;
                }

                if (isActive) {//实时预览界面是在可见状态
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeRTS();
                            if (mRealtimeStream != null) {
                                mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tryToOpenStream();
                                }
                            }, 500);
                        }
                    }, 200);
                }
            }
        }

        // Stream errors are only logged; recovery depends on the state-5 path.
        @Override
        public void onError(final int err, final String errMsg) {
            LogUtil.e("code=" + err + ", message=" + errMsg);
        }
    };

    /**
     * In RTSP mode playback means the player is playing; otherwise it means the RealtimeStream is
     * receiving data.
     */
    private boolean isPlaying() {
        if (isRtspEnable) {
            return mVideoView != null && mVideoView.isPlaying();
        } else {
            return mRealtimeStream != null && mRealtimeStream.isReceiving();
        }
    }

    public void stopLocalRecording() {
        if (mRecordVideo != null) {
            mRealtimeStream.unregisterStreamListener(mRecordVideo.getStreamListener());
            mRecordVideo.destroy();
            mRecordVideo = null;
        }
    }


    //----------------------
    //播放rtsp或tcp的实时流
    //----------------------

    private void initPlayer(final String videoPath) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mVideoView == null || TextUtils.isEmpty(videoPath)) return;
                LogUtil.e("videoPath : " + videoPath);
                Uri uri = Uri.parse(videoPath);
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                isIJKPlayerOpen = true;
                mVideoView.setRealtime(true);
                mVideoView.setVideoURI(uri);
                mVideoView.start();
            }
        });

    }

    /**
     * 停止播放实时流
     */
    private void deinitPlayer() {
        LogUtil.e("deinit Player");
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
    }

    /**
     * 当播放器准备好的回调
     */
    private final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            LogUtil.e("onPrepared 1");

            if (isRtspEnable) {
                ClientManager.getClient().isConnected();
            }

            LogUtil.e("onPrepared 2");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncDeviceState();
                }
            }, 100);

            LogUtil.e("onPrepared 3");

            // hasToRecord is cleared before the recording check, so an automatic start is tried at
            // most once per resume or reconnect.
            if (!hasToRecord) {
                return;
            }
            LogUtil.e("onPrepared 4");
            hasToRecord = false;

            LogUtil.e("onPrepared 5");
            if (isRecording) {
                return;
            }

            LogUtil.e("onPrepared 6");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("onPrepared 7");
                    // false suppresses the SD-card-missing toast, since the user did not ask to
                    // record.
                    record(false);
                }
            }, 300);
        }
    };


    /**
     * 分辨率变更监听事件
     */
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        // The loading dialog stays until the player reports a non-zero video size, i.e. once real
        // frames arrive.
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            if (mVideoView.getVideoWidth() != 0 && mVideoView.getVideoHeight() != 0) {
                DialogUtil.dismissLoadingDialog();
            }
        }
    };


    /**
     * 当播放器出现错误时的回调
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            LogUtil.e("Error: framework_err=" + framework_err + ",impl_err=" + impl_err);
            closeRTS();
            DialogUtil.dismissLoadingDialog();
            if (framework_err != -10000) { // -10000 不提示用户
                DialogUtil.showWeuiSingleBtnDialog(getActivityForNotNull(),
                        getString(R.string.fail_to_play), getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogUtil.dismissDialog();
                                finish();
                            }
                        });
            }
            return true;
        }
    };


    /**
     * After 400 ms, unless a switch is already running, it closes the stream, flips the camera
     * type (0 becomes 1, 1 becomes 0) and, in RTSP mode, reopens at once. In device-stream mode
     * the reopen waits for the CLOSE_RT_STREAM reply, which calls createStream.
     */
    private void switchCamera() {
        DialogUtil.showLoadingDialog(getActivityForNotNull(), getString(R.string.switch_camera));
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isSwitchCamera) {
                    isSwitchCamera = true;
                    closeRTS();
                    int cameraType = BaseApplication.getInstance().getDeviceSettingInfo().getCameraType() == 0 ? 1 : 0;
                    BaseApplication.getInstance().getDeviceSettingInfo().setCameraType(cameraType);
                    if (isRtspEnable) {
                        openRTS();
                    }
                }
            }
        }, 400);
    }

    /**
     * The guard covers only the 100 ms delay and the send; it is cleared right after the request,
     * not on the reply. The PHOTO_CTRL reply plays the shutter sound.
     */
    private void takePhoto() {
        if (isTakingPhoto) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.taking_photo));
            return;
        }
        isTakingPhoto = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (BaseApplication.getInstance().isSdcardExist()) {
                    ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                        }
                    });
                } else {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_offline));
                }
                isTakingPhoto = false;
            }
        }, 100);
    }

    /**
     * Asks the device for the opposite of isRecording. isChangeRecord is cleared by a failed send
     * (code other than 1), a missing SD card, the RECORDING_STATE_CHANGE event, or the card-full
     * error; until then further taps only toast.
     */
    private void record(boolean hastoToast) {
        if (isChangeRecord) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.record_changing));
            return;
        }
        isChangeRecord = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (BaseApplication.getInstance().isSdcardExist()) {
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), getString(R.string.record_chang));
                    LogUtil.e("tryToRecordVideo");
                    ClientManager.getClient().tryToRecordVideo(!isRecording, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                LogUtil.e("Send failed");
                                isChangeRecord = false;
                            }
                        }
                    });
                } else {
                    if (hastoToast) {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_offline));
                    }
                    isChangeRecord = false;
                }
            }
        }, 100);
    }

    /**
     * RTSP mode refuses at once. Otherwise it asks the device to set intercom to the opposite of
     * isRtVoiceOpen, and the guard and loading dialog stay until the RT_TALK_CTL reply.
     */
    private void voiceToggle() {
        if (isChangeVoice) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.voice_changing));
            return;
        }
        isChangeVoice = true;
        DialogUtil.showLoadingDialog(getActivityForNotNull(), getString(R.string.voice_change));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRtspEnable) {
                    isChangeVoice = false;
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.not_supported_in_rtsp_mode));
                    DialogUtil.dismissLoadingDialog();
                } else {
                    ClientManager.getClient().tryToRTIntercom(!isRtVoiceOpen, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                        }
                    });
                }
            }
        }, 100);

    }

    /**
     * Portrait and fullscreen buttons share handlers. The front and rear buttons ignore a tap on
     * the already selected camera and call the same toggle, so they depend on the selection
     * matching the real camera; settings are blocked while recording.
     */
    @OnClick({R.id.tv_front_camera, R.id.tv_rear_camera, R.id.ll_capture, R.id.ll_record,
            R.id.iv_voice_toggle, R.id.iv_set, R.id.iv_fullscreen, R.id.iv_back_fullscreen,
            R.id.iv_camera_change_fullscreen, R.id.iv_voice_toggle_fullscreen,
            R.id.iv_capture_fullscreen, R.id.iv_record_fullscreen})
    protected void onClick(View view){
        switch (view.getId()) {
            case R.id.iv_back_fullscreen:
            case R.id.iv_fullscreen:
                orientationToggle();
                break;

            case R.id.iv_camera_change_fullscreen:
                if (isSwitchCamera) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.switching_camera));
                    return;
                }
                switchCamera();
                break;
            case R.id.ll_capture:
            case R.id.iv_capture_fullscreen:
                takePhoto();
                break;
            case R.id.ll_record:
            case R.id.iv_record_fullscreen:
                record(true);
                break;
            case R.id.iv_voice_toggle:
            case R.id.iv_voice_toggle_fullscreen:
                voiceToggle();
                break;
            case R.id.tv_front_camera:
                if (frontCameraTv.isSelected()) return;
                if (isSwitchCamera) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.switching_camera));
                    return;
                }
                switchCamera();
                break;
            case R.id.tv_rear_camera:
                if (rearCameraTv.isSelected()) return;
                if (isSwitchCamera) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.switching_camera));
                    return;
                }
                switchCamera();
                break;
            case R.id.iv_set:
                if (isRecording) {
                    DialogUtil.showWeuiSingleBtnDialog(getActivityForNotNull(),
                            getString(R.string.recording_cannot_set), getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DialogUtil.dismissDialog();
                                }
                            });
                    return;
                }
                startActivity(DeviceSettingActivity.class);
                break;
        }
    }

    /**
     * 录像状态改变事件
     *
     * @param isRecord 是否正在录像
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "RECORDING_STATE_CHANGE")
    private void onRecordStateChange(boolean isRecord) {
        isRecording = isRecord;
        isChangeRecord = false;
        DialogUtil.dismissLoadingDialog();
        putRecordState();
    }

    /**
     * 设备连接状态改变事件
     *
     * @param isConnect 是否连接正常
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "DEVICE_CONNECT_CHANGE")
    private void onDeviceConnectChange(boolean isConnect) {
        if (!isConnect) {
            finish();
        } else {
            if (isActive && ClientManager.getClient().isConnected()) {
                closeRTS();
                if (mRealtimeStream != null) {
                    mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
                }
                isRtspEnable = false;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRecording) {
                            hasToRecord = true;
                        }
                        tryToOpenStream();
                    }
                }, 500);
            }
        }
    }

    /**
     * Dispatches successful device replies by topic.
     */
    private void handleCommand(CmdInfo cmd) {
        switch (cmd.getTopic()) {

            // Stream settings come from the per-camera preference file, "front_view_info" for
            // camera 0 and "rear_view_info" otherwise, with defaults 640x480, 30 fps and 8000 Hz;
            // resolution is applied only when live_v_format is 0. The player then reads from a
            // local TCP address rather than from the device, and a pending switch ends.
            case "OPEN_PULL_RT_STREAM":
            case "OPEN_RT_STREAM":
                SharedPreferences sp = SpUtil.getSP(getActivityForNotNull(),
                        BaseApplication.getInstance().getDeviceSettingInfo().getCameraType() == 0 ? "front_view_info" : "rear_view_info");
                mRealtimeStream = LiveStreamManager.getInstance(BaseApplication.getInstance().getDeviceDesc().getNetMode());
                if (sp.getInt("live_v_format", 0) == 0) {
                    int width = sp.getInt("live_v_width", 640);
                    int height = sp.getInt("live_v_height", 480);

                    mRealtimeStream.setResolution(width, height);
                }
                mRealtimeStream.setFrameRate(sp.getInt("live_v_fps", 30));
                mRealtimeStream.setSampleRate(sp.getInt("live_a_sample", 8000));

                LogUtil.e("前后录流切换");
                initPlayer("tcp://127.0.0.1:6789");
                if (isSwitchCamera) {
                    isSwitchCamera = false;
                }
                break;

            case "CLOSE_PULL_RT_STREAM":
            case "CLOSE_RT_STREAM":
                // Only a close with status "1" during a resolution change or camera switch
                // reopens. For example a switch sends close, the reply calls createStream, which
                // sends the open request, and OPEN_RT_STREAM starts the player and clears
                // isSwitchCamera.
                if (cmd.getParams() != null && "1".equals(cmd.getParams().get("status"))
                        && (isAdjustResolution || isSwitchCamera)) {
                    if (isAdjustResolution) {
                        isAdjustResolution = false;
                    }
                    if (!rtsOpenFailed) {
                        createStream();
                    } else {
                        if (isSwitchCamera) {
                            isSwitchCamera = false;
                        }
                        rtsOpenFailed = false;
                    }
                }
                break;

            case "PHOTO_CTRL":
                SoundPoolHelper.getInstance().play();
                break;

            // Status "1" turns voice on: the recorder is created once and started, and only a
            // start result of 1 creates the intercom sender. Any other status stops the microphone
            // and the sender. The guard and dialog are always cleared, and when the screen is
            // hidden this finishes onStop's deferred unregister.
            case "RT_TALK_CTL":
                LogUtil.e("RT_TALK_CTL");
                if (cmd.getParams() != null) {
                    isRtVoiceOpen = "1".equals(cmd.getParams().get("status"));
                    if (isRtVoiceOpen) {
                        if (null == mAudioRecordManager) {
                            mAudioRecordManager = AudioRecordManager.getInstance();
                            //设置监听
                            mAudioRecordManager.setRecordListener(this);
                        }

                        int nRet = mAudioRecordManager.startRecord();
                        if (nRet == 1) {
                            intercomManager = IntercomManager.getInstance(ClientManager.getClient().getAddress());
                            intercomManager.initSendThread();// 启动声音发送线程
                            intercomManager.setOnSendStateListener(this);
                        }
                    } else {
                        if (mAudioRecordManager != null) {
                            mAudioRecordManager.stopRecord();
                        }
                        if (intercomManager != null)
                            intercomManager.stopSendDataThread();
                    }
                    voiceToggleIv.setSelected(isRtVoiceOpen);
                }
                isChangeVoice = false;
                DialogUtil.dismissLoadingDialog();
                if (!isActive) {
                    CommandBus.getInstance().unregister(this);
                }
                break;

            // Status "1" reports the rear camera present: if the saved rear-camera flag is set and
            // the rear view is not shown, a simulated rear tap switches to it. Otherwise the rear
            // controls are hidden and a running rear stream is closed and reopened 250 ms later;
            // in RTSP mode the camera is set to front and the flag saved.
            case "PULL_VIDEO_STATUS":
                if (cmd.getParams() == null) {
                    return;
                }
                boolean isRearCamera = "1".equals(cmd.getParams().get("status"));

                if (isRearCamera) {
                    if (SpUtil.getBoolean(ApiUtil.getRearCameraKey(BaseApplication.getInstance()), false)) {

                        if (mCameraType != 1 && rearCameraTv != null) {
                            rearCameraTv.performClick();
                        }
                    }
                } else {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.rear_camera_offline));
                    if (rearCameraTv != null && rearCameraTv.getVisibility() != View.GONE) {
                        rearCameraTv.setVisibility(View.GONE);
                        cameraChangeFullscreenIv.setVisibility(View.GONE);
                    }

                    if (isPlaying() && mCameraType == 1) {

                        if (isRtspEnable) {
                            BaseApplication.getInstance().getDeviceSettingInfo().setCameraType(0);
                            SpUtil.putBoolean(ApiUtil.getRearCameraKey(BaseApplication.getInstance()), true);
                        }

                        closeRTS();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tryToOpenStream();
                            }
                        }, 250);
                    }
                }

                // Runs for both statuses and sets the rear controls' visibility again from
                // DeviceSettingInfo.
                syncDeviceState();
                break;

            default:
                break;
        }
    }

    /**
     * Handles device replies with a non-zero error type.
     */
    private void handleCommandError(CmdInfo cmd) {
        LogUtil.e("handleCommandError " + cmd);
        switch (cmd.getErrorType()) {
            // Falls back to the front camera so later open requests name an existing camera.
            case 16: // 无后镜
                if (rearCameraTv != null && rearCameraTv.getVisibility() != View.GONE) {
                    rearCameraTv.setVisibility(View.GONE);
                    cameraChangeFullscreenIv.setVisibility(View.GONE);
                }

                BaseApplication.getInstance().getDeviceSettingInfo().setCameraType(0);
                break;
            case 17: // 实时流打开失败
                // Marks the failure so the following close reply during a switch does not retry
                // createStream.
                rtsOpenFailed = true;
                ToastUtil.show(getActivityForNotNull(), getString(R.string.preview_failed));
                closeRTS();
                break;

            case Constants.CustomErrorCode.ERROR_CARD_FULL: // SD卡已满，无法录像
                onRecordStateChange(false);
                ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_full));
                break;
            default:
                break;
        }
    }

    /**
     * Forwards each microphone buffer to the intercom sender; buffers are dropped while no sender
     * exists or the data is null.
     */
    @Override
    public void onRecord(byte[] rawData, int dataSize) {
        if (null == rawData) return;
        if (null != intercomManager) {
            intercomManager.send(rawData);
        }
    }

    /**
     * Any send-state change stops sending and shows voice as off; the UI update is posted to the
     * main looper so the view is changed on the UI thread.
     */
    @Override
    public void onState(int state, final String msg) {
        LogUtil.e("onState   ->   state :" + state + " , msg : " + msg);
        if (intercomManager != null)
            intercomManager.stopSendDataThread();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                isRtVoiceOpen = false;
                voiceToggleIv.setSelected(false);
            }
        });
    }

    /**
     * Null commands, empty topics and keep-alive messages are dropped; a non-zero error type also
     * cancels a pending resolution change before the error is handled.
     */
    @Override
    public void onCommand(CmdInfo cmd) {
        if (cmd == null) {
            return;
        }
        String topic = cmd.getTopic();
        LogUtil.e("onCommand   ->   topic :" + topic);
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) return;
        if (cmd.getErrorType() != 0) {
            if (isAdjustResolution) {
                isAdjustResolution = false;
            }
            handleCommandError(cmd);
        } else {
            handleCommand(cmd);
        }
    }
}
