/*
 * Lets the user switch the device's Wi-Fi mode between two options shown as radio buttons. The
 * stored mode from the shared device setting info is parsed to an index, which checks a button
 * before the change listener is attached, so opening the page sends nothing. Each later selection
 * sends mode "0" or "1" through ClientManager, and a send failure re-checks the button for the
 * mode read at startup. The device's WIFI_MODE result arrives through CommandBus while the
 * fragment is started.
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

public final class DeviceWiFiChannelFragment extends BaseFragment implements IObserver<CmdInfo> {


    @BindView(R.id.device_wifi_channel)
    protected RadioGroup rgDeviceWiFiChannel;

    @Override
    protected void initView(View view) {
        super.initView(view);
        initToolbar();
        changeWifiModeListener();
    }

    private void changeWifiModeListener() {
        // The stored mode must be a numeric string whose value is a child index of the group, and
        // that child must be a RadioButton.
        int currentChannel = Integer.parseInt(BaseApplication.getInstance().getDeviceSettingInfo().getWifiMode());
        ((RadioButton)rgDeviceWiFiChannel.getChildAt(currentChannel)).setChecked(true);
        rgDeviceWiFiChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                String mode = "0";
                // Only the second child maps to mode "1"; the first child, or any other position,
                // sends "0".
                if(group.indexOfChild(rgDeviceWiFiChannel.findViewById(checkedId)) == 1) {
                    mode = "1";
                }
                ClientManager.getClient().tryToSetWiFiMode(mode, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        // currentChannel is captured once at setup, so a failed send reverts to
                        // the mode read then.
                        if (code != 1) {
                            ((RadioButton)rgDeviceWiFiChannel.getChildAt(currentChannel)).setChecked(true);
                        }
                    }
                });
            }
        });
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

    private void initToolbar() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof DeviceSettingActivity) {
            DeviceSettingActivity deviceSettingActivity = (DeviceSettingActivity) getActivity();
            deviceSettingActivity.setTitleContent(getString(R.string.wifi_channel));
            deviceSettingActivity.setRightVisible(View.GONE);
        }
    }


    /**
     * Reports WIFI_MODE results with a success or failure toast; other topics are dropped.
     */
    @Override public void onCommand(CmdInfo info) {
        if (info.getErrorType() != 0) {
            if ("WIFI_MODE".equals(info.getTopic())) {
                ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
            }
            return;
        }
        if ("WIFI_MODE".equals(info.getTopic())) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));
        }
    }

    @Override protected int getContentViewId() {
        return R.layout.fragment_device_wifi_channel;
    }

}
