/*
 * Inflates the gift page layout, keeps its grid and recharge row as public fields, and then calls
 * the empty initData hook so subclasses can fill the grid. getTitle returns null unless it is
 * overridden.
 */
package it.cloud.dami.base;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cloud.it.damiapatch.R;

public class GiftBaseView {
    public Context mContext;
    public View rootView;
    public GridView gift_list ;
    public LinearLayout ll_rech;

    public GiftBaseView(Context context) {
        mContext = context;
        // initView must run before initData so the grid and recharge row are already assigned when
        // a subclass binds its data.
        rootView = initView();
        initData();
    }

    public View initView() {
        View view = View.inflate(mContext, R.layout.gift_vp_page, null);
        gift_list =(GridView) view.findViewById(R.id.gift_list);
        ll_rech =(LinearLayout)view.findViewById(R.id.ll_recharge);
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

}
