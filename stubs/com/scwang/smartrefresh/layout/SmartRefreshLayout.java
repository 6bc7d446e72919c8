// Stand-in for the pull-to-refresh library's SmartRefreshLayout (not served by any registry): a
// FrameLayout around one scrolling content view (the list). Pulling down while the content is at
// its top calls onRefresh; pulling up while it is at its end calls onLoadMore. The content is
// moved by half the finger's travel; a pull counts once it reaches the header's (footer's) height,
// and the content then stays pulled until the app finishes the refresh (load).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;

    private static final int STATE_IDLE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;

    private View content;
    private View header;
    private View footer;
    private final int headerHeight;
    private final int footerHeight;
    private final int touchSlop;

    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private OnRefreshLoadMoreListener listener;

    private int state = STATE_IDLE;
    /** Content offset in px: positive while pulled down, negative while pulled up. */
    private float offset;

    private float downY;
    /** 1 while the current gesture pulls down, -1 while it pulls up, 0 otherwise. */
    private int dragDirection;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (60 * density);
        footerHeight = (int) (60 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            content = getChildAt(0);
        }
    }

    public void setRefreshHeader(ClassicsHeader newHeader) {
        if (header != null) removeView(header);
        findContent();
        header = newHeader;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        moveTo(offset);
    }

    public void setRefreshFooter(ClassicsFooter newFooter) {
        if (footer != null) removeView(footer);
        findContent();
        footer = newFooter;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight, Gravity.BOTTOM));
        moveTo(offset);
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public void finishRefresh() {
        if (state == STATE_REFRESHING) {
            state = STATE_IDLE;
            moveTo(0);
        }
    }

    /** Ends loading at once (the app passes no delay) and sets the no-more-data state. */
    @Override
    public void finishLoadMore(int delayMs, boolean success, boolean noMoreData) {
        if (state == STATE_LOADING) {
            state = STATE_IDLE;
            moveTo(0);
        }
        setNoMoreData(noMoreData);
    }

    /**
     * Watches every gesture before the children see it. Once it pulls past the touch slop in a
     * direction the content cannot scroll, the children get a cancel and the layout follows the
     * finger until it is lifted.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        findContent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                if (dragDirection == 0) {
                    if (dy > touchSlop && canPullDown()) {
                        dragDirection = 1;
                    } else if (dy < -touchSlop && canPullUp()) {
                        dragDirection = -1;
                    }
                    if (dragDirection != 0) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (dragDirection != 0) {
                    drag(dy);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection != 0) {
                    boolean lifted = ev.getActionMasked() == MotionEvent.ACTION_UP;
                    if (lifted) drag(ev.getY() - downY);
                    int direction = dragDirection;
                    dragDirection = 0;
                    release(direction, lifted);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canPullDown() {
        return enableRefresh && state == STATE_IDLE && content != null && !content.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return enableLoadMore && !noMoreData && state == STATE_IDLE && content != null
                && !content.canScrollVertically(1);
    }

    private void drag(float dy) {
        moveTo(dragDirection > 0 ? Math.max(0, dy * DRAG_RATE) : Math.min(0, dy * DRAG_RATE));
    }

    /** A pull far enough starts refreshing (loading) and tells the listener; else it goes back. */
    private void release(int direction, boolean lifted) {
        if (lifted && direction > 0 && offset >= headerHeight) {
            state = STATE_REFRESHING;
            moveTo(headerHeight);
            if (listener != null) listener.onRefresh(this);
        } else if (lifted && direction < 0 && -offset >= footerHeight) {
            state = STATE_LOADING;
            moveTo(-footerHeight);
            if (listener != null) listener.onLoadMore(this);
        } else {
            moveTo(0);
        }
    }

    /**
     * Moves the content, with the header right above it and the footer right below it; each is
     * hidden while out of sight, so its spinner does not run.
     */
    private void moveTo(float newOffset) {
        offset = newOffset;
        if (content != null) content.setTranslationY(offset);
        if (header != null) {
            header.setTranslationY(offset - headerHeight);
            header.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        if (footer != null) {
            footer.setTranslationY(offset + footerHeight);
            footer.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    /** The content is the first child that is neither header nor footer. */
    private void findContent() {
        if (content != null && content.getParent() == this) return;
        content = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                content = child;
                return;
            }
        }
    }
}
