/*
 * Binds DeviceWiFiChannelFragment's radio group by id and clears it on unbind.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public final class DeviceWiFiChannelFragment_ViewBinding implements Unbinder {
  private DeviceWiFiChannelFragment target;

  public DeviceWiFiChannelFragment_ViewBinding(DeviceWiFiChannelFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or is not a RadioGroup.
    target.rgDeviceWiFiChannel = Utils.findRequiredViewAsType(source, R.id.device_wifi_channel, "field 'rgDeviceWiFiChannel'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    DeviceWiFiChannelFragment target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rgDeviceWiFiChannel = null;
  }
}
