/*
 * Connects PhotoDisplayActivity's layout to it: the photo and download image views are looked up
 * by id into the activity's fields, and four views get debounced click listeners that all call the
 * activity's onClick. unbind reverses this once, clearing the fields and detaching the listeners.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class PhotoDisplayActivity_ViewBinding implements Unbinder {
  private PhotoDisplayActivity target;

  private View view7f0900fd;

  private View view7f090107;

  private View view7f09010e;

  private View view7f090135;

  public PhotoDisplayActivity_ViewBinding(PhotoDisplayActivity target) {
    // Uses the window's decor view as the root for the id lookups, so the activity's content view
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PhotoDisplayActivity_ViewBinding(final PhotoDisplayActivity target, View source) {
    this.target = target;

    View view;
    target.photoDisplayIv = Utils.findRequiredViewAsType(source, R.id.iv_photo_display, "field 'photoDisplayIv'", ImageView.class);
    // One lookup serves both the downloadIv field and the click listener; the view is kept in
    // view7f0900fd so unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.iv_download, "field 'downloadIv' and method 'onClick'");
    target.downloadIv = Utils.castView(view, R.id.iv_download, "field 'downloadIv'", ImageView.class);
    view7f0900fd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_last, "method 'onClick'");
    view7f090107 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_next, "method 'onClick'");
    view7f09010e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_delete, "method 'onClick'");
    view7f090135 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PhotoDisplayActivity target = this.target;
    // A second unbind call throws instead of clearing again, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photoDisplayIv = null;
    target.downloadIv = null;

    view7f0900fd.setOnClickListener(null);
    view7f0900fd = null;
    view7f090107.setOnClickListener(null);
    view7f090107 = null;
    view7f09010e.setOnClickListener(null);
    view7f09010e = null;
    view7f090135.setOnClickListener(null);
    view7f090135 = null;
  }
}
