/*
 * Binds the file list screen's tab layout, pager and selection and bottom-button views from a root
 * view into FileListActivity's fields, and sends clicks on three containers (select all, bottom
 * middle button, delete) to the activity's single onClick. The one-argument constructor uses the
 * window's decor view as that root. Each clicked container is kept in its own field so that unbind
 * can detach its listener later. unbind nulls the activity's fields and listeners, and a second
 * call throws.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.dalrivo.smarthelmet.R;

public class FileListActivity_ViewBinding implements Unbinder {
  private FileListActivity target;

  private View view2131296569;

  private View view2131296572;

  private View view2131296598;

  public FileListActivity_ViewBinding(FileListActivity target) {
    // The decor view is searched for every required id, so this constructor can only succeed after
    // the activity's content view has been set; otherwise the lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public FileListActivity_ViewBinding(final FileListActivity target, View source) {
    this.target = target;

    View view;
    target.typeTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout_type, "field 'typeTabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.selectedStateIv = Utils.findRequiredViewAsType(source, R.id.iv_selected_state, "field 'selectedStateIv'", ImageView.class);
    target.selectedStateTv = Utils.findRequiredViewAsType(source, R.id.tv_selected_state, "field 'selectedStateTv'", TextView.class);
    target.bottomMiddleBtnIv = Utils.findRequiredViewAsType(source, R.id.iv_bottom_middle_btn, "field 'bottomMiddleBtnIv'", ImageView.class);
    target.bottomMiddleBtnTv = Utils.findRequiredViewAsType(source, R.id.tv_bottom_middle_btn, "field 'bottomMiddleBtnTv'", TextView.class);
    // One local variable is reused for all three clicked containers, so each is copied into its
    // own field before the next lookup overwrites it.
    view = Utils.findRequiredView(source, R.id.ll_selected_all, "method 'onClick'");
    view2131296598 = view;
    // All three listeners forward to the same target.onClick, so the activity must tell the taps
    // apart by view id; the debouncing base drops a repeat click that arrives before the first one
    // is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_bottom_middle_btn, "method 'onClick'");
    view2131296569 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_delete, "method 'onClick'");
    view2131296572 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    FileListActivity target = this.target;
    // target doubles as the "still bound" flag: it is nulled at once, so a repeated unbind fails
    // here instead of clearing views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.typeTabLayout = null;
    target.viewPager = null;
    target.selectedStateIv = null;
    target.selectedStateTv = null;
    target.bottomMiddleBtnIv = null;
    target.bottomMiddleBtnTv = null;

    // The listeners capture target, so removing them keeps the views from holding on to the
    // activity after unbinding.
    view2131296598.setOnClickListener(null);
    view2131296598 = null;
    view2131296569.setOnClickListener(null);
    view2131296569 = null;
    view2131296572.setOnClickListener(null);
    view2131296572 = null;
  }
}
