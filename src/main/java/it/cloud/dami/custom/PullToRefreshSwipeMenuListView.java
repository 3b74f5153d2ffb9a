/*
 * Extends ListView with three gestures, each read from the finger's net movement between down and
 * up. A horizontal move shows or hides a row's menu. A downward pull with the header in view calls
 * onRefresh, and an upward pull with the footer in view calls onLoadMore; mRefreshing and mLoading
 * block repeats until the owner calls stopRefresh or stopLoadMore. setAdapter wraps the caller's
 * adapter in SwipeMenuAdapter, which puts each content view in a SwipeRow beside the buttons the
 * SwipeMenuCreator describes.
 */
package it.cloud.dami.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.cloud.dami.custom.SideslipListView.SwipeMenu;
import it.cloud.dami.custom.SideslipListView.SwipeMenuCreator;
import it.cloud.dami.custom.SideslipListView.SwipeMenuItem;
import it.cloud.dami.custom.pulltorefresh.PullToRefreshListFooter;

/**
 * A list that refreshes when pulled down at its top, loads more when pulled up at its end, and
 * shows a row's menu when the row is swiped to the left (to the right hides it again).
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnMenuItemClickListener {
        /** position is the row's index in the adapter, index the button's in the menu. */
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private TextView mHeaderView;
    private String mRefreshTime = "";
    private boolean mPullRefreshEnable;
    private boolean mPullLoadEnable;
    private boolean mRefreshing;
    private boolean mLoading;
    private IXListViewListener mListener;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuListener;
    private float mDownX, mDownY;

    public PullToRefreshSwipeMenuListView(Context context) {
        this(context, null);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setPadding(0, 16, 0, 16);
        showHeader("下拉刷新");
        // Header and footer are not selectable; list position 0 is the header and the last
        // position the footer.
        addHeaderView(mHeaderView, null, false);
        addFooterView(new PullToRefreshListFooter(context), null, false);
    }

    private void showHeader(String hint) {
        // An empty time leaves only the hint, e.g. "下拉刷新"; a time "12:30" gives "下拉刷新
        // 最后更新：12:30".
        mHeaderView.setText(mRefreshTime.length() == 0 ? hint : hint + "  最后更新：" + mRefreshTime);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuListener = listener;
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        showHeader("下拉刷新");
    }

    public void stopRefresh() {
        mRefreshing = false;
        showHeader("下拉刷新");
    }

    public void stopLoadMore() {
        mLoading = false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SwipeMenuAdapter(adapter));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Only the net displacement counts. With a slop of 16 px, dx = -80 and dy = 10 is a
            // left swipe that opens the menu of the row under the down point, while dx = 5 and dy
            // = 120 with the header visible starts a refresh.
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                // pointToPosition counts the header, as showMenu does; a point on no row gives
                // INVALID_POSITION, so every menu is hidden.
                showMenu(pointToPosition((int) mDownX, (int) mDownY), dx < 0);
            } else if (dy > slop && getFirstVisiblePosition() == 0 && mPullRefreshEnable && !mRefreshing && mListener != null) {
                mRefreshing = true;
                showHeader("正在刷新...");
                mListener.onRefresh();
            } else if (-dy > slop && getLastVisiblePosition() == getCount() - 1 && mPullLoadEnable && !mLoading && mListener != null) {
                mLoading = true;
                PullToRefreshListFooter.mHintView.setText("正在加载...");
                mListener.onLoadMore();
            }
        }
        // The event always reaches ListView as well, so scrolling and item clicks keep working
        // alongside these gestures.
        return super.onTouchEvent(ev);
    }

    /** Shows the menu of the row at the list position (and hides the others), or hides it. */
    private void showMenu(int position, boolean show) {
        // Only attached children are visited; rows recycled later get their menu hidden again in
        // getView.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRow) {
                ((SwipeRow) child).menuView.setVisibility(show && getFirstVisiblePosition() + i == position ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** A row: the adapter's view with the menu beside it, hidden until swiped. */
    class SwipeRow extends LinearLayout {
        final LinearLayout menuView;
        final SwipeMenu menu = new SwipeMenu();
        /**
         * The adapter position bound last; the button listeners read it at click time, so a reused
         * row reports its current item.
         */
        int position;

        SwipeRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setVisibility(View.GONE);
            // The creator runs once for each new row; a row built while no creator is set has no
            // buttons.
            if (mMenuCreator != null) {
                mMenuCreator.create(menu);
            }
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                button.setTextSize(item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setBackgroundDrawable(item.getBackground());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuView.setVisibility(View.GONE);
                        if (mMenuListener != null) {
                            mMenuListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                menuView.addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
        }
    }

    /** Wraps the caller's adapter so that each row carries its swipe menu. */
    class SwipeMenuAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        SwipeMenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwards the inner adapter's change notices, so the ListView redraws when the
            // caller's data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView only recycles views this adapter returned, so convertView is a SwipeRow
            // or null.
            SwipeRow row = (SwipeRow) convertView;
            View content = mAdapter.getView(position, row == null ? null : row.getChildAt(0), parent);
            // A new row is built when there is none to reuse or the inner adapter returned a
            // different view from the one it was offered; otherwise the reused row keeps its
            // content and buttons.
            if (row == null || row.getChildAt(0) != content) {
                row = new SwipeRow(getContext());
                row.addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                row.addView(row.menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            row.position = position;
            // Each bind starts with the menu hidden, so a recycled row does not carry another
            // item's open menu.
            row.menuView.setVisibility(View.GONE);
            return row;
        }
    }
}
