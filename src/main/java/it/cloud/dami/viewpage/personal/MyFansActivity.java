/*
 * Shows the signed-in user's fans in a pull-to-refresh list, one page per request. getData sends
 * the stored session token and the current page, then parses the JSON "fans" array into row maps.
 * It adds those rows to mList, which is the list MyFansAdapter displays. It also writes each new
 * row's follow state into the adapter's static isSelected map, keyed by row position. Pull-down
 * clears the rows and reloads page 0; pull-up loads the next page; a failed request steps page
 * back.
 */
package it.cloud.dami.viewpage.personal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;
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

public class MyFansActivity extends Activity implements View.OnClickListener {

    private TextView mBackTextView;
    private PullToRefreshListView listView;
    /**
     * One map per fan, with keys nick_name, signature, image, uid, relation and user_level. The
     * adapter holds this same list, so changes here appear after notifyDataSetChanged.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    private MyFansAdapter adapter;
    private TextView noFansTip;

    /**
     * Zero-based page index sent with each request; it starts at 0 for the first load.
     */
    private int page;
    /**
     * True until the first reply is parsed; it picks which loop in onSuccess seeds the follow
     * states.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_my_fans);
        // The request goes out before initView and the adapter setup below, yet its reply handler
        // uses listView, noFansTip and adapter, which are all assigned later in this method.
        getData();
        initView();
        adapter = new MyFansAdapter(MyFansActivity.this, mList);
        listView.setAdapter(adapter);
        // BOTH turns on pull-down (reload) and pull-up (next page) for the same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // mList is cleared before the request, and the list told, so the page 0 rows replace
                // the old ones rather than append. isFirst stays false, so the reloaded rows go
                // through the incremental branch in getData.
                mList.clear();
                adapter.notifyDataSetChanged();
                page = 0;

                getData();

                // The refresh spinner is closed after a fixed 1000 ms, whether or not the reply
                // has come back by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is advanced before the request; a failed request takes it back.
                page++;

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
    }

    /**
     * Loads one page of fans for the current page value and merges it into mList. On a parse error
     * or request error, page is stepped back, but never below 0.
     */
    private void getData() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Reads the saved session token; if none is stored, null is passed on unchanged.
        String token = sharedPreferences.getString("session", null);
        Callback.CommonCallback<String> fansListCallback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("123", result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.getJSONArray("fans");
                    // Holds only this reply's rows, so after addAll its size tells how many rows
                    // are new.
                    List<Map<String, String>> cacheList = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        JSONObject object1 = array.getJSONObject(i);
                        String nickName = object1.getString("nick_name");
                        // optString gives an empty string when signature is absent. The getString
                        // calls throw instead, which drops the whole page into the catch below.
                        String signature = object1.optString("signature");
                        String image = object1.getString("image");
                        String relationStr = object1.getString("relation");
                        String userLevel = object1.getString("user_level");
                        map.put("user_level", userLevel);
                        String uid = object1.getString("uid");
                        map.put("nick_name", nickName);
                        map.put("signature", signature);
                        map.put("image", image);
                        map.put("uid", uid);
                        map.put("relation", relationStr);
                        cacheList.add(map);
                    }
                    mList.addAll(cacheList);
                    // Tested after the merge, so the tip appears only when there are no rows at
                    // all. Nothing in this class shows the list again.
                    if (mList.size() == 0) {
                        listView.setVisibility(View.GONE);
                        noFansTip.setVisibility(View.VISIBLE);
                    }
                    // First load seeds every row: a relation of "0" marks it unfollowed and
                    // anything else marks it followed. For example, relations "0","1" give
                    // {0:false, 1:true}.
                    if (isFirst) {
                        isFirst = false;
                        for (int i = 0; i < mList.size(); i++) {
                            if ("0".equals(mList.get(i).get("relation"))) {
                                MyFansAdapter.getIsSelected().put(i, false);
                            } else {
                                MyFansAdapter.getIsSelected().put(i, true);
                            }
                        }
                    } else {
                        // Later loads set the rows this reply added; after a refresh that is
                        // every row, so no row keeps an earlier list's state.
                        int num = mList.size() - cacheList.size();
                        for (int i = num; i < mList.size(); i++) {
                            if ("0".equals(mList.get(i).get("relation"))) {
                                MyFansAdapter.getIsSelected().put(i, false);
                            } else {
                                MyFansAdapter.getIsSelected().put(i, true);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A page that can't be read is asked for again by the next pull-up.
                    if (page > 0) {
                        page--;
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("123", "失败");
                // The same rollback as the parse failure, so the next pull-up asks for the failed
                // page again.
                if (page > 0) {
                    page--;
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

        // Sends the token and page with this callback; the reply arrives through onSuccess or
        // onError above.
        DMHttpManager.getManager().fansList(token, page, fansListCallback);
    }

    /**
     * Binds the back button, the list and the empty-list tip from activity_my_fans.
     */
    private void initView() {
        mBackTextView = (TextView) findViewById(R.id.tv_myFan_back);
        listView = (PullToRefreshListView) findViewById(R.id.smlv_myFan_list);
        noFansTip = (TextView) findViewById(R.id.tv_fans_nofans);

        mBackTextView.setOnClickListener(this);
    }

    /**
     * Only the back button is registered here; it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_myFan_back:
                finish();
                break;
            default:
                break;
        }
    }
}
