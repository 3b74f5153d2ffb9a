/*
 * Binds fan row maps to fans_item_layout rows: nickname, signature, avatar, a level badge and a
 * follow checkbox. Each row's follow state lives in the static isSelected map, keyed by list
 * position, and MyFansActivity fills that map after each load. Clicking a checkbox flips that
 * entry, shows a toast, and sends a follow or unfollow request. The box's checked change then
 * shows or hides the row's tip text. The row state is changed right away and is not tied to the
 * server's reply.
 */
package it.cloud.dami.viewpage.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.tools.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;

class MyFansAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    private List<Map<String, String>> list;

    /**
     * Maps row position to followed (true) or not. Because it is static, it is shared by every
     * instance, and each new adapter replaces it with an empty map.
     */
    private static HashMap<Integer, Boolean> isSelected;

    /**
     * Keeps a reference to the caller's list, not a copy, so rows added by the activity show after
     * notifyDataSetChanged.
     */
    public MyFansAdapter(Context mContext, List<Map<String, String>> mList) {
        this.context = mContext;
        this.list = mList;
        inflater = LayoutInflater.from(context);
        isSelected = new HashMap<Integer, Boolean>();
    }

    //初始化 设置所有item都为未选择
    private void initDate() {
        for (int i = 0; i < list.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is simply its position, matching the position keys in isSelected.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Finds the row's views only when a row is first inflated and stores them in the tag;
        // recycled rows reuse them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fans_item_layout, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nickNameTextView = (TextView) convertView.findViewById(R.id.tv_fans_nickName);
            viewHolder.signatureTextView = (TextView) convertView.findViewById(R.id.tv_fans_signature);
            viewHolder.attentionCheckBox = (CheckBox) convertView.findViewById(R.id.tv_fans_attention);
            viewHolder.userHeadImageView = (ImageView) convertView.findViewById(R.id.iv_fans_userHead);
            viewHolder.tipTextView = (TextView) convertView.findViewById(R.id.tv_fans_tip);
            viewHolder.userLevel = (TextView) convertView.findViewById(R.id.tv_fans_userLevel);

            // The tip starts hidden; afterwards its visibility follows the checkbox through the
            // checked-change listener below.
            viewHolder.tipTextView.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.nickNameTextView.setText(list.get(position).get("nick_name"));
        viewHolder.signatureTextView.setText(list.get(position).get("signature"));

        ImageLoader.getInstance().displayImage(list.get(position).get("image"), viewHolder.userHeadImageView, MyApplication.options);

        // Picks the badge by level bands. Below 10 uses y1, 10 to 29 uses y2, 30 to 49 uses y3,
        // and 50 or more uses y4. For example, level 25 fails the first test and passes the
        // second, so it gets y2. The level must parse as an integer.
        if (Integer.valueOf(list.get(position).get("user_level")) < 10) {
            viewHolder.userLevel.setText(list.get(position).get("user_level"));
            viewHolder.userLevel.setBackgroundResource(R.mipmap.y1);
        } else if (Integer.valueOf(list.get(position).get("user_level")) < 30) {
            viewHolder.userLevel.setText(list.get(position).get("user_level"));
            viewHolder.userLevel.setBackgroundResource(R.mipmap.y2);
        } else if (Integer.valueOf(list.get(position).get("user_level")) < 50) {
            viewHolder.userLevel.setText(list.get(position).get("user_level"));
            viewHolder.userLevel.setBackgroundResource(R.mipmap.y3);
        } else {
            viewHolder.userLevel.setText(list.get(position).get("user_level"));
            viewHolder.userLevel.setBackgroundResource(R.mipmap.y4);
        }

        //checkBox 选择事件
        viewHolder.attentionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelected.get(position)) {
                    isSelected.put(position, false);
                    setIsSelected(isSelected);
                    cancelFocus(Integer.valueOf(list.get(position).get("uid")));
                    ToastUtils.showToast(context, "取消关注了" + list.get(position).get("nick_name"));
                } else {
                    isSelected.put(position, true);
                    setIsSelected(isSelected);
                    addFocus(Integer.valueOf(list.get(position).get("uid")));
                    ToastUtils.showToast(context, "关注了" + list.get(position).get("nick_name"));
                }
            }
        });

        //textView 显示事件
        viewHolder.attentionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewHolder.tipTextView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tipTextView.setVisibility(View.GONE);
                }
            }
        });

        // Called after the listener is set, so restoring a recycled row's checked state also shows
        // or hides its tip.
        viewHolder.attentionCheckBox.setChecked(getIsSelected().get(position));

        return convertView;
    }

    /**
     * Static accessor used by MyFansActivity to seed follow states after each load.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        MyFansAdapter.isSelected = isSelected;
    }

    /**
     * Caches one row's child views so getView does not search for them again on recycled rows.
     */
    public static class ViewHolder {
        public ImageView userHeadImageView;
        public TextView nickNameTextView;
        public TextView signatureTextView;
        public CheckBox attentionCheckBox;
        public TextView tipTextView;
        public TextView userLevel;
    }

    /**
     * Sends a follow request for focus_uid using the stored session token. The reply is only
     * logged, and errors, cancellation and finish are ignored, so the row stays marked followed
     * either way.
     */
    public void addFocus(int focus_uid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("session", null);
        Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("123", result);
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
        DMHttpManager.getManager().focusOther(token, focus_uid, callback);
    }

    /**
     * Sends an unfollow request for disable_uid with the session token. As in addFocus, only
     * success is logged, and the row's unchecked state is kept whatever the reply.
     */
    public void cancelFocus(int disable_uid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("session", null);
        Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("123", result);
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
        DMHttpManager.getManager().cancleFocus(token, disable_uid, callback);
    }
}
