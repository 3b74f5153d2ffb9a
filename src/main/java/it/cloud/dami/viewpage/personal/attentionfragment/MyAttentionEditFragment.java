/*
 * Shows the user's followed accounts as a checkable list where rows can be ticked one by one or
 * all at once, and the ticked rows are removed from the local list. onCreateView inflates the
 * layout, finds the views, starts the follow-list request and then builds the adapter over the
 * same list object that the request fills later, before wiring the listeners. Selection lives in
 * the adapter's map from row position to Boolean. The check-all handler, the delete handler, the
 * request callback and getView all read or rewrite that map, so it needs one entry for every
 * position in the list.
 */
package it.cloud.dami.viewpage.personal.attentionfragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.http.DMUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class MyAttentionEditFragment extends Fragment {

    private ListView listView;

    private AttentionEditAdapter adapter;
    /**
     * Same list instance that the adapter holds, so adding or removing entries here changes what
     * the adapter shows once it is notified.
     */
    private List<Map<String, String>> mList;
    private TextView delTextView;
    private View view;
    private ImageView checkAllImageView;
    private LinearLayout linearLayout;
    /**
     * count grows by one for each row the delete handler removes and is never reset, and n holds
     * the list size at the start of a delete pass.
     */
    private int count = 0, n = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.attention_edit_layout, null);
        initView();
        getData();
        // getData only starts the request, so the list may still be empty here; the adapter sees
        // the entries later because it wraps this same list.
        adapter = new AttentionEditAdapter(getActivity(), mList);
        setListener();
        listView.setAdapter(adapter);
        listView.setDividerHeight(1);
        listView.setDivider(new ColorDrawable(Color.argb(255, 241, 241, 241)));

        return view;
    }


    /**
     * 设置监听事件
     */
    private void setListener() {

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state decides the direction: if it is ticked, every row is
                // unticked, otherwise every row is ticked, so a single tap always leaves all rows
                // in the same state.
                if (checkAllImageView.isSelected()) {
                    checkAllImageView.setSelected(false);
                    for (int i = 0; i < mList.size(); i++) {
                        adapter.getIsSelected().put(i, false);
                    }
                } else {
                    checkAllImageView.setSelected(true);
                    for (int i = 0; i < mList.size(); i++) {
                        adapter.getIsSelected().put(i, true);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        delTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loop walks from the last index down so that removing a row does not shift
                // the unvisited rows below it. With three rows and rows 0 and 2 ticked, i=2
                // removes one row, i=1 is kept and i=0 removes another, which leaves the row that
                // was at position 1.
                n = mList.size();
                for (int i = n - 1; i >= 0; i--) {
                    if (adapter.getIsSelected().get(i)) {
                        mList.remove(i);
                        Log.e("123", "哈哈");
                        count++;
                        System.out.println(mList.size());
                    }

                    adapter.notifyDataSetChanged();
                }
                // Positions have shifted after removals, so the map is cleared and rebuilt with
                // false for each remaining index. Stale keys would otherwise tick the wrong rows.
                adapter.getIsSelected().clear();

                for (int i = 0; i < mList.size(); i++) {
                    adapter.getIsSelected().put(i, false);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 初始化View
     */
    private void initView() {

        listView = (ListView) view.findViewById(R.id.lv_attention_edit);
        delTextView = (TextView) view.findViewById(R.id.tv_attention_edit_del);
        checkAllImageView = (ImageView) view.findViewById(R.id.iv_myattention_checkicon);
        linearLayout = (LinearLayout) view.findViewById(R.id.ll_myattention_checkall);

    }

    /**
     * 获取数据
     */
    private void getData() {

        mList = new ArrayList<>();
        // Session token from the "config" preferences; it is null when nothing was stored.
        String token = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("session", null);
        Callback.CommonCallback<String> focusListCallback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("123", result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.getJSONArray("focus");
                    // Entries are parsed into a separate list first, so a JSONException from a
                    // missing field part way through leaves mList untouched.
                    List<Map<String, String>> cacheList = new ArrayList<>();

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
                        cacheList.add(map);
                    }
                    // Each new index gets an unticked entry, because getView and the delete
                    // handler read the map for every position.
                    mList.addAll(cacheList);
                    for (int i = 0; i < mList.size(); i++) {
                        adapter.getIsSelected().put(i, false);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };
        // Always asks for page 0 and never requests further pages.
        DMHttpManager.getManager().focusList(token, 0, focusListCallback);
    }

    /**
     * 适配器
     */
    class AttentionEditAdapter extends BaseAdapter {

        private Context mContext;
        private List<Map<String, String>> mList;
        /**
         * Keyed by row position, not by entry, so it has to be rebuilt whenever rows are removed.
         */
        private HashMap<Integer, Boolean> isSelected;

        public AttentionEditAdapter(Context context, List<Map<String, String>> mList) {
            this.mContext = context;
            this.mList = mList;
            isSelected = new HashMap<>();
        }

        // 初始化isSelected的数据
        private void initDate() {
            for (int i = 0; i < mList.size(); i++) {
                Log.e("123", "" + mList.size());
                getIsSelected().put(i, false);
            }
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.attention_item_edit_layout, null);
                holder.isCheck = (ImageView) convertView.findViewById(R.id.iv_attention_check);
                holder.nickName = (TextView) convertView.findViewById(R.id.tv_attention_nickName);
                holder.signature = (TextView) convertView.findViewById(R.id.tv_attention_signature);
                holder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_attention_userHead);
                convertView.setTag(holder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.nickName.setText(mList.get(position).get("nick_name"));
            viewHolder.signature.setText(mList.get(position).get("signature"));
            // The avatar URL is the host prefix joined directly with the entry's "image" value.
            ImageLoader.getInstance().displayImage(DMUrlConfig.ZHUJI + mList.get(position).get("image"), viewHolder.userHead, MyApplication.options);
            // A new listener is set on every bind because row views are recycled, and each
            // listener has to flip the map entry for the position it is currently showing.
            viewHolder.isCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelected.get(position)) {
                        isSelected.put(position, false);
                        setIsSelected(isSelected);
                        viewHolder.isCheck.setSelected(getIsSelected().get(position));
                    } else {
                        isSelected.put(position, true);
                        setIsSelected(isSelected);
                        viewHolder.isCheck.setSelected(getIsSelected().get(position));
                    }
                }
            });
            // Syncs a recycled row's check icon with the map so it does not keep the state of the
            // row it showed before.
            viewHolder.isCheck.setSelected(getIsSelected().get(position));
            return convertView;
        }


        /**
         * Returns the live map rather than a copy, which lets the fragment's handlers change
         * selection directly.
         */
        public HashMap<Integer, Boolean> getIsSelected() {
            return isSelected;
        }

        public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
            this.isSelected = isSelected;
        }

        class ViewHolder {
            public ImageView isCheck;
            public TextView nickName;
            public TextView signature;
            public CircleImageView userHead;
        }
    }
}
