/*
 * One shared click listener picks a fresh fragment by the clicked row's id and hands it to
 * openSetting. openSetting hides the list and swaps the fragment into the container with a
 * back-stack entry. A back-stack listener watches for the stack to empty and then calls showList,
 * which also runs once at start. A "DEVICE_CONNECT_CHANGE" event reporting a lost connection
 * closes the screen, whatever setting is open.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DeviceGSensorFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DeviceGSensorPowerSwitchFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DeviceNameFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DevicePhotoQualityFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DevicePwdFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DeviceStorageManageFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DeviceVideoDurationFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.DeviceWiFiChannelFragment;
import com.dalrivo.smarthelmet.page.fragment.deviceset.RecordQualityFragment;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * The list of device settings. A row opens its fragment on the back stack; the fragments set the
 * title bar themselves, and it is restored when the list shows again.
 */
public class DeviceSettingActivity extends BaseActivity {

    /**
     * Hidden while a setting fragment is shown and shown again by showList; kept as a field so
     * both paths reach the same view.
     */
    private View settingListView;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_device_setting;
    }

    @Override
    protected void initView() {
        super.initView();
        settingListView = findViewById(R.id.sv_device_setting_list);
        // Each id here must also have a case in rowClickListener's switch, or its row gets a
        // listener that does nothing.
        int[] rowIds = {R.id.tv_setting_device_name, R.id.tv_setting_device_pwd, R.id.tv_setting_video_duration,
                R.id.tv_setting_g_sensor, R.id.tv_setting_g_sensor_power_switch, R.id.tv_setting_photo_quality,
                R.id.tv_setting_record_quality, R.id.tv_setting_wifi_channel, R.id.tv_setting_storage};
        for (int id : rowIds) {
            // findViewById returns null for an id missing from the layout, and this call would
            // then throw a NullPointerException.
            findViewById(id).setOnClickListener(rowClickListener);
        }
        // Fires after every push and pop; only a count of 0 means the user is back on the list.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    showList();
                }
            }
        });
        // Needed at start because the back-stack listener fires only on later changes.
        showList();
    }

    /**
     * Field initialisers run at construction, so this listener is already set when initView
     * attaches it to the rows.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view id with no case is ignored.
            switch (v.getId()) {
                case R.id.tv_setting_device_name:
                    openSetting(new DeviceNameFragment());
                    break;
                case R.id.tv_setting_device_pwd:
                    openSetting(new DevicePwdFragment());
                    break;
                case R.id.tv_setting_video_duration:
                    openSetting(new DeviceVideoDurationFragment());
                    break;
                case R.id.tv_setting_g_sensor:
                    openSetting(new DeviceGSensorFragment());
                    break;
                case R.id.tv_setting_g_sensor_power_switch:
                    openSetting(new DeviceGSensorPowerSwitchFragment());
                    break;
                case R.id.tv_setting_photo_quality:
                    openSetting(new DevicePhotoQualityFragment());
                    break;
                case R.id.tv_setting_record_quality:
                    openSetting(new RecordQualityFragment());
                    break;
                case R.id.tv_setting_wifi_channel:
                    openSetting(new DeviceWiFiChannelFragment());
                    break;
                case R.id.tv_setting_storage:
                    openSetting(new DeviceStorageManageFragment());
                    break;
            }
        }
    };

    /**
     * replace only changes the container's content, so the list's visibility is switched here by
     * hand and switched back by showList.
     */
    private void openSetting(Fragment fragment) {
        settingListView.setVisibility(View.GONE);
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved, at the cost that the change may be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_device_setting_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Shows the list with its own title and hides the right button. The fragments replace the
     * right button's listener, so the title bar listeners are set again.
     */
    private void showList() {
        settingListView.setVisibility(View.VISIBLE);
        setTitleContent(getString(R.string.settings_page_title));
        setRightVisible(View.GONE);
        // Runs after the title text and right-button visibility are set, so the title bar ends in
        // the list's state.
        initTitle();
    }

    /**
     * The back arrow leaves an open setting first, then the screen.
     */
    @Override
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Delivered on the main thread, so finish() is called there; an event with true is ignored.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "DEVICE_CONNECT_CHANGE")
    private void onDeviceConnectChange(boolean isConnected) {
        if (!isConnected) {
            finish();
        }
    }
}
