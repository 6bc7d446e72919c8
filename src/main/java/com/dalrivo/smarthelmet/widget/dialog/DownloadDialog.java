/*
 * Downloads one recording from the device by having the device play it back and writing the
 * received stream to a local file, while a non-cancelable dialog shows the path and a progress
 * bar. onActivityCreated reads the FileInfo argument, registers for device commands and asks the
 * device to start playback. When a successful TIME_AXIS_PLAY command arrives, onCommand opens the
 * PlaybackStream, whose listener starts the recorder, writes frames, updates progress and ends the
 * download. The isStopDownload flag is shared between cancel, error and destroy paths and the
 * recorder's completion callback, deciding whether the file is kept or deleted.
 */
package com.dalrivo.smarthelmet.widget.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.player.OnDownloadListener;
import com.jieli.lib.dv.control.player.PlaybackStream;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.page.fragment.BaseDialogFragment;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.VideoUtil;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.dvr.listener.OnRecordStateListener;
import com.dalrivo.smarthelmet.util.dvr.video.AbsOutputStream;
import com.dalrivo.smarthelmet.util.dvr.video.OutputStreamFactory;

import java.io.File;

public class DownloadDialog extends BaseDialogFragment implements View.OnClickListener, IObserver<CmdInfo> {
    /**
     * Upper bound of the progress bar: onProgress scales the stream's fraction by it and
     * setProgress clamps to it.
     */
    private static final int MAX_PROGRESS = 100;

    private TextView tvContent;
    private ProgressBar pbNumber;
    private TextView pbTv;
    private PlaybackStream mStreamPlayer;
    private DeviceClient mDeviceClient;
    private AbsOutputStream mRecordVideo;
    private FileInfo mFileInfo;
    private OnDownloadStateListener onDownloadStateListener;
    /**
     * Counts packets whose type is not 1; the cancel button compares it with the stream's frame
     * rate, and it is reset only by a stream error.
     */
    private int receivedFrames = 0;
    /**
     * Set before a stop that was not a normal end, then read and cleared by the recorder's
     * onCompletion, which then deletes the file and reports failure.
     */
    private boolean isStopDownload = false;

    /**
     * onCompletion reports whether the recorded file was kept; onStop is forwarded from the
     * recorder's own stop.
     */
    public interface OnDownloadStateListener {
        void onCompletion(boolean isSuccess);

        void onStop();
    }

    /**
     * The info travels under "file_info", the key onActivityCreated reads back; without it the
     * dialog dismisses itself.
     */
    public static DownloadDialog newInstance(FileInfo info) {
        DownloadDialog dialog = new DownloadDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("file_info", info);
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Back presses and outside touches do not close the dialog, so it closes through the
        // cancel button or the download listener.
        setCancelable(false);
        TextView tvTitle = view.findViewById(R.id.dialog_download_title);
        tvContent = view.findViewById(R.id.dialog_download_content);
        pbNumber = view.findViewById(R.id.dialog_download_progress_bar);
        pbTv = view.findViewById(R.id.dialog_download_progress);
        Button cancelBtn = view.findViewById(R.id.dialog_download_cancel_btn);

        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvTitle.setText(R.string.download_file);
        cancelBtn.setOnClickListener(this);
        pbNumber.setMax(MAX_PROGRESS);
        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Placeholder size: the width is replaced for landscape or portrait, and the
                // height always becomes WRAP_CONTENT.
                params.width = 200;
                params.height = 100;

                DisplayMetrics dm = getResources().getDisplayMetrics();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the height is the shorter side, so with 1080 height pixels the
                    // dialog is 1080 * 4 / 5 = 864 pixels wide.
                    params.width = dm.heightPixels * 4 / 5;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.width = dm.widthPixels * 4 / 5;
                }

                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
                getDialog().getWindow().setAttributes(params);

