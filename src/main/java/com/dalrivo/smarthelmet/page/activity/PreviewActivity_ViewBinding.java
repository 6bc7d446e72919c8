/*
 * The one-argument constructor passes the window's decor view to the two-argument one, which finds
 * each id, casts it into the matching PreviewActivity field and, for twelve of the views, attaches
 * a debouncing listener. Five of those twelve (ll_capture, ll_record, iv_set,
 * iv_voice_toggle_fullscreen, iv_capture_fullscreen) have no activity field and are held only by
 * this class. The view7f… fields keep every view that got a listener so unbind() can detach it
 * later. unbind() first nulls all seventeen activity fields, then clears each listener and its
 * field.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.widget.view.media.IjkVideoView;

/**
 * Binds the preview screen's player containers, record and camera controls to PreviewActivity's
 * fields, and routes their clicks to its onClick. unbind() undoes both and may run only once.
 */
public class PreviewActivity_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind(), which uses null here to tell that it has already run.
   */
  private PreviewActivity target;
  /**
   * Each of these holds one view that got a click listener, kept only so unbind() can remove it.
   */
  private View view7f0900f2;
  private View view7f0900f6;
  private View view7f090111;
  private View view7f09011e;
  private View view7f0901c4;
  private View view7f0901d9;
  private View view7f090103;
  private View view7f090131;
  private View view7f09013a;
  private View view7f090117;
  private View view7f09011f;
  private View view7f0900f4;

  /**
   * Runs on the UI thread, and the lookups below happen at once, so the views must already be in
   * the window.
   */
  @UiThread
  public PreviewActivity_ViewBinding(PreviewActivity target) {
    // Binds against the whole window, so the ids must exist in the activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreviewActivity_ViewBinding(final PreviewActivity target, View source) {
    this.target = target;

    // Scratch variable: a view that needs both a field and a listener is found as a plain View
    // first, so it can be cast into the field and also stored uncast below.
    View view;
    // Each lookup throws if the id is missing or has the wrong type, so a layout change fails at
    // bind time.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.player_surface, "field 'mVideoView'", IjkVideoView.class);
    target.playerNormalFl = Utils.findRequiredViewAsType(source, R.id.fl_player_normal, "field 'playerNormalFl'", FrameLayout.class);
    target.fullscreenRl = Utils.findRequiredViewAsType(source, R.id.rl_full_screen, "field 'fullscreenRl'", RelativeLayout.class);
    // The description names both the field and the method, so a failed lookup reports which
    // binding needed the view.
    view = Utils.findRequiredView(source, R.id.iv_back_fullscreen, "field 'fullscreenBackIv' and method 'onClick'");
    // castView throws if the view is not an ImageView.
    target.fullscreenBackIv = Utils.castView(view, R.id.iv_back_fullscreen, "field 'fullscreenBackIv'", ImageView.class);
    view7f0900f2 = view;
    // The debouncing listener drops rapid repeat clicks across all bound views before onClick sees
    // them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every listener forwards to the same onClick, which must tell the views apart by their
        // ids.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_camera_change_fullscreen, "field 'cameraChangeFullscreenIv' and method 'onClick'");
    target.cameraChangeFullscreenIv = Utils.castView(view, R.id.iv_camera_change_fullscreen, "field 'cameraChangeFullscreenIv'", ImageView.class);
    view7f0900f6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Display-only views: each gets its field and no listener.
    target.playerFullscreenFl = Utils.findRequiredViewAsType(source, R.id.fl_player_fullsrceen, "field 'playerFullscreenFl'", FrameLayout.class);
    target.recordStatusLL = Utils.findRequiredViewAsType(source, R.id.ll_record_status, "field 'recordStatusLL'", LinearLayout.class);
    target.recordStatusFullscreenLL = Utils.findRequiredViewAsType(source, R.id.ll_record_status_fullscreen, "field 'recordStatusFullscreenLL'", LinearLayout.class);
    target.recordStatusIv = Utils.findRequiredViewAsType(source, R.id.iv_record_status, "field 'recordStatusIv'", ImageView.class);
    target.recordStatusFullscreenIv = Utils.findRequiredViewAsType(source, R.id.iv_record_status_fullscreen, "field 'recordStatusFullscreenIv'", ImageView.class);
    target.recordIv = Utils.findRequiredViewAsType(source, R.id.iv_record, "field 'recordIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_record_fullscreen, "field 'recordFullscreenIv' and method 'onClick'");
    target.recordFullscreenIv = Utils.castView(view, R.id.iv_record_fullscreen, "field 'recordFullscreenIv'", ImageView.class);
    view7f090111 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // recordTv gets only its field; no click handling is bound to it here.
    target.recordTv = Utils.findRequiredViewAsType(source, R.id.tv_record, "field 'recordTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_voice_toggle, "field 'voiceToggleIv' and method 'onClick'");
    target.voiceToggleIv = Utils.castView(view, R.id.iv_voice_toggle, "field 'voiceToggleIv'", ImageView.class);
    view7f09011e = view;
    // PreviewActivity.onStop calls performClick on this view, so its listener must be attached.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The front and rear camera labels both route to onClick, like the other controls.
    view = Utils.findRequiredView(source, R.id.tv_front_camera, "field 'frontCameraTv' and method 'onClick'");
    target.frontCameraTv = Utils.castView(view, R.id.tv_front_camera, "field 'frontCameraTv'", TextView.class);
    view7f0901c4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_rear_camera, "field 'rearCameraTv' and method 'onClick'");
    target.rearCameraTv = Utils.castView(view, R.id.tv_rear_camera, "field 'rearCameraTv'", TextView.class);
    view7f0901d9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_fullscreen, "field 'fullscreenToggleIv' and method 'onClick'");
    target.fullscreenToggleIv = Utils.castView(view, R.id.iv_fullscreen, "field 'fullscreenToggleIv'", ImageView.class);
    view7f090103 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // No activity field for this view; the listener and view7f090131 are the only references kept
    // here.
    view = Utils.findRequiredView(source, R.id.ll_capture, "method 'onClick'");
    view7f090131 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_record, "method 'onClick'");
    view7f09013a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_set, "method 'onClick'");
    view7f090117 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The full-screen voice toggle has a listener but no field, unlike voiceToggleIv above.
    view = Utils.findRequiredView(source, R.id.iv_voice_toggle_fullscreen, "method 'onClick'");
    view7f09011f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_capture_fullscreen, "method 'onClick'");
    view7f0900f4 = view;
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
    // Read into a local so the field can be cleared before the activity's fields are.
    PreviewActivity target = this.target;
    // A second unbind() throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null, so any later use of them in PreviewActivity
    // throws a NullPointerException.
    target.mVideoView = null;
    target.playerNormalFl = null;
    target.fullscreenRl = null;
    target.fullscreenBackIv = null;
    target.cameraChangeFullscreenIv = null;
    target.playerFullscreenFl = null;
    target.recordStatusLL = null;
    target.recordStatusFullscreenLL = null;
    target.recordStatusIv = null;
    target.recordStatusFullscreenIv = null;
    target.recordIv = null;
    target.recordFullscreenIv = null;
    target.recordTv = null;
    target.voiceToggleIv = null;
    target.frontCameraTv = null;
    target.rearCameraTv = null;
    target.fullscreenToggleIv = null;

    // Removing the listeners stops the views from holding the activity after unbinding.
    view7f0900f2.setOnClickListener(null);
    // Dropping the reference lets this binding stop holding the view as well.
    view7f0900f2 = null;
    view7f0900f6.setOnClickListener(null);
    view7f0900f6 = null;
    view7f090111.setOnClickListener(null);
    view7f090111 = null;
    view7f09011e.setOnClickListener(null);
    view7f09011e = null;
    view7f0901c4.setOnClickListener(null);
    view7f0901c4 = null;
    view7f0901d9.setOnClickListener(null);
    view7f0901d9 = null;
    view7f090103.setOnClickListener(null);
    view7f090103 = null;
    view7f090131.setOnClickListener(null);
    view7f090131 = null;
    view7f09013a.setOnClickListener(null);
    view7f09013a = null;
    view7f090117.setOnClickListener(null);
    view7f090117 = null;
    view7f09011f.setOnClickListener(null);
    view7f09011f = null;
    view7f0900f4.setOnClickListener(null);
    view7f0900f4 = null;
  }
}
