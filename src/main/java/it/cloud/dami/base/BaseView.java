/*
 * Inflates a shared page layout holding a frame, three tab labels and a divider line, then calls
 * the overridable initData hook so subclasses can fill the frame and supply a title. The
 * constructor runs initView before initData, so initData can rely on every view field being set.
 * getWindowwidth casts the context to HomeActivity, so it needs that activity as its context.
 */
package it.cloud.dami.base;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.HomeActivity;

public class BaseView {

    public Context mContext;
    public View rootView;
    public TextView home_main_page1;
    public TextView home_main_page2;
    public TextView home_main_page3;
    public FrameLayout frame;
    public int windowWidth;
    public View line;

    public BaseView(Context context) {
        mContext = context;
        // initView runs inside this constructor, so an override executes before any subclass field
        // initializers have run.
        rootView = initView();
        initData();
    }

    public View initView() {
        View view = View.inflate(mContext, R.layout.base_view, null);
        frame = (FrameLayout) view.findViewById(R.id.frame);
        home_main_page1 = (TextView) view.findViewById(R.id.home_main_page1);
        home_main_page2 = (TextView) view.findViewById(R.id.home_main_page2);
        home_main_page3 = (TextView) view.findViewById(R.id.home_main_page3);
        line = view.findViewById(R.id.line);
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

    public int getWindowwidth() {
        // Reads the display width on every call and caches it in windowWidth; the cast throws for
        // any context that is not a HomeActivity.
        windowWidth = ((HomeActivity) mContext).getWindowManager()
                .getDefaultDisplay().getWidth();
        return windowWidth;
    }
}
