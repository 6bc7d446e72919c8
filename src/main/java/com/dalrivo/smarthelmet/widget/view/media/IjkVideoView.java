/*
 * Keeps one IjkMediaPlayer at a time for the current URI and tracks two states: mCurrentState,
 * what the player has reached, and mTargetState, what the caller asked for. setVideoURI and a
 * real-time restart both go through openVideo, which releases any old player and prepares a new
 * one asynchronously; onPrepared then starts playback if start() was requested in the meantime.
 * The private listeners drop callbacks from any player that is no longer mMediaPlayer, record size
 * and state, and forward events to the caller's listeners. onLayout sizes the SurfaceView child
 * from the stored video size and the aspect ratio mode.
 */
package com.dalrivo.smarthelmet.widget.view.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.dalrivo.smarthelmet.util.LogUtil;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Live preview view: plays a stream URI (the local relay tcp://127.0.0.1:6789 of the camera's live
 * stream) with an IjkMediaPlayer and shows its picture in a SurfaceView child. Must be driven from
 * the main thread; the listeners are called there too.
 */
public class IjkVideoView extends FrameLayout {

    /** Aspect ratio mode: the picture fills the whole view. */
    private static final int AR_MATCH_PARENT = 3;

    /**
     * The values held by mCurrentState and mTargetState; isInPlaybackState counts only PREPARED,
     * PLAYING, PAUSED and COMPLETED, and only while a player exists.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final SurfaceView mSurfaceView;
    private IjkMediaPlayer mMediaPlayer;
    private Uri mUri;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Zero until the player reports a size; while either is zero, onLayout fills the whole view.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Starts as 3, so without a call to setAspectRatio the picture fills the view.
     */
    private int mAspectRatio = AR_MATCH_PARENT;
    private boolean mRealtime;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnSizeChangedListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * 3 = the picture fills the view; any other value fits the picture inside the view keeping the
     * video's aspect ratio.
     */
    public void setAspectRatio(int aspectRatio) {
        // requestLayout makes onLayout recompute the child's size under the new mode.
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    /**
     * A real-time source has no beginning to go back to: once it has ended, start() opens it
     * again instead of replaying it.
     */
    public void setRealtime(boolean realtime) {
        mRealtime = realtime;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A null URI makes openVideo return at once, leaving any current player and its state
        // untouched.
        openVideo();
        requestLayout();
        invalidate();
    }

    public void start() {
        // Only a completed real-time source is reopened, and the target is set first so the new
        // player's onPrepared starts it; a completed non-real-time player is still in a playback
        // state and is restarted by mMediaPlayer.start() below.
        if (mRealtime && mCurrentState == STATE_COMPLETED && mUri != null) {
            mTargetState = STATE_PLAYING;
            openVideo();
            return;
        }
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Recorded even when nothing can start yet (no player, or still preparing), so onPrepared
        // starts playback later.
        mTargetState = STATE_PLAYING;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        // With no player this does nothing, so the target state survives; release(true) clears it
        // in either case.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Releases the player.
     *
     * @param clearTargetState true forgets that start() was asked for
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
        }
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // false keeps mTargetState, so a start() requested before or during the switch still
        // applies to the new player.
        release(false);
        // Reset so onLayout fills the view until the new player reports its size.
        mVideoWidth = 0;
        mVideoHeight = 0;
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOnPreparedListener(mPreparedListener);
        player.setOnVideoSizeChangedListener(mSizeChangedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnErrorListener(mErrorListener);
        mMediaPlayer = player;
        try {
            player.setDataSource(mUri.toString());
            player.prepareAsync();
            // Set only once prepareAsync returns without throwing; a throw takes the error path
            // instead.
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.e("Unable to open " + mUri + ": " + e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // player is already mMediaPlayer, so this passes the stale-player guard and reaches
            // the caller's OnErrorListener like a player-reported error.
            mErrorListener.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // A player that openVideo or release has replaced can still call back; its events are
            // ignored here and in the listeners below.
            if (mp != mMediaPlayer) {
                return;
            }
            mCurrentState = STATE_PREPARED;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            requestLayout();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // Checked again because the caller's onPrepared may have called setVideoURI, release
            // or stopPlayback, replacing or clearing mMediaPlayer.
            if (mTargetState == STATE_PLAYING && mp == mMediaPlayer) {
                // PREPARED counts as a playback state, so start() calls mMediaPlayer.start() and
                // moves to PLAYING.
                start();
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (mp != mMediaPlayer) {
                return;
            }
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
            if (mOnSizeChangedListener != null) {
                mOnSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            if (mp != mMediaPlayer) {
                return;
            }
            mCurrentState = STATE_COMPLETED;
            // Both are set, so a later start() on a real-time source reopens it, and any earlier
            // start request is forgotten.
            mTargetState = STATE_COMPLETED;
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if (mp != mMediaPlayer) {
                // A stale player's error is reported as handled.
                return true;
            }
            LogUtil.e("IjkVideoView error: " + what + ", " + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // With no caller listener set, the result is false.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int childWidth = width;
        int childHeight = height;
        // The view is filled in mode 3, before a video size is known, or when the view has no
        // size; the size checks also keep the divisions below away from zero.
        if (mAspectRatio != AR_MATCH_PARENT && mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
            // Fit inside the view with the video's proportions.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                // The ratios are compared by cross-multiplying in long so the products cannot
                // overflow int. Example: view 1080x1920, video 1280x720: 1280*1920 = 2,457,600 >
                // 1080*720 = 777,600, so the picture is wider than the view and childHeight =
                // 1080*720/1280 = 607 (607.5 truncated).
                childHeight = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                childWidth = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        // Centres the child; in the example childLeft = 0 and childTop = (1920-607)/2 = 656.
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;
        // EXACTLY specs make the surface take the computed size rather than the full size
        // FrameLayout measured for it.
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        mSurfaceView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }
}
