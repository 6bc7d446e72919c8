/*
 * Shows whether the device is connected and opens the preview screen on the first connect event
 * after a disconnect. The fragment's visibility is tracked across pause, resume and hide, so a
 * connect that arrives while the fragment is not visible is held in hasToOpenPreview until it
 * shows again. The button opens the preview when connected and the Wi-Fi settings otherwise. On
 * return from those settings, it posts the Wi-Fi connect event itself unless that event already
 * arrived.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.PreviewActivity;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class DeviceFragment extends BaseFragment {

    @BindView(R.id.tv_device_connect_state)
    protected TextView deviceConnectStateTv;
    @BindView(R.id.tv_btn)
    protected TextView btnTv;
    @BindView(R.id.tv_trying_connect)
    protected TextView tryingConnectTv;

    /**
     * Last value received from "DEVICE_CONNECT_CHANGE"; comparing against it finds the
     * not-connected to connected edge.
     */
    private boolean isConnected = false;
    /**
     * Cleared before opening Wi-Fi settings and set by the "NET_WORK_WIFI_CONNECT" event;
     * onActivityResult reads it.
     */
    private boolean isWifiChange = false;
    /**
     * Pending preview open, set when a connect arrives while hidden and consumed when the fragment
     * becomes visible.
     */
    private boolean hasToOpenPreview = false;
    /**
     * Time in milliseconds of the last preview launch, used to drop launches that come within 300
     * ms of it.
     */
    private long openPreviewActivityTime;
    /**
     * True while paused or hidden; onPause forces it true and onResume reads it back from
     * isHidden().
     */
    private boolean isHidden = false;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device;
    }

    @Override
    public void onResume() {
        super.onResume();
        isHidden = isHidden();
        if (hasToOpenPreview && !isHidden) {
            openPreviewActivity();
            hasToOpenPreview = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isHidden = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
        if (!hidden && hasToOpenPreview) {
            openPreviewActivity();
            hasToOpenPreview = false;
        }
    }

    private void putConnectView() {
        deviceConnectStateTv.setText(isConnected ? String.format(getString(R.string.device_connected), Constants
                .parseDeviceName(getActivityForNotNull())) : getString(R.string.device_not_connect));
        btnTv.setText(isConnected ? getString(R.string.preview) : getString(R.string.please_connect_device_wifi));

        tryingConnectTv.setVisibility(View.GONE);
    }

    private void openPreviewActivity() {
        // The pending flag is cleared even when the debounce below skips the launch. For example,
        // after a launch at t=1000, a call at 1250 is dropped because 250 ≤ 300, and a call at
        // 1301 goes through.
        hasToOpenPreview = false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - openPreviewActivityTime <= 300) {
            return;
        }
        openPreviewActivityTime = currentTime;
        startActivity(PreviewActivity.class);
    }

    @OnClick(R.id.tv_btn)
    protected void onClick(View view) {
        if (view.getId() == R.id.tv_btn) {
            if (isConnected) {
                openPreviewActivity();
            } else {
                // Reset before leaving, so the flag reflects only events received during this trip
                // to the settings screen.
                isWifiChange = false;
                DeviceTools.toWifiSetting(this, Constants.REQUEST_CODE_TO_WIFI_SETTING);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_TO_WIFI_SETTING) {
            // Posts the event itself when none arrived while in settings, so listeners for that
            // event still run.
            if (!isWifiChange) {
                EventBus.getDefault().post("", "NET_WORK_WIFI_CONNECT");
            }
        }
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "DEVICE_CONNECT_CHANGE")
    private void onDeviceConnectChange(boolean isConnected) {
        // Only the false-to-true edge opens preview. Repeated true events just refresh the views,
        // and a disconnect drops a preview still waiting to open.
        if (!this.isConnected && isConnected) {
            if (isHidden) {
                hasToOpenPreview = true;
            } else {
                openPreviewActivity();
            }
        } else if (!isConnected) {
            hasToOpenPreview = false;
        }
        // Stored after the edge check, which needs the previous value.
        this.isConnected = isConnected;
        putConnectView();
    }

    @Subscriber(tag = "NET_WORK_WIFI_CONNECT")
    private void wifiConnect(String wifiConnect) {
        isWifiChange = true;
    }

    @Subscriber(tag = "DEVICE_CONNECTING")
    private void onDeviceConnecting(boolean isConnecting) {
        LogUtil.e("onDeviceConnecting : " + isConnecting);
        // Shows the "trying to connect" text while the connection attempt runs; putConnectView
        // hides it again.
        tryingConnectTv.setVisibility(isConnecting ? View.VISIBLE : View.GONE);
    }
}
