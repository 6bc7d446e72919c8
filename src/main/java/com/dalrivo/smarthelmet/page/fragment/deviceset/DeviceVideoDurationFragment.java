/*
 * Lets the user choose the device's loop recording length: 1, 2 or 3 minutes, or off. The radio
 * group is first checked from the shared device setting info, and then a change listener sends
 * each new choice to the device through ClientManager. A send failure shows a toast and re-checks
 * the stored value. The device's VIDEO_LOOP result arrives later through CommandBus while the
 * fragment is started, and is reported as success or failure.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.fragment.BaseFragment;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;

public class DeviceVideoDurationFragment extends BaseFragment implements IObserver<CmdInfo> {

    /**
     * Radio group whose checked button is mapped to loop values 0 to 3 in initRadioGroup.
     */
    @BindView(R.id.video_duration_group)
    protected RadioGroup radioGroup;
    @BindView(R.id.rbt_minute_1)
    protected RadioButton minute1Rbt;
    @BindView(R.id.rbt_minute_2)
    protected RadioButton minute2Rbt;
    @BindView(R.id.rbt_minute_3)
    protected RadioButton minute3Rbt;
    @BindView(R.id.rbt_close)
    protected RadioButton closeRbt;

    @Override
    protected void initView(View view) {
        super.initView(view);
        initToolbar();
        initRadioGroup();
    }


    @Override
    public void onStart() {
        super.onStart();
        CommandBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }




    /**
     * The stored value is checked before the listener is attached, so showing the current setting
     * on open sends no command to the device.
     */
    private void initRadioGroup() {
        putCurrentVideoLoop();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // The three minute buttons map to 1, 2 and 3 and the close button maps to 0; any
                // other id also falls back to 0.
                int videoLoop = 0;
                switch (id){
                    case R.id.rbt_minute_1:
                        videoLoop = 1;
                        break;
                    case R.id.rbt_minute_2:
                        videoLoop = 2;
                        break;
                    case R.id.rbt_minute_3:
                        videoLoop = 3;
                        break;
                    case R.id.rbt_close:
                        videoLoop = 0;
                        break;
                }
                ClientManager.tryToSetVideoLoop(videoLoop, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        // Code 1 means the request was sent. Any other code restores the button
                        // for the value held in the shared setting info.
                        if (code != 1) {
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
                            putCurrentVideoLoop();
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks the button for the stored loop value; a value outside 0 to 3 leaves the current check
     * as it is.
     */
    private void putCurrentVideoLoop() {
        switch (BaseApplication.getInstance().getDeviceSettingInfo().getVideoLoop()) {
            case 0:
                closeRbt.setChecked(true);
                break;
            case 1:
                minute1Rbt.setChecked(true);
                break;
            case 2:
                minute2Rbt.setChecked(true);
                break;
            case 3:
                minute3Rbt.setChecked(true);
                break;
        }
    }

    /**
     * Only VIDEO_LOOP notifications are reported. A failure shows a toast and restores the stored
     * value, and a success shows a toast; other topics are dropped.
     */
    @Override
    public void onCommand(CmdInfo info) {
        if (info.getErrorType() != 0) {
            if ("VIDEO_LOOP".equals(info.getTopic())) {
                ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
                putCurrentVideoLoop();
            }
            return;
        }
        if ("VIDEO_LOOP".equals(info.getTopic())) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));
        }
    }


    /**
     * Sets the host's title and hides its right toolbar item only when hosted by
     * DeviceSettingActivity.
     */
    private void initToolbar() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof DeviceSettingActivity) {
            DeviceSettingActivity deviceSettingActivity = (DeviceSettingActivity) getActivity();
            deviceSettingActivity.setTitleContent(getString(R.string.video_duration));
            deviceSettingActivity.setRightVisible(View.GONE);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_video_duration;
    }


}
