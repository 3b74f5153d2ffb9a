/*
 * Shows the user's followed accounts in a pull-to-refresh list with a swipe menu on each row and a
 * live or resting badge. onCreateView builds the list view in code, starts the first request for
 * the current page, attaches an adapter over the shared mList, and sets up the swipe menu and
 * click listeners. Loading more raises page and requests again, appending the parsed entries. A
 * failed request or a parse failure moves page back. Pull-to-refresh does not request anything; it
 * records the refresh time and resets the header after a delay.
 */
package it.cloud.dami.viewpage.personal.attentionfragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.custom.PullToRefreshSwipeMenuListView;
import it.cloud.dami.custom.SideslipListView.SwipeMenu;
import it.cloud.dami.custom.SideslipListView.SwipeMenuCreator;
import it.cloud.dami.custom.SideslipListView.SwipeMenuItem;
import it.cloud.dami.custom.pulltorefresh.RefreshTime;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.http.DMUrlConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class MyAttentionFragment extends Fragment implements PullToRefreshSwipeMenuListView.IXListViewListener {

    private PullToRefreshSwipeMenuListView mListView;

    /**
     * Shared with the adapter by reference. Each successful response appends to it, and nothing in
     * this class removes entries.
     */
    private List<Map<String, String>> mList = new ArrayList<>();
    private AttentionAdapter adapter;
    /**
     * Page index sent to the server. It starts at 0, rises on each load-more and drops back on
     * failure, never below 0.
     */
    private int page;
    /**
     * Delays the end of the refresh and load-more animations by one second.
     */
    private Handler mHandler = new Handler();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new PullToRefreshSwipeMenuListView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mListView.setLayoutParams(params);
        mListView.setDividerHeight(1);
        mListView.setDivider(new ColorDrawable(Color.GREEN));
        // The request is started before the adapter exists, and its success callback relies on
        // adapter having been assigned by then.
        getData();
        adapter = new AttentionAdapter(getActivity(), mList);
        settingView();
        initMenuListView();
        return mListView;
    }

    /**
     * 为ListView设置相应的适配器和监听事件等
     */
    private void settingView() {
        mListView.setAdapter(adapter);
        mListView.setPullRefreshEnable(true);
        // Turns on both pull-down refresh and bottom load-more. The callbacks come to this
        // fragment through IXListViewListener.
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
    }

    private void initMenuListView() {

        // 创建一个menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem letterItem = new SwipeMenuItem(getActivity());
                letterItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                // The menu button is 80 dp wide, converted to pixels for the current screen
                // density.
                letterItem.setWidth(dp2px(80));
                letterItem.setTitle("发私信");
                letterItem.setTitleSize(18);
                letterItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(letterItem);
            }
        };
        // menu添加入listview中
        mListView.setMenuCreator(creator);

        // 设置菜单被点击后的回调
        mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The creator adds only one item, so index 0 is the private-message button, which
                // only shows a toast.
                switch (index) {
                    case 0:
                        Toast.makeText(getActivity(), "发私信", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });

        // listView子项item点击回调
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds for rows built by getData, which stores each entry as a HashMap.
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                Log.e("123", "   view:" + map.toString());
            }
        });
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Session token read from the "config" preferences; it is null when nothing was saved.
        String token = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("session", null);
        Callback.CommonCallback<String> focusListCallback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("123", result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.getJSONArray("focus");
                    // Parsing into a local list means a JSONException from a missing field appends
                    // nothing for that page.
                    List<Map<String, String>> mCache = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> map = new HashMap<>();
                        JSONObject object2 = array.getJSONObject(i);
                        String nickName = object2.getString("nick_name");
                        String signature = object2.getString("signature");
                        String image = object2.getString("image");
                        String statue = object2.getString("statue");
                        map.put("nick_name", nickName);
                        map.put("signature", signature);
                        map.put("image", image);
                        map.put("statue", statue);
                        mCache.add(map);
                    }
                    mList.addAll(mCache);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure counts as a failed page, so page is stepped back and the
                    // next load-more asks for the same page again.
                    Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    if (page > 0) {
                        page--;
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
                // Same rollback as a parse failure: with page at 2, an error sets it to 1, and the
                // next load-more asks for page 2 again.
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
        // Sends the current page value. onLoadMore has already raised it before this call.
        DMHttpManager.getManager().focusList(token, page, focusListCallback);
    }

    @Override
    public void onRefresh() {

        Log.e("123", "下拉刷新");
        // After one second, the current time is stored as month-day hour:minute, and onLoad resets
        // the header and shows that time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                RefreshTime.setRefreshTime(getActivity(), df.format(new Date()));
                onLoad();
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // The page goes up before the request so that the next page is fetched; a failed request
        // takes it back.
        page++;
        getData();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides the load-more footer after one second, whether or not the request has
                // finished.
                mListView.stopLoadMore();
            }
        }, 1000);
    }

    /**
     * 恢复刷新和加载更多状态，设置刷新后的时间
     */
    private void onLoad() {

        // Reads back the time that onRefresh just saved so the header shows when the last refresh
        // happened.
        mListView.setRefreshTime(RefreshTime.getRefreshTime(getActivity()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
        adapter.notifyDataSetChanged();
    }

    public class AttentionAdapter extends BaseAdapter {

        /**
         * Shared holder field. getView overwrites it on every call, so it only means anything
         * inside the current call.
         */
        private ViewHolder viewHolder;
        private Context mContext;
        private List<Map<String, String>> mList;

        public AttentionAdapter(Context context, List<Map<String, String>> mList) {
            this.mContext = context;
            this.mList = mList;
        }


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            viewHolder = null;
            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // saved in the view's tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.attention_item_layout, null);
                viewHolder.nickName = (TextView) view.findViewById(R.id.tv_attention_nickName);
                viewHolder.signature = (TextView) view.findViewById(R.id.tv_attention_signature);
                viewHolder.liveState = (TextView) view.findViewById(R.id.tv_attention_state);
                viewHolder.userHead = (CircleImageView) view.findViewById(R.id.iv_attention_userHead);
                viewHolder.liveStatusImageView = (ImageView) view.findViewById(R.id.iv_attention_liveicon);
                convertView = view;
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.nickName.setText(mList.get(position).get("nick_name"));
            viewHolder.signature.setText(mList.get(position).get("signature"));
            // Only a "statue" of exactly "0" shows the resting text, icon and grey colour. Any
            // other value, including null, shows the live state.
            if ("0".equals(mList.get(position).get("statue"))) {
                viewHolder.liveState.setText("休息中");
                viewHolder.liveStatusImageView.setImageResource(R.mipmap.rest_status);
                viewHolder.liveState.setTextColor(Color.argb(255, 177, 192, 182));
            } else {
                viewHolder.liveState.setText("直播中");
                viewHolder.liveStatusImageView.setImageResource(R.mipmap.live_status);
                viewHolder.liveState.setTextColor(Color.argb(255, 189, 96, 96));
            }
            // The avatar URL is the host prefix joined directly with the entry's "image" value.
            ImageLoader.getInstance().displayImage(DMUrlConfig.ZHUJI + mList.get(position).get("image"), viewHolder.userHead, MyApplication.options);


            return convertView;
        }

        class ViewHolder {
            public TextView nickName;
            public TextView signature;
            public TextView liveState;
            public ImageView liveStatusImageView;
            public CircleImageView userHead;
        }
    }

    /**
     * 将dp转换为px
     */
    private int dp2px(int dp) {
        // Scales by the screen density: 80 dp at a density of 2.0 gives 160 px. The cast to int
        // drops any fractional part.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
