/*
 * Shows a pull-to-refresh grid of live rooms from the recommendation list, parsed with Gson into
 * LiveBean. getData fetches the first page. processData replaces roomList and posts the bean to
 * mHandler, which builds a fresh MyGvAdapter and only then puts the grid into homeframe, so the
 * frame stays empty until the first load succeeds. Pull-up goes through getMoreData, which sends a
 * rising index and appends, via processMoreData, to the list the adapter reads. Tapping a cell
 * opens VideoLiveActivity with that room's fields; reLogin offers a dialog that clears the login
 * state and opens MainActivity.
 */
package it.cloud.dami.viewpage.homevp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cloud.dami.base.HomeBaseView;
import it.cloud.dami.http.DMUrlConfig;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LiveBean;
import it.cloud.dami.tools.LiveBeanItem;
import it.cloud.dami.viewpage.homevp.videolive.VideoLiveActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 推荐页面
 */
public class Recommend extends HomeBaseView {
	int screenHeight;
	int screenWidth;
	PullToRefreshGridView pull_refresh;
	GridView gv;
	MyGvAdapter adapter;
	LiveBean liveBean;
	View recommend_view;
	DisplayImageOptions options;
	/**
	 * Page counter for load-more, raised before each request. Only getMoreData sends it; getData
	 * requests without it and sets it back to the first page.
	 */
	int index = 0;
	/**
	 * The adapter reads this field on every call, so processData can swap in a new list, and
	 * processMoreData appends to whichever list is current.
	 */
	List<LiveBeanItem> roomList;
	/**
	 * Each message carries a freshly parsed LiveBean; handling it installs a new adapter and shows
	 * the grid.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			liveBean = (LiveBean) msg.obj;
			adapter = new MyGvAdapter();
			gv.setAdapter(adapter);
			// The grid view is added here rather than in initData, so it appears only after a
			// successful first load.
			homeframe.removeAllViews();
			homeframe.addView(recommend_view);
		}
	};

	public Recommend(Context context, int height, int width) {
		super(context);
		screenHeight = height;
		screenWidth = width;
	}

	@Override
	public void initData() {
		homeframe.removeAllViews();
		recommend_view = View.inflate(mContext, R.layout.recommendpage, null);
		pull_refresh = (PullToRefreshGridView) recommend_view
				.findViewById(R.id.recommend_gv);
		gv = pull_refresh.getRefreshableView();
		roomList = new ArrayList<LiveBeanItem>();
		// The default head image is shown while loading, for an empty URI and on failure. RGB_565
		// uses 2 bytes per pixel instead of 4, and each image fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.defaulthead)
				.showImageOnFail(R.mipmap.defaulthead).resetViewBeforeLoading(
						true).cacheOnDisk(true)
				.showImageOnLoading(R.mipmap.defaulthead).imageScaleType(
						ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).displayer(
						new FadeInBitmapDisplayer(300)).build();

		// Only starts the request; the view is put on screen later, from mHandler.
		getData();
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grid positions index roomList directly, with no header offset.
				LiveBeanItem currentBean = roomList.get(position);
				String live_url = currentBean.getLive_url();
				Intent intent = new Intent(mContext, VideoLiveActivity.class);
				intent.putExtra("live_url", live_url);
				intent.putExtra("image", currentBean.getCover());
				intent.putExtra("room_name", currentBean.getRoom_name());
				intent.putExtra("location", currentBean.getLocation());
				intent.putExtra("nick_name", currentBean.getNick_name());
				intent.putExtra("sex", currentBean.getSex());
				intent.putExtra("uid", currentBean.getOwner_id());
				intent.putExtra("screenHeight",""+screenHeight);
				intent.putExtra("screenWidth", ""+screenWidth);
				intent.putExtra("room_id", currentBean.getRoom_id());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.getApplicationContext().startActivity(intent);
			}
		});
		pull_refresh.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					final PullToRefreshBase<GridView> pullToRefreshBase) {
				// The task defers the reload to onPostExecute, which runs on the main thread.
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> pullToRefreshBase) {
				new GetMoreDataTask().execute();

			}
		});
	}

	/**
	 * Needs the adapter from a finished first load, since it calls notifyDataSetChanged on it. The
	 * new page's rooms are added after the existing ones.
	 */
	public void processMoreData(String result) {
		Gson gson = new Gson();
		liveBean = gson.fromJson(result, LiveBean.class);
		roomList.addAll(liveBean.getRoomList());
		adapter.notifyDataSetChanged();
	}

