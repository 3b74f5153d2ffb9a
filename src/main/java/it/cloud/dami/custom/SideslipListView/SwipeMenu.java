package it.cloud.dami.custom.SideslipListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown when a row of PullToRefreshSwipeMenuListView is swiped to the left.
 */
public class SwipeMenu {
    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
