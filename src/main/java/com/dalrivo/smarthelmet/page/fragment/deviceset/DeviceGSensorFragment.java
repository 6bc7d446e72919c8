/*
 * Lets the user pick the device's g-sensor level with a radio group, where the position of the
 * checked button is the level sent. The initial selection comes from the cached device settings. A
 * change sends the new level, and a reply other than 1 shows a failure toast and re-checks the
 * cached level. While started, the fragment also observes the command bus and toasts success or
 * failure for "GRA_SEN" commands.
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

public class DeviceGSensorFragment extends BaseFragment implements IObserver<CmdInfo> {

    @BindView(R.id.g_sensor_group)
    protected RadioGroup radioGroup;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_g_sensor;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Retitles the host toolbar before the radio group is filled.
        initToolbar();
        initRadioGroup();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so command results are shown only while the
        // page is visible.
        CommandBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }

    private void initRadioGroup() {
        getResources().getStringArray(R.array.g_sensor_levels);
        // The cached level is used directly as a child index, so it must lie within the button
        // count and the button order must match the device levels.
        int index = BaseApplication.getInstance().getDeviceSettingInfo().getGravitySensor();
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
        radioButton.setChecked(true);
        // The listener is attached after the initial check, so showing the cached level does not
        // send a command.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked id to its position, e.g. the third button gives level 2.
                final int index = group.indexOfChild(radioGroup.findViewById(checkedId));
                ClientManager.getClient().tryToSetGravitySenor(index, new SendResponse(){
                    @Override
                    public void onResponse(Integer result) {
                        if (result != 1){
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
                            // Restore the selection to the device's current level
                            int index = BaseApplication.getInstance().getDeviceSettingInfo().getGravitySensor();
                            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
                            radioButton.setChecked(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // A non-zero error type means failure; topics other than GRA_SEN get no toast either way.
        if (cmdInfo.getErrorType() != 0){
            if ("GRA_SEN".equals(cmdInfo.getTopic())) {
                ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
            }
            return;
        }
        if ("GRA_SEN".equals(cmdInfo.getTopic())){
            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));
        }
    }

    private void initToolbar() {
        if (getActivity() == null) return;
        // The title is set and the right toolbar item hidden only when the host is
        // DeviceSettingActivity; any other host is left unchanged.
        if (getActivity() instanceof DeviceSettingActivity) {
            DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
            activity.setTitleContent(getString(R.string.g_sensor));
            activity.setRightVisible(View.GONE);
        }
    }
}
