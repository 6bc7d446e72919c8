/*
 * Finds each widget of the video player screen inside a root view, stores it into the matching
 * field of a BaseVideoPlayerActivity, and connects sixteen clickable widgets to the activity's one
 * onClick method. The two-argument constructor does every lookup eagerly, so the layout must
 * already be inflated under the root it receives, and any missing or mistyped view fails the whole
 * bind. unbind reverses that work: it nulls the activity's fields and detaches every listener
 * attached here. The required order is construct once, then unbind once; a second unbind throws.
 */
package com.dalrivo.smarthelmet.page.activity.videoplayer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.widget.view.IJKVideoPlayer;

public class BaseVideoPlayerActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields are filled in. Set in the constructor and cleared first thing in
     * unbind, so a null value marks this binding as already released.
     */
    private BaseVideoPlayerActivity target;

    /**
     * Holds each view that got a click listener, so unbind can detach it. For five of them (the
     * next, last and delete buttons) this is the only reference, because the activity has no field
     * for them.
     */
    private View view7f0900c6;
    private View view7f0900be;
    private View view7f0900bf;
    private View view7f090113;
    private View view7f090114;
    private View view7f090112;
    private View view7f0900fe;
    private View view7f090101;
    private View view7f09011c;
    private View view7f090104;
    private View view7f0900f5;
    private View view7f090110;
    private View view7f09010f;
    private View view7f090109;
    private View view7f090108;
    private View view7f0900bd;

    public BaseVideoPlayerActivity_ViewBinding(BaseVideoPlayerActivity target) {
        // Uses the window's decor view as the search root. findRequiredView only succeeds if
        // setContentView has already run, so create this after the layout is set, not before.
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each widget is handled the same way. Look it up by id under source. Cast it to the field's
     * declared type and assign it to target; target's fields must be reachable from this package
     * for that assignment. If the widget is clickable, remember it and attach a listener. The
     * description strings only feed the exception message when a lookup or cast fails.
     */
    public BaseVideoPlayerActivity_ViewBinding(final BaseVideoPlayerActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException instead of returning null when the id is
        // absent under source. A layout missing fl_gps therefore aborts the constructor at this
        // point, and the fields that follow are never assigned.
        view = Utils.findRequiredView(source, R.id.fl_gps, "field 'gpsFl'");
        target.gpsFl = Utils.castView(view, R.id.fl_gps, "field 'gpsFl'", FrameLayout.class);
        // The second argument to castView throws if the found view is not a FrameLayout. That
        // turns a layout and field type mismatch into an immediate error instead of a later
        // ClassCastException.
        view = Utils.findRequiredView(source, R.id.fl_share, "field 'shareFl' and method 'onClick'");
        target.shareFl = Utils.castView(view, R.id.fl_share, "field 'shareFl'", FrameLayout.class);
        view7f0900c6 = view;
        // DebouncingOnClickListener shares a single enabled flag across all its instances and
        // re-enables it with a post to the main thread. A second tap on any of these widgets
        // before that post runs is dropped, which stops, for example, share and download firing
        // together from one quick double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Every listener forwards to the same target.onClick and passes the tapped view.
                // That view is the only thing that tells the sixteen buttons apart, so onClick has
                // to branch on it.
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.fl_download, "field 'downloadFl' and method 'onClick'");
        target.downloadFl = Utils.castView(view, R.id.fl_download, "field 'downloadFl'", FrameLayout.class);
        view7f0900be = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.fl_film_edit, "field 'filmEditFl' and method 'onClick'");
        target.filmEditFl = Utils.castView(view, R.id.fl_film_edit, "field 'filmEditFl'", FrameLayout.class);
        view7f0900bf = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_name_normal, "field 'nameNormalTv'");
        target.nameNormalTv = Utils.castView(view, R.id.tv_name_normal, "field 'nameNormalTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_name_fullscreen, "field 'nameFullscreenTv'");
        target.nameFullscreenTv = Utils.castView(view, R.id.tv_name_fullscreen, "field 'nameFullscreenTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.video_viewer_player, "field 'mVideoView'");
        // Cast to the project's IJKVideoPlayer, so the layout must declare that exact widget class
        // (or a subclass) under video_viewer_player.
        target.mVideoView = Utils.castView(view, R.id.video_viewer_player, "field 'mVideoView'", IJKVideoPlayer.class);
        view = Utils.findRequiredView(source, R.id.iv_play_icon, "field 'playIconIv' and method 'onClick'");
        target.playIconIv = Utils.castView(view, R.id.iv_play_icon, "field 'playIconIv'", ImageView.class);
        view7f090113 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The field is a plain View, so no cast is needed. The lookup still throws if view_mask is
        // missing.
        view = Utils.findRequiredView(source, R.id.view_mask, "field 'maskView'");
        target.maskView = view;
        view = Utils.findRequiredView(source, R.id.tv_current_time_normal, "field 'currentTimeNormalTv'");
        target.currentTimeNormalTv = Utils.castView(view, R.id.tv_current_time_normal, "field 'currentTimeNormalTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_current_time_fullscreen, "field 'currentTimeFullscreenTv'");
        target.currentTimeFullscreenTv = Utils.castView(view, R.id.tv_current_time_fullscreen, "field 'currentTimeFullscreenTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_total_time_normal, "field 'totalTimeNormalTv'");
        target.totalTimeNormalTv = Utils.castView(view, R.id.tv_total_time_normal, "field 'totalTimeNormalTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_total_time_fullscreen, "field 'totalTimeFullscreenTv'");
        target.totalTimeFullscreenTv = Utils.castView(view, R.id.tv_total_time_fullscreen, "field 'totalTimeFullscreenTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.seek_bar_progress_normal, "field 'progressNormalSeekBar'");
        target.progressNormalSeekBar = Utils.castView(view, R.id.seek_bar_progress_normal, "field 'progressNormalSeekBar'", SeekBar.class);
        view = Utils.findRequiredView(source, R.id.seek_bar_progress_fullscreen, "field 'progressFullscreenSeekBar'");
        target.progressFullscreenSeekBar = Utils.castView(view, R.id.seek_bar_progress_fullscreen, "field 'progressFullscreenSeekBar'", SeekBar.class);
        view = Utils.findRequiredView(source, R.id.iv_play_normal, "field 'playNormalIv' and method 'onClick'");
        target.playNormalIv = Utils.castView(view, R.id.iv_play_normal, "field 'playNormalIv'", ImageView.class);
        view7f090114 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_play_fullscreen, "field 'playFullscreenIv' and method 'onClick'");
        target.playFullscreenIv = Utils.castView(view, R.id.iv_play_fullscreen, "field 'playFullscreenIv'", ImageView.class);
        view7f090112 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_download_fullscreen, "field 'downloadFullscreenIv' and method 'onClick'");
        target.downloadFullscreenIv = Utils.castView(view, R.id.iv_download_fullscreen, "field 'downloadFullscreenIv'", ImageView.class);
        view7f0900fe = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_film_edit_fullscreen, "field 'filmEditFullscreenIv' and method 'onClick'");
        target.filmEditFullscreenIv = Utils.castView(view, R.id.iv_film_edit_fullscreen, "field 'filmEditFullscreenIv'", ImageView.class);
        view7f090101 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_share_fullscreen, "field 'shareFullscreenIv' and method 'onClick'");
        target.shareFullscreenIv = Utils.castView(view, R.id.iv_share_fullscreen, "field 'shareFullscreenIv'", ImageView.class);
        view7f09011c = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_fullscreen_toggle, "field 'fullscreenToggleIv' and method 'onClick'");
        target.fullscreenToggleIv = Utils.castView(view, R.id.iv_fullscreen_toggle, "field 'fullscreenToggleIv'", ImageView.class);
        view7f090104 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_back_fullscreen, "field 'fullscreenBackIv' and method 'onClick'");
        target.fullscreenBackIv = Utils.castView(view, R.id.iv_back_fullscreen, "field 'fullscreenBackIv'", ImageView.class);
        view7f0900f5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_full_screen, "field 'fullScreenRl'");
        target.fullScreenRl = Utils.castView(view, R.id.rl_full_screen, "field 'fullScreenRl'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.fl_player_fullsrceen, "field 'fullscreenPlayerFl'");
        target.fullscreenPlayerFl = Utils.castView(view, R.id.fl_player_fullsrceen, "field 'fullscreenPlayerFl'", FrameLayout.class);
        view = Utils.findRequiredView(source, R.id.fl_player_normal, "field 'normalPlayerFl'");
        target.normalPlayerFl = Utils.castView(view, R.id.fl_player_normal, "field 'normalPlayerFl'", FrameLayout.class);
        // Bound only for its click and kept solely in view7f090110. The activity never receives a
        // reference to this button, so code that needs to hide or disable it must look it up
        // itself.
        view = Utils.findRequiredView(source, R.id.iv_next_normal, "method 'onClick'");
        view7f090110 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_next_fullscreen, "method 'onClick'");
        view7f09010f = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_last_normal, "method 'onClick'");
        view7f090109 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_last_fullscreen, "method 'onClick'");
        view7f090108 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // Last lookup. Because each step can throw, a failure here leaves all earlier fields
        // already set and their listeners attached, while this binding never finishes construction
        // and cannot be unbound.
        view = Utils.findRequiredView(source, R.id.fl_delete, "method 'onClick'");
        view7f0900bd = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // Copies the field to a local before clearing it, so the rest of the method can still
        // reach the activity after this.target becomes null.
        BaseVideoPlayerActivity target = this.target;
        // A null target means unbind already ran, and a second call fails loudly here. Without
        // this check it would fail later with a NullPointerException on the first cleared view
        // field.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before anything else, so the already-cleared guard holds even if a later step
        // throws.
        this.target = null;

        // Nulling the activity's fields drops its references to the view tree. Code that touches
        // these fields after unbind gets NullPointerException, so any callbacks still pending,
        // such as player progress updates, must stop before this runs.
        target.gpsFl = null;
        target.shareFl = null;
        target.downloadFl = null;
        target.filmEditFl = null;
        target.nameNormalTv = null;
        target.nameFullscreenTv = null;
        target.mVideoView = null;
        target.playIconIv = null;
        target.maskView = null;
        target.currentTimeNormalTv = null;
        target.currentTimeFullscreenTv = null;
        target.totalTimeNormalTv = null;
        target.totalTimeFullscreenTv = null;
        target.progressNormalSeekBar = null;
        target.progressFullscreenSeekBar = null;
        target.playNormalIv = null;
        target.playFullscreenIv = null;
        target.downloadFullscreenIv = null;
        target.filmEditFullscreenIv = null;
        target.shareFullscreenIv = null;
        target.fullscreenToggleIv = null;
        target.fullscreenBackIv = null;
        target.fullScreenRl = null;
        target.fullscreenPlayerFl = null;
        target.normalPlayerFl = null;

        // Each anonymous listener captures target. Removing it from the view breaks the link from
        // the view tree back to the activity. Nulling the local field then drops this object's own
        // reference to the view. The sixteen pairs match the sixteen listeners set in the
        // constructor one for one.
        view7f0900c6.setOnClickListener(null);
        view7f0900c6 = null;
        view7f0900be.setOnClickListener(null);
        view7f0900be = null;
        view7f0900bf.setOnClickListener(null);
        view7f0900bf = null;
        view7f090113.setOnClickListener(null);
        view7f090113 = null;
        view7f090114.setOnClickListener(null);
        view7f090114 = null;
        view7f090112.setOnClickListener(null);
        view7f090112 = null;
        view7f0900fe.setOnClickListener(null);
        view7f0900fe = null;
        view7f090101.setOnClickListener(null);
        view7f090101 = null;
        view7f09011c.setOnClickListener(null);
        view7f09011c = null;
        view7f090104.setOnClickListener(null);
        view7f090104 = null;
        view7f0900f5.setOnClickListener(null);
        view7f0900f5 = null;
        view7f090110.setOnClickListener(null);
        view7f090110 = null;
        view7f09010f.setOnClickListener(null);
        view7f09010f = null;
        view7f090109.setOnClickListener(null);
        view7f090109 = null;
        view7f090108.setOnClickListener(null);
        view7f090108 = null;
        view7f0900bd.setOnClickListener(null);
        view7f0900bd = null;
    }
}
