/*
 * Wires LoginActivity's views and clicks. The constructor finds each required view by id and
 * assigns it to the matching target field. For the three clickable views it also keeps the view
 * and attaches a DebouncingOnClickListener that forwards to target.onClick. unbind reverses all of
 * this and may run only once.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.widget.view.MultiFunctionEditText;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View view7f09022b;

  private View view7f090220;

  private View view7f0900f3;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Binds against the activity's decor view, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has the wrong type; the string
    // names the field in that error.
    target.accountEdit = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'accountEdit'", MultiFunctionEditText.class);
    target.verityCodeEdit = Utils.findRequiredViewAsType(source, R.id.tv_verity_code, "field 'verityCodeEdit'", MultiFunctionEditText.class);
    view = Utils.findRequiredView(source, R.id.tv_get_verity_code, "field 'getVerityCodeTv' and method 'onClick'");
    target.getVerityCodeTv = Utils.castView(view, R.id.tv_get_verity_code, "field 'getVerityCodeTv'", TextView.class);
    view7f09022b = view;
    // The debouncing listener drops rapid repeat taps before target.onClick sees them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_btn, "field 'btnTv' and method 'onClick'");
    target.btnTv = Utils.castView(view, R.id.tv_btn, "field 'btnTv'", TextView.class);
    view7f090220 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_agree_state, "field 'agreeStateIv' and method 'onClick'");
    target.agreeStateIv = Utils.castView(view, R.id.iv_agree_state, "field 'agreeStateIv'", ImageView.class);
    view7f0900f3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.agreeContentTv = Utils.findRequiredViewAsType(source, R.id.tv_agree_content, "field 'agreeContentTv'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // target is cleared first, so a second unbind fails with this exception instead of clearing
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.accountEdit = null;
    target.verityCodeEdit = null;
    target.getVerityCodeTv = null;
    target.btnTv = null;
    target.agreeStateIv = null;
    target.agreeContentTv = null;

    // Listeners are removed from the kept views so those views no longer reference the activity.
    view7f09022b.setOnClickListener(null);
    view7f09022b = null;
    view7f090220.setOnClickListener(null);
    view7f090220 = null;
    view7f0900f3.setOnClickListener(null);
    view7f0900f3 = null;
  }
}
