/*
 * Binds DevicePhotoQualityFragment's radio group from its inflated layout by id, failing if it is
 * missing or not a RadioGroup. unbind clears the field and throws on a second call.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DevicePhotoQualityFragment_ViewBinding implements Unbinder {
  private DevicePhotoQualityFragment target;

  public DevicePhotoQualityFragment_ViewBinding(DevicePhotoQualityFragment target, View source) {
    this.target = target;

    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.photo_qulity_radio_group, "field 'radioGroup'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    DevicePhotoQualityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radioGroup = null;
  }
}
