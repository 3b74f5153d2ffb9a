/*
 * Only Mode.BOTH exists and mode starts null, so nothing refreshes until setMode(BOTH). The
 * library's default mode already refreshes on a pull down.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Small replacement for the pull-to-refresh library: a layout around a list or grid. A pull down
 * while the list shows its first row calls onPullDownToRefresh; a pull up while it shows its last
 * row calls onPullUpToRefresh. No new pull is taken until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    public enum Mode {
        BOTH
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mode == Mode.BOTH && listener != null && !refreshing) {
            // A pull counts once it passes the touch slop and fires on release. The library
            // instead waits until the pull passes its header's height.
            float pulled = event.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (pulled > slop && atStart()) {
                refreshing = true;
                listener.onPullDownToRefresh(this);
            } else if (-pulled > slop && atEnd()) {
                refreshing = true;
                listener.onPullUpToRefresh(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean atStart() {
        return refreshableView.getChildCount() == 0 || (refreshableView.getFirstVisiblePosition() == 0
                && refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop());
    }

    private boolean atEnd() {
        int count = refreshableView.getCount();
        return count == 0 || (refreshableView.getLastVisiblePosition() == count - 1
                && refreshableView.getChildAt(refreshableView.getChildCount() - 1).getBottom()
                <= refreshableView.getHeight() - refreshableView.getPaddingBottom());
    }
}
