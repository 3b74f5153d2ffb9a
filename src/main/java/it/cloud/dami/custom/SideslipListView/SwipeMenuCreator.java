/*
 * Single-method callback that is handed a SwipeMenu through create.
 */
package it.cloud.dami.custom.SideslipListView;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