                Bundle bundle = getArguments();
                if (null == bundle) {
                    dismiss();
                    return;
                }
                FileInfo info = bundle.getParcelable("file_info");
                // Without a path there is nothing to download, so it closes itself before
                // registering or creating a player.
                if (null == info || TextUtils.isEmpty(info.getPath())) {
                    dismiss();
                    return;
                }
                mFileInfo = info;
                updateContent(info.getPath());
                mDeviceClient = ClientManager.getClient();
                mStreamPlayer = new PlaybackStream();
                if (mFileInfo != null) {
                    mStreamPlayer.setDownloadDuration(mFileInfo.getDuration());
                }
                // Registered before the playback request is sent, so the device's TIME_AXIS_PLAY
                // reply reaches onCommand.
                CommandBus.getInstance().register(this);
                // The send result is ignored; the stream is opened only when the TIME_AXIS_PLAY
                // command arrives.
                mDeviceClient.tryToStartPlayback(info.getPath(), info.getOffset(), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {

                    }
                });


            }

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        CommandBus.getInstance().unregister(this);
        // Destroyed with its screen rather than dismissed: the download is stopped as a cancel is,
        // so the device stops playing and the partial file is closed and deleted.
        if (!isRemoving() && mDeviceClient != null) {
            isStopDownload = true;
            release();
        }
        // The player is released whether or not a download was running.
        if (mStreamPlayer != null) {
            mStreamPlayer.release();
            mStreamPlayer = null;
        }
    }


    @Override
    public void onClick(View v) {
        if (null == getActivity()) return;
        if (getDialog() != null && v != null && v.getId() == R.id.dialog_download_cancel_btn) {
            MediaInfo info = mStreamPlayer.getCurrentMediaInfo();
            // Cancelling is only allowed once at least a frame rate's worth of frames has arrived
            if (null == info || receivedFrames < info.getFrameRate()) {
                ToastUtil.show(getActivity(), getString(R.string.dialod_wait));
                return;
            }
            // Set before release so that the recorder's completion deletes the partial file and
            // reports failure.
            isStopDownload = true;
            release();
            dismiss();
        }

    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // Commands carrying an error, and other topics, leave the download waiting.
        if (cmdInfo.getErrorType() != 0) return;
        if ("TIME_AXIS_PLAY".equals(cmdInfo.getTopic())) {
            if (mStreamPlayer == null) {
                mStreamPlayer = new PlaybackStream();
            }
            // The listener is attached before create so that onStart, which builds the recorder,
            // is delivered.
            mStreamPlayer.setOnDownloadListener(onDownloadListener);
            mStreamPlayer.create(2223, ClientManager.getClient().getAddress(), 2);
        }
    }

    private void updateContent(String text) {
        tvContent.setText(text);
    }

    private AbsOutputStream createLocalOutputStream() {
        // The output stream's settings come from the file info via VideoUtil.
        AbsOutputStream.VideoConfig config = VideoUtil.getDownloadStreamConfig(mFileInfo);
        return OutputStreamFactory.createOutputStream(mStreamPlayer, config);
    }

    private void startRecording() {
        // Must be assigned before onReceived calls write on it, which is why the listener calls
        // this from onStart.
        mRecordVideo = createLocalOutputStream();
        mRecordVideo.setOnRecordStateListener(new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                LogUtil.e("prepare");
            }

            @Override
            public void onCompletion(String path) {
                // Success needs a normal end and an existing file at the recorder's path; only
                // then is the gallery notified.
                boolean isDownloadSuccess = true;
                if (isStopDownload) {
                    deleteBadFile();
                    // Cleared so that a later recording does not inherit the stopped state.
                    isStopDownload = false;
                    isDownloadSuccess = false;
                } else {
                    String recordPath = mRecordVideo.getPath();
                    if (!TextUtils.isEmpty(recordPath)) {
                        File file = new File(recordPath);
                        if (file.exists()) {
                            DeviceTools.notificationGallery(file, getContext(), true);
                        } else {
                            isDownloadSuccess = false;
                        }
                    } else {
                        isDownloadSuccess = false;
                    }
                }
                if (onDownloadStateListener != null) {
                    onDownloadStateListener.onCompletion(isDownloadSuccess);
                }
            }

            @Override
            public void onStop() {
                LogUtil.e("onStop");
                if (onDownloadStateListener != null) {
                    onDownloadStateListener.onStop();
                }
            }

            @Override
            public void onError(String msg) {
                // The partial file is deleted, but the download state listener is not told.
                ToastUtil.show(getActivity(),getString(R.string.download_fail));
                deleteBadFile();
                LogUtil.e("onError");
            }
        });
        mRecordVideo.start();
    }

    /**
     * The device is told to stop playback first, then the local recorder is destroyed.
     */
    private void release() {
        stopDownload();
        stopRecording();
    }

    private void stopRecording() {
        if (mRecordVideo != null) {
            mRecordVideo.destroy();
        }
    }

    private void stopDownload() {
        // Asks the device to change playback state with the value 2; the response is ignored.
        mDeviceClient.tryToChangePlaybackState(2, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
            }
        });
    }

    private void setProgress(int progress) {
        // A progress of 1.04 becomes 104 and is shown as 100%.
        int shownProgress = Math.min(progress, MAX_PROGRESS);
        if (pbNumber != null) {
            pbNumber.setProgress(shownProgress);
            pbTv.setText(shownProgress + "%");
        }
    }


    private final OnDownloadListener onDownloadListener = new OnDownloadListener() {
        @Override
        public void onStart() {
            startRecording();
        }

        @Override
        public synchronized void onReceived(int type, byte[] data) {
            if (type != 1) {
                receivedFrames++;
            }
            // Every packet is written, whatever its type.
            mRecordVideo.write(type, data);
        }

        @Override
        public void onProgress(float progress) {
            // The cast truncates: a fraction of 0.375 becomes 37.
            setProgress((int) (progress * MAX_PROGRESS));
        }

        @Override
        public void onStop() {
            // A normal end leaves isStopDownload false, so the recorder's completion counts it a
            // success if the file exists.
            release();
            dismiss();
        }

        @Override
        public void onError(int errorCode, String msg) {
            // The count is reset so the cancel gate starts over after a failure. The stop flag
            // makes the recorder's completion report a failure, not the partial file.
            receivedFrames = 0;
            isStopDownload = true;
            // Only the recorder is stopped here; no stop request is sent to the device.
            stopRecording();
            deleteBadFile();
            dismiss();
        }
    };

    private void deleteBadFile() {
        // Deletion runs on a separate thread and reads the recorder's path when it runs, so a
        // recorder replaced before then would be the one whose file is deleted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String recordPath = null;
                if (mRecordVideo != null && !TextUtils.isEmpty(recordPath = mRecordVideo.getPath())) {
                    File file = new File(recordPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Must be set before the download ends to receive its outcome; a null listener makes both
     * callbacks silent.
     */
    public void setOnDownloadStateListener(OnDownloadStateListener onDownloadStateListener) {
        this.onDownloadStateListener = onDownloadStateListener;
    }
}
