/*
 * The footer row that holds the load-more hint text.
 */
package it.cloud.dami.custom.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The footer of PullToRefreshSwipeMenuListView; mHintView tells whether more is loading.
 */
public class PullToRefreshListFooter extends LinearLayout {
    /**
     * Static, so each new footer replaces it, and the list view's loading text goes to the most
     * recently built footer.
     */
    public static TextView mHintView;

    public PullToRefreshListFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mHintView = new TextView(context);
        mHintView.setPadding(0, 16, 0, 16);
        mHintView.setText("上拉加载更多");
        addView(mHintView);
    }
}
