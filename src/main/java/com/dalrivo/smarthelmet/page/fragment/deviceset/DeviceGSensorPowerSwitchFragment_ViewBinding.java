/*
 * Fills the three view fields of DeviceGSensorPowerSwitchFragment from its inflated layout and
 * clears them again. The constructor looks up each view by id and fails if one is missing or has
 * the wrong type.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DeviceGSensorPowerSwitchFragment_ViewBinding implements Unbinder {
  private DeviceGSensorPowerSwitchFragment target;

  public DeviceGSensorPowerSwitchFragment_ViewBinding(DeviceGSensorPowerSwitchFragment target,
      View source) {
    this.target = target;

    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.g_sensor_power_switch_group, "field 'radioGroup'", RadioGroup.class);
    target.closeRbtn = Utils.findRequiredViewAsType(source, R.id.close_rbtn, "field 'closeRbtn'", RadioButton.class);
    target.openRbtn = Utils.findRequiredViewAsType(source, R.id.open_rbtn, "field 'openRbtn'", RadioButton.class);
  }

  @Override
  public void unbind() {
    DeviceGSensorPowerSwitchFragment target = this.target;
    // unbind works once per binding; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radioGroup = null;
    target.closeRbtn = null;
    target.openRbtn = null;
  }
}