	public void getMoreData() {
		// Example: after getData sets index to 0, the first pull-up sends index 1 and the second
		// sends index 2. A failed request takes index back down by one.
		index++;
		RequestParams params = new RequestParams(DMUrlConfig.RECOMMEND_LIST);
		params.addBodyParameter("index", "" + index);
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				processMoreData(result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Nothing was loaded, so the next pull-up asks for this page again.
				index--;
				Log.e("test", ex.toString());
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				Log.e("test", "cancelled");
			}

			@Override
			public void onFinished() {

			}
		});
	}

	@Override
	public void getData() {
		// Resets paging so the next pull-up asks for index 1 again; this request itself carries no
		// index.
		index = 0;
		RequestParams params = new RequestParams(DMUrlConfig.RECOMMEND_LIST);
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("recommend", result);
				processData(result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("test", ex.toString());
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				Log.e("test", "cancelled");
			}

			@Override
			public void onFinished() {

			}
		});
	}

	public void processData(String result) {
		// 解析result里面的数据
		Gson gson = new Gson();
		// Gson maps the JSON body onto LiveBean; a body that does not match throws from fromJson
		// inside onSuccess.
		liveBean = gson.fromJson(result, LiveBean.class);
		Message msg = mHandler.obtainMessage();
		msg.obj = liveBean;
		// roomList is replaced, not cleared, so rows added by earlier pull-ups are dropped on
		// reload.
		roomList = liveBean.getRoomList();
		msg.sendToTarget();
	}

	@Override
	public CharSequence getTitle() {
		return "推荐";
	}

	@SuppressWarnings("deprecation")
	public void reLogin(String des) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("系统提示");
		builder.setIcon(R.mipmap.app_icon);
		final SharedPreferences sp = mContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Defaults to true when no flag is stored, which selects the "you will switch to des,
		// please log in again" message. false selects the "not logged in yet" message.
		boolean isLogin = sp.getBoolean("isLogin", true);
		if (isLogin) {
			builder.setMessage("您将切换到" + des + "请重新登录");
		} else {
			builder.setMessage("您还未登陆，请登陆后再进行操作");
		}
		builder.setCancelable(false);
		builder.setNegativeButton("去登录",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Marks the user logged out, and commit writes this synchronously. It then
						// removes the account stored under "admin" from LogineduserDao and opens
						// MainActivity.
						SharedPreferences.Editor et = sp.edit();
						et.putBoolean("isLogin", false);
						et.commit();
						String account = sp.getString("admin", null);
						LogineduserDao userDao = new LogineduserDao(mContext);
						userDao.delete(account);
						Intent intent = new Intent(mContext,
								MainActivity.class);
						mContext.startActivity(intent);
					}
				});
		builder.show();
	}

	/**
	 * The background step returns fixed strings that onPostExecute ignores. Its only effect is to
	 * run getData and end the refresh indicator in a later main-thread pass.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return new String[] { "doback", "this" };
		}

		@Override
		protected void onPostExecute(String[] result) {
			getData();
			// The indicator closes right after the request starts, not when its response arrives.
			pull_refresh.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	private class GetMoreDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return new String[] { "doback", "this" };
		}

		@Override
		protected void onPostExecute(String[] result) {
			getMoreData();
			pull_refresh.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	class MyHolder {
		ImageView live_pag;
		TextView news_page_item_name;
		ImageView news_page_item_state;
		TextView news_page_item_location;
		TextView news_page_item_des;
		TextView news_page_item_number;
	}

	/**
	 * Reads the roomList field on each call rather than holding its own reference to a list.
	 */
	class MyGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return roomList.size();
		}

		/**
		 * getItem returns null and getItemId returns 0; the click listener reads roomList directly
		 * instead.
		 */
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
			// A new holder is built on each call but is replaced by the tagged one when a recycled
			// view is passed in.
			MyHolder holder = new MyHolder();
			View news_item;
			if (convertView == null) {
				news_item = View.inflate(mContext, R.layout.news_page_item,
						null);
				holder.live_pag = (ImageView) news_item
						.findViewById(R.id.live_pag);
				holder.news_page_item_name = (TextView) news_item
						.findViewById(R.id.news_page_item_name);
				holder.news_page_item_state = (ImageView) news_item
						.findViewById(R.id.news_page_item_state);
				holder.news_page_item_des = (TextView) news_item
						.findViewById(R.id.news_page_item_des);
				holder.news_page_item_number = (TextView) news_item
						.findViewById(R.id.news_page_item_number);
				holder.news_page_item_location = (TextView) news_item
						.findViewById(R.id.news_page_item_location);
				news_item.setTag(holder);
			} else {
				news_item = convertView;
				holder = (MyHolder) convertView.getTag();
			}
			String isLive = roomList.get(position).getStatue();
			holder.news_page_item_name.setText(roomList.get(position)
					.getNick_name());
			holder.news_page_item_des
					.setText(roomList.get(position).getRoom_name());
			holder.news_page_item_number.setText(roomList.get(position)
					.getViewer());
			holder.news_page_item_location.setText(roomList.get(position)
					.getLocation());
			ImageLoader.getInstance().displayImage(
					roomList.get(position).getCover(), holder.live_pag,
					options);
			// statue "1", "0" and "2" each pick a different state icon.
			if ("1".equals(isLive)) {
				holder.news_page_item_state.setImageResource(R.mipmap.live);
			} else if ("0".equals(isLive)) {
				holder.news_page_item_state.setImageResource(R.mipmap.rest);
			} else if ("2".equals(isLive)) {
				holder.news_page_item_state.setImageResource(R.mipmap.relive);
			}

			return news_item;
		}

	}

}
