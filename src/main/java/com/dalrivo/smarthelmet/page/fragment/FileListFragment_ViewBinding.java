/*
 * Binds the fragment's refresh layout and list view from the inflated layout by id, failing if
 * either is missing, and clears both fields on unbind.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class FileListFragment_ViewBinding implements Unbinder {
  private FileListFragment target;

  public FileListFragment_ViewBinding(FileListFragment target, View source) {
    this.target = target;

    target.smartRefreshLayout = Utils.findRequiredViewAsType(source, R.id.smart_refresh, "field 'smartRefreshLayout'", SmartRefreshLayout.class);
    target.fileListRv = Utils.findRequiredViewAsType(source, R.id.rv_file_list, "field 'fileListRv'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FileListFragment target = this.target;
    // A second unbind throws because the first one set target to null. Clearing the fields
    // afterwards drops the fragment's references to the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smartRefreshLayout = null;
    target.fileListRv = null;
  }
}
