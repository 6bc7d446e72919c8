/*
 * Finds the fragment's two password EditText fields by id in the inflated view and assigns them to
 * the fragment, throwing if either is missing; unbind nulls them again.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DevicePwdFragment_ViewBinding implements Unbinder {
  private DevicePwdFragment target;

  public DevicePwdFragment_ViewBinding(DevicePwdFragment target, View source) {
    this.target = target;

    target.pwdEditText = Utils.findRequiredViewAsType(source, R.id.pwd_setting_et, "field 'pwdEditText'", EditText.class);
    target.pwdConfirmEditText = Utils.findRequiredViewAsType(source, R.id.pwd_setting_comfir_et, "field 'pwdConfirmEditText'", EditText.class);
  }

  @Override
  public void unbind() {
    DevicePwdFragment target = this.target;
    // Unbind may run only once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pwdEditText = null;
    target.pwdConfirmEditText = null;
  }
}
