/*
 * Lists photo-quality options as radio buttons whose position in the group is the quality index
 * sent to the device. initRadioGroup checks the button at the index stored in BaseApplication's
 * device settings, then sends each new choice through ClientManager, and a send failure re-checks
 * the stored index. While started, CommandBus delivers replies to onCommand, which only shows a
 * toast for the "PHOTO_QUALITY" topic.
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

public class DevicePhotoQualityFragment extends BaseFragment implements IObserver<CmdInfo> {

    @BindView(R.id.photo_qulity_radio_group)
    protected RadioGroup radioGroup;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_photo_qulity;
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
        // Registration lasts until onStop, so replies are only handled while the fragment is
        // started.
        CommandBus.getInstance()
                .register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }

    private void initRadioGroup(){
        getResources().getStringArray(R.array.photo_qulity);
        // The stored index must be a valid child position, and that child must be a RadioButton,
        // or the check below fails.
        int currentQualityIndex = BaseApplication.getInstance().getDeviceSettingInfo().getPhotoQualityIndex();
        ((RadioButton)radioGroup.getChildAt(currentQualityIndex)).setChecked(true);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index is the checked button's position among the group's children, so the
                // third button sends 2.
                int index = group.indexOfChild(radioGroup.findViewById(checkedId));

                ClientManager.getClient().tryToSetPhotoQuality(index, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        // Rolls back to the device's current quality, the last accepted one;
                        // re-checking fires this listener again.
                        if (code != 1){
                            ToastUtil.show(getActivityForNotNull(),getString(R.string.setting_failed));
                            ((RadioButton)radioGroup.getChildAt(BaseApplication.getInstance().getDeviceSettingInfo().getPhotoQualityIndex())).setChecked(true);
                        }

                    }
                });
            }
        });


    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // Errors on other topics are dropped without a toast.
        if (cmdInfo.getErrorType() != 0) {
            if ("PHOTO_QUALITY".equals(cmdInfo.getTopic())) {
                ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
            }
            return;
        }

        if ("PHOTO_QUALITY".equals(cmdInfo.getTopic())) {
            ToastUtil.show(getActivityForNotNull(),getString(R.string.setting_successed));
        }
    }

    private void initToolbar() {

        if (getActivity() == null) return;

        // The title is set and the right-hand button hidden only when the host is a
        // DeviceSettingActivity.
        if (getActivity() instanceof DeviceSettingActivity){
            DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
            activity.setTitleContent(getString(R.string.photo_quality));
            activity.setRightVisible(View.GONE);
        }
    }
}
