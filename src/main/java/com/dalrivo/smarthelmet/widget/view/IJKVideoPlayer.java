/*
 * Wraps one IjkMediaPlayer at a time behind a FrameLayout whose first child is a SurfaceView.
 * load() drops any old player, builds a new one with this view's own listeners, and prepares it in
 * the background; start() either plays at once or sets a flag that the prepared callback acts on.
 * Each internal listener compares the calling player with the current one, so events from a player
 * already released by load() or release() never reach the outside listener. The prepared flag and
 * the pending-start flag are reset together by release() and load(), and the getters use the
 * prepared flag to avoid asking an unprepared player.
 */
package com.dalrivo.smarthelmet.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video player view for recorded files (a local path or an http URL of the camera): an
 * IjkMediaPlayer shown in a SurfaceView child. Every method is safe without a player (the
 * getters then return 0 / false). start() before the player is prepared starts it once it is.
 * Listener calls arrive on the main thread.
 */
public class IJKVideoPlayer extends FrameLayout {

    /** The player's events, in the shapes of the ijk listeners. */
    public interface VideoListener extends IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnSeekCompleteListener,
            IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener,
            IMediaPlayer.OnVideoSizeChangedListener {
    }

    private SurfaceView mSurfaceView;
    /**
     * The current player; null before the first load, after release, and after a load whose data
     * source failed.
     */
    private IjkMediaPlayer mMediaPlayer;
    private VideoListener mListener;
    private String mPath;
    private boolean mRealTime;
    /**
     * True only from the current player's onPrepared until the next load or release.
     */
    private boolean mPrepared;
    /**
     * Set by start() before preparation; cleared by pause, stop, release and an error, and used up
     * once in onPrepared.
     */
    private boolean mStartWhenPrepared;

    public IJKVideoPlayer(Context context) {
        this(context, null);
    }

    public IJKVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The surface exists from construction, so the view always has a child for the player to
        // draw on.
        createSurfaceView();
    }

    /**
     * Replaces the SurfaceView with a new one, e.g. after the view moved to another parent.
     */
    public void createSurfaceView() {
        if (mSurfaceView != null) {
            removeView(mSurfaceView);
        }
        mSurfaceView = new SurfaceView(getContext());
        // Index 0 places the surface beneath any other children, which FrameLayout draws on top of
        // it.
        addView(mSurfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setPath(String path) {
        mPath = path;
    }

    /** In real-time mode pause and seek have no effect. */
    public void setRealTime(boolean realTime) {
        mRealTime = realTime;
    }

    public void setVideoListener(VideoListener listener) {
        mListener = listener;
    }

    /**
     * Opens the path set with setPath in a new player and prepares it in the background.
     *
     * @throws IOException when the path is empty or names a missing file
     */
    public void load() throws IOException {
        // Releasing first drops the old player and any pending start; a callback the old player
        // still sends fails the identity check below.
        release();
        IjkMediaPlayer player = new IjkMediaPlayer();
        // All listeners are attached before the data source and prepareAsync, so no early callback
        // can be missed.
        player.setOnPreparedListener(mPreparedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnBufferingUpdateListener(mBufferingUpdateListener);
        player.setOnSeekCompleteListener(mSeekCompleteListener);
        player.setOnInfoListener(mInfoListener);
        player.setOnErrorListener(mErrorListener);
        player.setOnVideoSizeChangedListener(mSizeChangedListener);
        try {
            player.setDataSource(mPath);
        } catch (IOException e) {
            // The new player is freed here; since release() already cleared the field, the view is
            // left with no player at all.
            player.release();
            throw e;
        }
        mMediaPlayer = player;
        mPrepared = false;
        // Returns at once; onPrepared arrives later, e.g. load() then start() sets the pending
        // flag and playback begins in that callback.
        player.prepareAsync();
    }

    public void start() {
        if (mMediaPlayer == null) {
            return;
        }
        if (mPrepared) {
            mMediaPlayer.start();
        } else {
            mStartWhenPrepared = true;
        }
    }

    public void pause() {
        // Pause also cancels a pending start, so start() then pause() before preparation leaves
        // the player prepared but not playing.
        if (mMediaPlayer == null || mRealTime) {
            return;
        }
        mStartWhenPrepared = false;
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        // Stop keeps the player object; only release() or the next load() drops it.
        mStartWhenPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    public void release() {
        mStartWhenPrepared = false;
        mPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /** Length in ms; 0 without a prepared player. */
    public long getDuration() {
        // Asking before preparation would give no meaningful length, hence the prepared check.
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    /** Position in ms; 0 without a prepared player. */
    public long getCurrentPosition() {
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long msec) {
        if (mMediaPlayer != null && !mRealTime) {
            mMediaPlayer.seekTo(msec);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // A callback from a player replaced by load() is dropped and leaves the flags alone.
            if (mp != mMediaPlayer) {
                return;
            }
            mPrepared = true;
            if (mStartWhenPrepared) {
                // The flag is cleared before starting so the start happens once; by the time the
                // outside listener hears of preparation, playback has already begun.
                mStartWhenPrepared = false;
                mp.start();
            }
            if (mListener != null) {
                mListener.onPrepared(mp);
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            if (mp == mMediaPlayer && mListener != null) {
                mListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (mp == mMediaPlayer && mListener != null) {
                mListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mp == mMediaPlayer && mListener != null) {
                mListener.onSeekComplete(mp);
            }
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // False, meaning not handled, for a stale player or when no listener is set.
            return mp == mMediaPlayer && mListener != null && mListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // An error from a stale player is reported as handled and goes no further.
            if (mp != mMediaPlayer) {
                return true;
            }
            // After an error a later preparation must not start playback on its own.
            mStartWhenPrepared = false;
            return mListener != null && mListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (mp == mMediaPlayer && mListener != null) {
                mListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        }
    };
}
