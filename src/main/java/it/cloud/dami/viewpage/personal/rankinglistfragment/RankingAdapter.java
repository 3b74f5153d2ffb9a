/*
 * Feeds a ranking list view from a list of string maps, each holding nick_name, count, sex and
 * image. Rows use one of three layouts chosen by position: the first entry gets a top layout, the
 * next two get a second-tier layout showing their place, and every later entry gets a plain row
 * numbered from its position. getItemViewType and getViewTypeCount together make the list recycle
 * a row only into a row of the same layout, which is what lets getView cast a recycled view's tag
 * to the matching holder. The list is held by reference, so the owner changes it in place and then
 * calls notifyDataSetChanged.
 */
package it.cloud.dami.viewpage.personal.rankinglistfragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.custom.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 *
 * 排行榜适配器
 */

public class RankingAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Held by reference and never copied; getCount and getView read it live, so entries the owner
     * adds or clears show up once the owner calls notifyDataSetChanged.
     */
    List<Map<String, String>> mList;
    public RankingAdapter(Context context, List<Map<String, String>> list){
        mContext = context;
        mList = list;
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
        // The position doubles as the id, so an id follows a place in the list rather than a
        // particular entry, and it changes when the list is cleared and reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //根据position获取对应的ViewType
        int type = getItemViewType(position);
        if(type == 0){
            ViewHolder holder;
            if(convertView == null){
              holder = new ViewHolder();
              // Inflated without a parent, so the layout root's own LayoutParams are not applied;
              // the holder is then stored as the view's tag so that a recycled view skips the
              // findViewById lookups.
              convertView = LayoutInflater.from(mContext).inflate(R.layout.ranking_top_layout, null);
              holder.nickName = (TextView)convertView.findViewById(R.id.tv_top_nikName);
              holder.ranking = (TextView) convertView.findViewById(R.id.tv_top_ranking);
              holder.value = (TextView) convertView.findViewById(R.id.tv_top_signature);
              holder.sex = (ImageView) convertView.findViewById(R.id.iv_top_sex);
              holder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_top_userHead);
              convertView.setTag(holder);
            }else {
                // The cast holds because a recycled view only comes back for the same view type; a
                // type 0 holder never has rankingNumber or rankingBorder filled.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nickName.setText(mList.get(position).get("nick_name"));
            // Example: a count of "120" is shown between the two fixed text pieces; a map without
            // a count key puts the text null there instead.
            holder.value.setText("已赠送" + mList.get(position).get("count") + "金币");
            // Only the exact string "1" picks the male icon; any other value, or a missing sex
            // key, picks the female icon.
            if("1".equals(mList.get(position).get("sex"))){
                holder.sex.setImageResource(R.mipmap.user_sex_male);
            }else{
                holder.sex.setImageResource(R.mipmap.user_sex_female);
            }
            //加载头像
            ImageLoader.getInstance().displayImage(mList.get(position).get("image"), holder.userHead, MyApplication.options);

        }else if(type == 1){
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ranking_top_sec_layout, null);
                holder.nickName = (TextView)convertView.findViewById(R.id.tv_top_sec_nikName);
                holder.ranking = (TextView) convertView.findViewById(R.id.tv_top_sec_ranking);
                holder.value = (TextView) convertView.findViewById(R.id.tv_top_sec_signature);
                holder.sex = (ImageView) convertView.findViewById(R.id.iv_top_sec_sex);
                holder.rankingNumber = (ImageView) convertView.findViewById(R.id.iv_top_sec_rankNumber);
                holder.rankingBorder = (ImageView) convertView.findViewById(R.id.iv_top_sec_rankBorder);
                holder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_top_sec_userHead);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nickName.setText(mList.get(position).get("nick_name"));
            holder.value.setText("已赠送" + mList.get(position).get("count") + "金币");
            // Type 1 covers only positions 1 and 2, so the else branch always means position 2,
            // the third place.
            if(position == 1){
                holder.ranking.setText("第二名");
                holder.rankingBorder.setImageResource(R.mipmap.ranking_two_border);
                holder.rankingNumber.setImageResource(R.mipmap.ranking_two);
            }else {
                holder.ranking.setText("第三名");
                holder.rankingBorder.setImageResource(R.mipmap.ranking_three_border);
                holder.rankingNumber.setImageResource(R.mipmap.ranking_three);
            }
            if("1".equals(mList.get(position).get("sex"))){
                holder.sex.setImageResource(R.mipmap.user_sex_male);
            }else{
                holder.sex.setImageResource(R.mipmap.user_sex_female);
            }
            //加载头像
            ImageLoader.getInstance().displayImage(mList.get(position).get("image"), holder.userHead, MyApplication.options);

        }else {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ranking_list_layout, null);
                holder.nickName = (TextView)convertView.findViewById(R.id.tv_rank_nikName);
                holder.ranking = (TextView) convertView.findViewById(R.id.tv_rank_ranking);
                holder.value = (TextView) convertView.findViewById(R.id.tv_rank_value);
                holder.sex = (ImageView) convertView.findViewById(R.id.iv_rank_sex);
                holder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_rank_userHead);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nickName.setText(mList.get(position).get("nick_name"));
            holder.value.setText("已赠送" + mList.get(position).get("count") + "金币");
            // The empty-string prefix makes this a String, so setText does not treat the int as a
            // resource id; ranks are one-based, for example position 3 displays "4".
            holder.ranking.setText("" + (position + 1));
            if("1".equals(mList.get(position).get("sex"))){
                holder.sex.setImageResource(R.mipmap.user_sex_male);
            }else{
                holder.sex.setImageResource(R.mipmap.user_sex_female);
            }
            //加载头像
            ImageLoader.getInstance().displayImage(mList.get(position).get("image"), holder.userHead, MyApplication.options);
        }
        return convertView;
    }
    //不同的Item样式
    //判断列表类型
    @Override
    public int getItemViewType(int position) {
        // Example: positions 0, 1, 2, 3 and 4 map to types 0, 1, 1, 2 and 2.
        if(position == 0){
            return 0;
        }else if(position < 3){
            return 1;
        }else {
            return 2;
        }
    }
    //getViewTypeCount()返回ViewType的个数，这样convertView的复用才不会出错
    @Override
    public int getViewTypeCount() {
        // Every value getItemViewType returns (0, 1 or 2) must stay below this count.
        return 3;
    }
    //样式绑定
    class ViewHolder{
        public TextView nickName;
        public TextView ranking;
        public TextView value;
        public ImageView sex;
        public ImageView rankingNumber;
        public ImageView rankingBorder;
        public CircleImageView userHead;
    }
}
