/*
 * Shows a pull-to-refresh ranking list whose rows come from the allList request, one page per
 * call. getData reads the session token from the "config" preferences and sends it with the
 * current page. Its callback turns the reply's rank array into maps keyed nick_name, image, count
 * and sex, which are the keys RankingAdapter reads. page is the only paging state: a new view and
 * a pull-down set it to 0, a pull-up raises it, and a failed request lowers it. The refresh
 * indicator closes on a timer rather than from the callback.
 */
package it.cloud.dami.viewpage.personal.rankinglistfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import it.cloud.dami.http.DMHttpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Ranking list fed by allList. Each page is appended to mList, which the adapter shares; a new
 * view and a pull-down clear it.
 */
public class TyrantFragment extends Fragment {

    /**
     * Zero-based page index sent with every request.
     */
    private int page;

    /**
     * Reassigned on every getData call.
     */
    private SharedPreferences sp;

    private List<Map<String, String>> mList = new ArrayList<>();

    private RankingAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The request is asynchronous and its callback uses adapter, so adapter must be assigned
        // below before any response is handled. A recreated view starts from the first page.
        mList.clear();
        page = 0;
        getData();

        final PullToRefreshListView listView = new PullToRefreshListView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        ListView innerList = listView.getRefreshableView();
        innerList.setDivider(new ColorDrawable(Color.GRAY));
        innerList.setDividerHeight(0);
        adapter = new RankingAdapter(getActivity(), mList);
        listView.setAdapter(adapter);
        // BOTH allows pulling at either end, which triggers the two callbacks below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Replaces the gray divider set above with none, and the next line makes the pressed-row
        // highlight transparent.
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setSelector(android.R.color.transparent);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads from the first page.
                mList.clear();
                page = 0;
                adapter.notifyDataSetChanged();
                getData();
                Log.e("123", "1");
                // The indicator closes after a fixed second whether or not the response has
                // arrived; a later reply still updates the list through the callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the request; a failed request takes it back.
                page++;
                // Example: after the initial page 0, the first pull-up requests page 1.
                getData();
                Log.e("123", "2");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }
        });
        return listView;
    }

    // 请求后台数据
    private void getData() {
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // A missing session entry gives null, which is passed on to the request unchanged.
        String token = sp.getString("session", null);

        Callback.CommonCallback<String> allListCallback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("test4",result);
                try {
                    JSONObject obj = new JSONObject(result);
                    // getString throws JSONException when ErrCode is absent, so such a reply is
                    // only printed and changes nothing.
                    String ErrCode = obj.getString("ErrCode");
                    // Any ErrCode other than "0" adds nothing, yet the adapter is still notified
                    // below.
                    if("0".equals(ErrCode)){
                        JSONArray array = obj.getJSONArray("rank");
                        // The page's entries are gathered here first, so a JSONException on any
                        // entry leaves mList untouched.
                        List<Map<String, String>> mCacheList = new ArrayList<>();
                        for(int i= 0;i<array.length();i++){
                            Map<String, String> map = new HashMap<>();
                            JSONObject obj2 = array.getJSONObject(i);
                            String nick_name = obj2.getString("nick_name");
                            String image = obj2.getString("image");
                            String count = obj2.getString("count");
                            String sex = obj2.getString("sex");
                            map.put("nick_name", nick_name);
                            map.put("image", image);
                            map.put("count", count);
                            map.put("sex", sex);
                            mCacheList.add(map);
                        }
                        // The new entries follow earlier pages, so ranks continue: with 10 rows
                        // already shown, the first new entry lands at position 10 and displays 11.
                        mList.addAll(mCacheList);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // page is not rolled back here; only onError lowers it.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test2","失败");
                // A failed pull-up asks for the same page next time.
                if (page > 0) {
                    // Example: a pull-up raises page from 2 to 3; if that request fails, page goes
                    // back to 2 and the next pull-up asks for 3 again. A page of 0 stays 0.
                    page--;
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };
        // The request is asynchronous, and its result reaches the list only through the callback
        // above.
        DMHttpManager.getManager().allList(token, page, allListCallback);
    }
}
