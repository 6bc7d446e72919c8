/*
 * Fills the name field, tip text and prefix label of DeviceNameFragment from its inflated layout,
 * failing if any id is missing or of the wrong type. unbind nulls the three fields and throws if
 * called a second time.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DeviceNameFragment_ViewBinding implements Unbinder {
  private DeviceNameFragment target;

  public DeviceNameFragment_ViewBinding(DeviceNameFragment target, View source) {
    this.target = target;

    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.device_setting_name_et, "field 'nameEditText'", EditText.class);
    target.tipTv = Utils.findRequiredViewAsType(source, R.id.tip_tv, "field 'tipTv'", TextView.class);
    target.wifiPrefixTextView = Utils.findRequiredViewAsType(source, R.id.wifi_ssid_prefix_tv, "field 'wifiPrefixTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceNameFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameEditText = null;
    target.tipTv = null;
    target.wifiPrefixTextView = null;
  }
}
