/*
 * Binds MainActivity's three tab icons and wires its three tab containers to onClick. The views
 * are looked up under a root view, and unbind detaches them again. Each lookup is required, so a
 * missing view id fails the binding.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view7f090137;

  private View view7f090136;

  private View view7f090139;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so the lookups search the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mainIv = Utils.findRequiredViewAsType(source, R.id.iv_main, "field 'mainIv'", ImageView.class);
    target.folderIv = Utils.findRequiredViewAsType(source, R.id.iv_folder, "field 'folderIv'", ImageView.class);
    target.mineIv = Utils.findRequiredViewAsType(source, R.id.iv_mine, "field 'mineIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_main, "method 'onClick'");
    view7f090137 = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap switches tabs only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_folder, "method 'onClick'");
    view7f090136 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_mine, "method 'onClick'");
    view7f090139 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainIv = null;
    target.folderIv = null;
    target.mineIv = null;

    // Removing the listeners drops their references to the activity, so it can be freed after
    // unbinding.
    view7f090137.setOnClickListener(null);
    view7f090137 = null;
    view7f090136.setOnClickListener(null);
    view7f090136 = null;
    view7f090139.setOnClickListener(null);
    view7f090139 = null;
  }
}
