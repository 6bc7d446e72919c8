/*
 * Binds the three views of DeviceStorageManageFragment by id in the constructor, and clears those
 * fields again in unbind, which may run only once.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.PieChart;
import com.dalrivo.smarthelmet.R;

public class DeviceStorageManageFragment_ViewBinding implements Unbinder {
  private DeviceStorageManageFragment target;

  public DeviceStorageManageFragment_ViewBinding(DeviceStorageManageFragment target,
      View source) {
    this.target = target;

    // Each required lookup throws if the view is missing or has another type, and names the field
    // in the message.
    target.mChart = Utils.findRequiredViewAsType(source, R.id.pie_chart, "field 'mChart'", PieChart.class);
    target.tfCapTextView = Utils.findRequiredViewAsType(source, R.id.tf_cap_tv, "field 'tfCapTextView'", TextView.class);
    target.formatBtn = Utils.findRequiredViewAsType(source, R.id.device_storage_format_btn, "field 'formatBtn'", Button.class);
  }

  @Override
  public void unbind() {
    DeviceStorageManageFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChart = null;
    target.tfCapTextView = null;
    target.formatBtn = null;
  }
}
