/*
 * Shows five gifts on one page, each with its icon loaded from DMUrlConfig.ZHUJI plus the gift's
 * icon path, and its price. A tap computes a gift number from pageIndex and position, moves the
 * chosen background from the previously highlighted icon to the tapped one, and passes the number
 * to VideoLiveActivity.setTransId.
 */
package it.cloud.dami.viewpage.homevp.videolive;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.base.GiftBaseView;
import it.cloud.dami.http.DMUrlConfig;
import it.cloud.dami.tools.GiftConfigBean;

import java.util.List;

public class GiftPage extends GiftBaseView {
	
	/**
	 * Icon highlighted last on this page; it is cleared before the next one is marked, so only one
	 * icon per page carries the chosen background.
	 */
	ImageView tempGift;
	public List<GiftConfigBean.GiftBean> giftBean;
	public int pageIndex;
	public int gift_numId=0;
	public int trans_id;
	public int tempDiamond;
	public Context mContext;
	public GiftPage(Context context,List<GiftConfigBean.GiftBean> gifts,int page){
		super(context);
		mContext = context;
		giftBean = gifts;
		pageIndex = page;
	}

	@Override
	public void initData(){
		MyGiftHs hsAdapter = new MyGiftHs();
		
		gift_list.setAdapter(hsAdapter);
		gift_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 每页五种礼物，编号从1开始
				trans_id = pageIndex*5+position+1;
				if (tempGift!=null) {
					tempGift.setBackground(null);
				}
				view.findViewById(R.id.gift_icon).setBackgroundResource(R.mipmap.presentgift_choose);
				tempGift =(ImageView)view.findViewById(R.id.gift_icon);
				VideoLiveActivity.setTransId(trans_id);
			}
		});
		
	}

	

	class MyGiftHs extends BaseAdapter{

		@Override
		public int getCount() {
			// Fixed at five rows; getView reads gifts at indices 0 to 4 whatever pageIndex is, so
			// the list given to the constructor needs at least five entries.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ImageView gift_icon;
			TextView gift_ps;
			// Inflates a new row on each call without reusing convertView.
			view=View.inflate(mContext, R.layout.giftpageitem, null);
			gift_icon=(ImageView) view.findViewById(R.id.gift_icon);
			gift_ps=(TextView) view.findViewById(R.id.gift_ps);
			Log.e("giftPage", giftBean.size()+"---position"+position);
			ImageLoader.getInstance().displayImage(DMUrlConfig.ZHUJI+giftBean.get(position).getIcon(), gift_icon);
			gift_ps.setText(""+giftBean.get(position).getPrice());
			
			return view;
		}
		
	}


}
