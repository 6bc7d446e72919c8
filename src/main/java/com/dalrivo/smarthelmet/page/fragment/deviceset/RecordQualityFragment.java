/*
 * Lets the user pick the front and, when present, the rear recording resolution as radio buttons
 * whose child index is sent to the camera. initView checks the stored indexes from
 * DeviceSettingInfo before the listeners are attached. A user change goes through sendQuality as a
 * PUT on VIDEO_PAR or VIDEO_PAR2. A reply code other than 1 shows a failure toast, and rollBack
 * restores the stored value with the listener detached. While started, the fragment also observes
 * CommandBus and toasts the device's notifications for either topic.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.DeviceSettingInfo;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.fragment.BaseFragment;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;

/**
 * Selects the recording resolution of the front camera (1080P / 720P) and, when one is plugged
 * in, of the rear camera. A change is sent at once; the device's reply is shown as a toast.
 */
public class RecordQualityFragment extends BaseFragment implements IObserver<CmdInfo> {

    /**
     * Front and rear setting topics; onCommand reacts only to these two.
     */
    private static final String TOPIC_FRONT = "VIDEO_PAR";
    private static final String TOPIC_REAR = "VIDEO_PAR2";

    @BindView(R.id.record_quality_radio_group)
    protected RadioGroup mFrontRadioGroup;
    @BindView(R.id.resolution_1080p)
    protected RadioButton mFront1080RadioButton;
    @BindView(R.id.resolution_720p)
    protected RadioButton mFront720RadioButton;
    @BindView(R.id.rear_record_res_radio_group)
    protected RadioGroup mRearRadioGroup;
    @BindView(R.id.rear_resolution_720p)
    protected RadioButton mRear720RadioButton;
    @BindView(R.id.front_camera_name)
    protected TextView tvFrontCamera;
    @BindView(R.id.rear_camera_name)
    protected TextView mRearDeviceName;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_record_quality;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        initToolbar();
        initRadioGroups();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only between onStart and onStop, so device notifications are
        // toasted only while it is started.
        CommandBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }

    private void initRadioGroups() {
        DeviceSettingInfo info = BaseApplication.getInstance().getDeviceSettingInfo();
        // The stored values are child indexes: front 0 = 1080P, 1 = 720P; rear 0 = 720P.
        checkChild(mFrontRadioGroup, info.getFrontRecordQuality());
        checkChild(mRearRadioGroup, info.getRearRecordQuality());

        // The rear choice is offered only while a rear camera is present.
        int rearVisibility = info.isExistRearView() ? View.VISIBLE : View.GONE;
        mRearDeviceName.setVisibility(rearVisibility);
        mRearRadioGroup.setVisibility(rearVisibility);

        // Listeners are attached after the initial check, so showing the stored value sends
        // nothing.
        mFrontRadioGroup.setOnCheckedChangeListener(frontListener);
        mRearRadioGroup.setOnCheckedChangeListener(rearListener);
    }

    private final RadioGroup.OnCheckedChangeListener frontListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The checked button's position in the group is the value sent. When no child matches,
            // indexOfChild gives -1 and sendQuality drops it.
            sendQuality(TOPIC_FRONT, group, group.indexOfChild(group.findViewById(checkedId)));
        }
    };

    private final RadioGroup.OnCheckedChangeListener rearListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            sendQuality(TOPIC_REAR, group, group.indexOfChild(group.findViewById(checkedId)));
        }
    };

    private void sendQuality(final String topic, final RadioGroup group, int index) {
        if (index < 0) return;
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        cmd.setOperation("PUT");
        // The value is the child index as text; for example, 720P on the front group sends res=1.
        cmd.setParams("res", String.valueOf(index));
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // Any code other than 1 counts as a failure. DeviceSettingInfo changes only when
                // the device's successful VIDEO_PAR or VIDEO_PAR2 notification updates it, so
                // rolling back restores the last confirmed choice.
                if (code != 1) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
                    rollBack(topic, group);
                }
            }
        });
    }

    /**
     * Re-checks the value the device holds, without sending it again.
     */
    private void rollBack(String topic, RadioGroup group) {
        if (group == null) return;
        DeviceSettingInfo info = BaseApplication.getInstance().getDeviceSettingInfo();
        boolean front = TOPIC_FRONT.equals(topic);
        // Detaching first stops the re-check from firing the listener and sending the old value
        // back.
        group.setOnCheckedChangeListener(null);
        checkChild(group, front ? info.getFrontRecordQuality() : info.getRearRecordQuality());
        group.setOnCheckedChangeListener(front ? frontListener : rearListener);
    }

    private void checkChild(RadioGroup group, int index) {
        // An index beyond the children gives null and nothing is checked.
        View child = group.getChildAt(index);
        if (child instanceof RadioButton) {
            ((RadioButton) child).setChecked(true);
        }
    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        boolean ours = TOPIC_FRONT.equals(cmdInfo.getTopic()) || TOPIC_REAR.equals(cmdInfo.getTopic());
        if (!ours) return;
        // A nonzero error type is reported as a failure.
        if (cmdInfo.getErrorType() != 0) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
            return;
        }
        ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));
    }

    private void initToolbar() {
        // Titles are set only when the host is DeviceSettingActivity.
        if (getActivity() == null) return;
        if (getActivity() instanceof DeviceSettingActivity) {
            DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
            activity.setTitleContent(getString(R.string.settings_record_quality));
            activity.setRightVisible(View.GONE);
        }
    }
}
