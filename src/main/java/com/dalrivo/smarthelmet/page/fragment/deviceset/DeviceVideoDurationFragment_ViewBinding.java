/*
 * Binds DeviceVideoDurationFragment's radio group and its four buttons by id, and on unbind clears
 * those fields so the fragment no longer holds the views.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DeviceVideoDurationFragment_ViewBinding implements Unbinder {
  private DeviceVideoDurationFragment target;

  public DeviceVideoDurationFragment_ViewBinding(DeviceVideoDurationFragment target,
      View source) {
    this.target = target;

    // Each lookup requires the view to exist with the given type, or it throws with the field name
    // in the message.
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.video_duration_group, "field 'radioGroup'", RadioGroup.class);
    target.minute1Rbt = Utils.findRequiredViewAsType(source, R.id.rbt_minute_1, "field 'minute1Rbt'", RadioButton.class);
    target.minute2Rbt = Utils.findRequiredViewAsType(source, R.id.rbt_minute_2, "field 'minute2Rbt'", RadioButton.class);
    target.minute3Rbt = Utils.findRequiredViewAsType(source, R.id.rbt_minute_3, "field 'minute3Rbt'", RadioButton.class);
    target.closeRbt = Utils.findRequiredViewAsType(source, R.id.rbt_close, "field 'closeRbt'", RadioButton.class);
  }

  @Override
  public void unbind() {
    DeviceVideoDurationFragment target = this.target;
    // Unbinding twice throws, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radioGroup = null;
    target.minute1Rbt = null;
    target.minute2Rbt = null;
    target.minute3Rbt = null;
    target.closeRbt = null;
  }
}
