/*
 * Fills the g-sensor fragment's radioGroup field from the layout and clears it again on unbind.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DeviceGSensorFragment_ViewBinding implements Unbinder {
  private DeviceGSensorFragment target;

  public DeviceGSensorFragment_ViewBinding(DeviceGSensorFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a RadioGroup, so the fragment can use the
    // field without null checks.
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.g_sensor_group, "field 'radioGroup'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    // Keeping a local copy lets the binding drop its reference before the field is cleared, and a
    // second unbind throws.
    DeviceGSensorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radioGroup = null;
  }
}
