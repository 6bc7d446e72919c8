/*
 * Connects DeviceFragment's fields to the three text views in the given layout and sends clicks on
 * the button view to the fragment's onClick through a debouncing click listener. The binding keeps
 * the target fragment and the clicked view so that unbind() can clear every field and remove the
 * listener.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class DeviceFragment_ViewBinding implements Unbinder {
  private DeviceFragment target;

  private View btnView;

  public DeviceFragment_ViewBinding(final DeviceFragment target, View source) {
    this.target = target;

    target.deviceConnectStateTv = Utils.findRequiredViewAsType(source, R.id.tv_device_connect_state, "field 'deviceConnectStateTv'", TextView.class);
    View view;
    // Looks the view up once and uses it both for the btnTv field and as the click source.
    view = Utils.findRequiredView(source, R.id.tv_btn, "field 'btnTv' and method 'onClick'");
    target.btnTv = Utils.castView(view, R.id.tv_btn, "field 'btnTv'", TextView.class);
    btnView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, which adds to the fragment's own 300 ms
    // guard on preview launches.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tryingConnectTv = Utils.findRequiredViewAsType(source, R.id.tv_trying_connect, "field 'tryingConnectTv'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceFragment target = this.target;
    // A second unbind() fails, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deviceConnectStateTv = null;
    target.btnTv = null;
    target.tryingConnectTv = null;

    // Removing the listener ends the view's reference to the fragment through the click callback.
    btnView.setOnClickListener(null);
    btnView = null;
  }
}
