/*
 * Connects the folder fragment's two rows to its onClick and keeps both views, so that unbind can
 * detach the listeners later.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class FolderFragment_ViewBinding implements Unbinder {
  private FolderFragment target;

  private View view2131296370;

  private View view2131296369;

  public FolderFragment_ViewBinding(final FolderFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id; the string names the bound method in
    // that error.
    view = Utils.findRequiredView(source, R.id.cl_local_file, "method 'onClick'");
    view2131296370 = view;
    // The debouncing listener drops rapid repeat taps, so a double tap cannot open two lists.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_device_file, "method 'onClick'");
    view2131296369 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind call throw instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listeners stops the views from holding the fragment after it is gone.
    view2131296370.setOnClickListener(null);
    view2131296370 = null;
    view2131296369.setOnClickListener(null);
    view2131296369 = null;
  }
}
