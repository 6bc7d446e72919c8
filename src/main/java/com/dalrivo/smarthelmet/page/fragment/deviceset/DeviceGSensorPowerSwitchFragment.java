/*
 * Shows a two-choice radio group for the device's G-sensor power switch and keeps it in step with
 * the device through ClientManager requests and CommandBus replies. On start it registers for
 * replies, marks the pending request as a read, shows a loading dialog and asks for the current
 * status. A change of selection clears that mark and sends the new value. Replies on the
 * "VIDEO_PAR_CAR" topic reach onCommand, and both success and failure there end in putRadioInfo,
 * which redraws the buttons from powerSwitchToggle and closes the dialog.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.fragment.BaseFragment;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;

public class DeviceGSensorPowerSwitchFragment extends BaseFragment implements IObserver<CmdInfo> {

    @BindView(R.id.g_sensor_power_switch_group)
    protected RadioGroup radioGroup;
    @BindView(R.id.close_rbtn)
    protected RadioButton closeRbtn;
    @BindView(R.id.open_rbtn)
    protected RadioButton openRbtn;

    /**
     * Read only in onCommand, where it picks the failure toast, so it reflects whichever request,
     * read or write, was started last.
     */
    private boolean isGetPowerSwitchToggle = false;//获取开关的时候为true，设置开关的时候为false
    /**
     * Last state the device confirmed. It starts false, so a failure before any reply shows the
     * close button checked.
     */
    private boolean powerSwitchToggle;
    /**
     * Values sent to the device and compared with the "par" parameter of replies.
     */
    private static final String POWER_SWITCH_OPEN = "1";
    private static final String POWER_SWITCH_CLOSE = "0";

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_g_sensor_power_switch;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        initToolbar();
        initRadioGroup();
    }

    @Override
    public void onStart() {
        super.onStart();
        CommandBus.getInstance()
                .register(this);
        // Set before the request so that a failing reply to this read is reported as get_failed
        // rather than setting_failed.
        isGetPowerSwitchToggle = true;
        // Dismissed only in putRadioInfo, which each failure path and each successful
        // "VIDEO_PAR_CAR" reply reaches.
        DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
        ClientManager.tryToGetGSensorPowerSwitchStatus(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // A code other than 1 counts as a send failure; on 1 nothing happens here and the
                // status arrives later through onCommand.
                if (code != 1) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.get_failed));
                    putRadioInfo();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart, so replies are not delivered while the fragment
        // is stopped.
        CommandBus.getInstance().unregister(this);
    }

    private void initRadioGroup(){

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The setChecked calls in putRadioInfo also reach this listener when they change
                // the selection, and then send that value back to the device.
                isGetPowerSwitchToggle = false;
                // Any checked id other than close_rbtn maps to the open value.
                String value = (checkedId == R.id.close_rbtn)?
                        POWER_SWITCH_CLOSE: POWER_SWITCH_OPEN;
                ClientManager.tryToSetGSensorPowerSwitchStatus(value, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
                            // Rolls the buttons back to the last confirmed state.
                            putRadioInfo();
                        }
                    }
                });
            }
        });
    }

    private void putRadioInfo() {

        LogUtil.e("powerSwitchToggle : " + powerSwitchToggle);
        closeRbtn.setChecked(!powerSwitchToggle);
        openRbtn.setChecked(powerSwitchToggle);

        DialogUtil.dismissLoadingDialog();
    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        LogUtil.e("DeviceGSensorPowerSwitchFragment cmdInfo.getTopic() : " + cmdInfo.getTopic());
        // A nonzero error type is a failure; failures on other topics are dropped without a toast.
        if (cmdInfo.getErrorType() != 0) {
            if ("VIDEO_PAR_CAR".equals(cmdInfo.getTopic())) {
                ToastUtil.show(getActivityForNotNull(), getString(isGetPowerSwitchToggle ? R.string.get_failed : R.string.setting_failed));
                putRadioInfo();
            }
            return;
        }
        if ("VIDEO_PAR_CAR".equals(cmdInfo.getTopic())) {
            // A "par" of "1" gives true; "0", any other text or a missing key gives false.
            powerSwitchToggle = POWER_SWITCH_OPEN.equals(cmdInfo.getParams().get("par"));
            putRadioInfo();
        }

    }

    private void initToolbar() {

        // initToolbar runs from initView, and the fragment may not be attached yet.
        if (getActivity() == null) return;

        // The title is set and the right-hand button hidden only when the host is a
        // DeviceSettingActivity.
        if (getActivity() instanceof DeviceSettingActivity){
            DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
            activity.setTitleContent(getString(R.string.g_sensor_power_switch));
            activity.setRightVisible(View.GONE);

        }
    }
}
