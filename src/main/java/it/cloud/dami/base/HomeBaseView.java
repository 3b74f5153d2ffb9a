/*
 * Inflates the home page layout, exposes its frame as homeframe and then calls initData; initData
 * and getData are empty hooks, and getTitle returns null unless a subclass overrides them.
 */
package it.cloud.dami.base;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.cloud.it.damiapatch.R;

public class HomeBaseView {
    public FrameLayout homeframe;
    public Context mContext;
    public View rootView;

    public HomeBaseView(Context context) {

        mContext = context;
        rootView = initView();
        initData();
    }

    public View initView() {
        View view = View.inflate(mContext, R.layout.home_base_view, null);
        // Uses the same R.id.frame id that BaseView reads, but looks it up in the home_base_view
        // layout.
        homeframe = (FrameLayout) view.findViewById(R.id.frame);
        return view;
    }

    public View getRootView() {
        return rootView;
    }

    public void initData() {


    }

    public CharSequence getTitle() {

        return null;
    }

    public void getData() {

    }

}
