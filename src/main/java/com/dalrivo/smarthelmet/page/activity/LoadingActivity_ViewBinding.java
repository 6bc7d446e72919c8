/*
 * Binds LoadingActivity's login hint, register and login texts, countdown text, image view and
 * skip container into its fields, and sends clicks on the register, login and skip texts to its
 * single onClick. Register and login are both fields and click targets, so one lookup feeds both
 * the cast and the listener. unbind nulls the fields and removes the listeners, and may run only
 * once.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class LoadingActivity_ViewBinding implements Unbinder {
  private LoadingActivity target;

  private View view2131296825;

  private View view2131296822;

  private View view2131296829;

  public LoadingActivity_ViewBinding(LoadingActivity target) {
    // The decor view is searched for every required id, so this works only after the content view
    // is set; a missing id throws.
    this(target, target.getWindow().getDecorView());
  }

  public LoadingActivity_ViewBinding(final LoadingActivity target, View source) {
    this.target = target;

    View view;
    target.loginHintTv = Utils.findRequiredViewAsType(source, R.id.tv_login_hint, "field 'loginHintTv'", TextView.class);
    // The description names both the field and the method so that a missing-view error reports
    // every use of the id.
    view = Utils.findRequiredView(source, R.id.tv_register, "field 'registerTv' and method 'onClick'");
    // castView checks the view already found against TextView and throws if it is another type, so
    // no second lookup is needed.
    target.registerTv = Utils.castView(view, R.id.tv_register, "field 'registerTv'", TextView.class);
    view2131296825 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_login, "field 'loginTv' and method 'onClick'");
    target.loginTv = Utils.castView(view, R.id.tv_login, "field 'loginTv'", TextView.class);
    view2131296822 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.countDownTv = Utils.findRequiredViewAsType(source, R.id.tv_count_down, "field 'countDownTv'", TextView.class);
    target.loadLogoIv = Utils.findRequiredViewAsType(source, R.id.iv_ad_display, "field 'loadLogoIv'", ImageView.class);
    target.skipLL = Utils.findRequiredViewAsType(source, R.id.ll_skip, "field 'skipLL'", LinearLayout.class);
    // tv_skip is only a click target; skipLL binds the surrounding ll_skip container, which the
    // activity shows and hides.
    view = Utils.findRequiredView(source, R.id.tv_skip, "method 'onClick'");
    view2131296829 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LoadingActivity target = this.target;
    // target is nulled as the first step, so a second unbind fails here instead of clearing the
    // views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginHintTv = null;
    target.registerTv = null;
    target.loginTv = null;
    target.countDownTv = null;
    target.loadLogoIv = null;
    target.skipLL = null;

    // The listeners capture target, so removing them stops the views from keeping the activity
    // reachable after unbinding.
    view2131296825.setOnClickListener(null);
    view2131296825 = null;
    view2131296822.setOnClickListener(null);
    view2131296822 = null;
    view2131296829.setOnClickListener(null);
    view2131296829 = null;
  }
}
