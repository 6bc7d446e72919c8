/*
 * Opens one of two file lists: recordings stored on the device, or videos stored on the phone. The
 * device path checks three things in order: the device is connected, its SD card is present, and
 * it is not recording. When recording is active, a dialog asks the user to stop it. After
 * confirming, a request is sent and the list opens only from the device's response.
 * Connection-change events arrive on the main thread and are kept in a field.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.view.View;

import butterknife.OnClick;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class FolderFragment extends BaseFragment {

    /**
     * Both folder rows end here through the binding class, and the view id picks the branch.
     */
    @OnClick({R.id.cl_device_file, R.id.cl_local_file})
    protected void onClick(View view) {
        switch (view.getId()) {
            //设备录像文件夹
            case R.id.cl_device_file:
                // Each failed check shows a toast and stops, so the device list opens only with a
                // connection and an SD card.
                if (ClientManager.getClient().isConnected()) {
                    if (BaseApplication.getInstance().isSdcardExist()) {
                        // A record state of 1 diverts to the stop prompt; the return keeps the
                        // list from opening while the device still records.
                        if (1 == BaseApplication.getInstance().getDeviceSettingInfo().getRecordState()) {
                            showStopRecordingDialog();
                            return;
                        }
                        startActivity(FileListActivity.initIntent(getActivityForNotNull(), "FILE_FROM_DEVICE"));

                    } else {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_offline));
                    }
                } else {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.device_not_connect));
                }
                break;
            //本地视频文件夹
            case R.id.cl_local_file:
                // Local files need no device, so this branch skips every check.
                startActivity(FileListActivity.initIntent(getActivityForNotNull(), "FILE_FROM_LOCAL"));
                break;
        }

    }

    private void showStopRecordingDialog() {
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
                getString(R.string.dialog_tips), getString(R.string.stop_recording_tips),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is sent before the dialog closes; the list is opened later
                        // by the response callback, not here.
                        tryToRecordVideo();
                        DialogUtil.dismissDialog();
                    }
                });
    }

    private void tryToRecordVideo() {
        // Called with false from the stop-recording confirmation; the callback opens the device
        // list only for a result of 1, and any other result leaves the user here with no message.
        ClientManager.getClient().tryToRecordVideo(false, new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (result == 1) {
                    startActivity(FileListActivity.initIntent(getActivityForNotNull(), "FILE_FROM_DEVICE"));
                }
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_folder;
    }

    private boolean isConnected = false;

    /**
     * Delivered on the main thread for events posted with this tag; only the latest value is kept.
     */
    @Subscriber(tag = "DEVICE_CONNECT_CHANGE", mode = ThreadMode.MAIN)
    private void onDeviceConnectChange(boolean isConnected){
        this.isConnected = isConnected;
    }
}
