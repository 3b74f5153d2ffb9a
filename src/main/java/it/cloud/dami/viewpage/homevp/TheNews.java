/*
 * Shows a pull-to-refresh grid of live rooms fetched from DMUrlConfig.LIVEROOMLIST, and opens
 * VideoLiveActivity for a tapped room. getData's response goes to processData, which replaces
 * roomList and posts the bean to mHandler, where a new adapter is set and news_view is put into
 * homeframe. A pull-down reloads through GetDataTask. A pull-up runs GetMoreDataTask, whose
 * getMoreData requests the next index and appends the rows through processMoreData. roomList is
 * shared by the adapter, the click listener and both loaders.
 */
package it.cloud.dami.viewpage.homevp;

import android.content.Context;
import android.content.Intent;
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
import it.cloud.dami.tools.LiveBean;
import it.cloud.dami.tools.LiveBeanItem;
import it.cloud.dami.viewpage.homevp.videolive.VideoLiveActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TheNews extends HomeBaseView {

	View news_view;
	PullToRefreshGridView pull_refresh;
	GridView gv;
	LiveBean liveBean;
	 TextView news_page_item_state;
	MyGvAdapter adapter;
	String result;
	DisplayImageOptions options;
	List<LiveBeanItem> roomList;
	/**
	 * Page number of the last pull-up request: getData resets it to 0 and getMoreData increments
	 * it before sending, so after a reload the pull-ups ask for 1, 2, 3 in turn.
	 */
	int index = 0;
	/**
	 * Built with the no-argument constructor, so handleMessage runs on the Looper of the thread
	 * that creates TheNews; it expects a LiveBean in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			liveBean = (LiveBean) msg.obj;
			// Each message gets a new adapter, which replaces any earlier one on the grid.
			adapter = new MyGvAdapter();
			gv.setAdapter(adapter);
			// Swaps whatever homeframe held for the grid, so the grid appears only once data has
			// arrived.
			homeframe.removeAllViews();
			homeframe.addView(news_view);
		}
	};
	int screenHeight;
	int screenWidth;
	/**
	 * height and width are only stored here and later forwarded to VideoLiveActivity as strings.
	 */
	public TheNews(Context context,  int height, int width) {
		super(context);
		screenHeight = height;
		screenWidth = width;
	}
	@Override
	public void initData() {

		news_view = View.inflate(mContext, R.layout.newspage, null);
		pull_refresh = (PullToRefreshGridView) news_view.findViewById(R.id.news_gv);
		gv = pull_refresh.getRefreshableView();
		roomList = new ArrayList<LiveBeanItem>();
		// Every cover shows defaulthead while loading, on an empty URI and on failure; RGB_565
		// takes 2 bytes per pixel against 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.defaulthead) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.mipmap.defaulthead) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
				.cacheOnDisk(true) // 缓存到磁盘
				.showImageOnLoading(R.mipmap.defaulthead)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)) // 图片加载好后渐入的动画时间
				.build(); // 构建完成

		
		getData();
	
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads roomList directly because the adapter's getItem returns null; position
				// matches because row n is drawn from roomList.get(n).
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
				// Sizes go as strings, e.g. 1920 becomes "1920", so they arrive as String extras.
				intent.putExtra("screenHeight", screenHeight+"");
				intent.putExtra("screenWidth", screenWidth+"");
				intent.putExtra("room_id",currentBean.getRoom_id());
				// The activity is started from the application context, which is not an Activity,
				// and Android requires FLAG_ACTIVITY_NEW_TASK for that.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.getApplicationContext().startActivity(intent);
			}
		});
		
		
		 //设置刷新模式（上拉，下拉都支持）
        pull_refresh.setMode(PullToRefreshBase.Mode.BOTH);
        
      //设置刷新监听器（上拉，下拉）
        pull_refresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
            {
               //下拉往AsyncTask后提交刷新任务
                new GetDataTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
            {
             //上拉往AsyncTask后提交加载更多的任务
                new GetMoreDataTask().execute();
            }
        });
		
		
		
	}
	
	/**
	 * Does no real background work: doInBackground returns a fixed array that onPostExecute
	 * ignores, so the task only defers getMoreData to the UI thread after the pull gesture.
	 */
	private class  GetMoreDataTask extends AsyncTask<Void, Void,String[]>{
        @Override
        protected String[] doInBackground(Void... params)
        {
            return new String[]{"doback","this"};
        }

        //当方法执行完后执行
        @Override
        protected void onPostExecute(String[] result)
        {
          
           getMoreData();
           // The refresh indicator closes right after the request is sent, not when its response
           // arrives.
           pull_refresh.onRefreshComplete();
            super.onPostExecute(result);
        }
  }
	
	   //异步任务类（用于执行异步刷新任务）
    private class  GetDataTask extends AsyncTask<Void, Void,String[]>{
        @Override
        protected String[] doInBackground(Void... params)
        {
            return new String[]{"doback","this"};
        }

        //当方法执行完后执行
        @Override
        protected void onPostExecute(String[] result)
        {
          
           getData();
            pull_refresh.onRefreshComplete();
            super.onPostExecute(result);
        }
  }
	
	/**
	 * Requests page index+1 and leaves parsing to processMoreData; e.g. after getData sets index
	 * to 0, the first pull-up sends index "1".
	 */
	public void getMoreData(){
		
		index++;
		RequestParams params = new RequestParams(DMUrlConfig.LIVEROOMLIST);
		params.addBodyParameter("index", index+"");
		x.http().get(params,new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String r) {
				processMoreData(r);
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

		// Sends no index parameter: the first page, so the next pull-up asks for index 1.
		index = 0;
		RequestParams params = new RequestParams(DMUrlConfig.LIVEROOMLIST);
	
		// Failures and cancellations are only logged, so roomList, the adapter and the frame keep
		// their current content.
		x.http().get(params,new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String r) {
				processData(r);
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

	/**
	 * Parses the whole response into a LiveBean and hands it to mHandler; roomList is replaced,
	 * not appended to, so a reload drops rooms added by earlier pull-ups.
	 */
	public void processData(String result) {
		
		Gson gson = new Gson();
		liveBean = gson.fromJson(result, LiveBean.class);
		Message msg = mHandler.obtainMessage();
		msg.obj = liveBean;
		
		// Assigned before sendToTarget so that the adapter created in handleMessage already sees
		// the new list.
		roomList = liveBean.getRoomList();
		msg.sendToTarget();
	}
	
	/**
	 * Appends one further page to roomList in place and redraws through the adapter mHandler set;
	 * an empty page adds nothing, yet index keeps its increment, so the next pull-up asks for the
	 * following page.
	 */
	public void processMoreData(String result) {
		Gson gson = new Gson();
		liveBean = gson.fromJson(result, LiveBean.class);
		if (liveBean.getRoomList().size() !=0) {
				roomList.addAll(liveBean.getRoomList());
			
		}
		adapter.notifyDataSetChanged();
	
	}

	/**
	 * getCount follows roomList.size(), so rows appended by processMoreData show after
	 * notifyDataSetChanged.
	 */
	class MyGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return roomList.size();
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
			View news_item;
			MyHolder holder = new MyHolder();
			if (convertView == null) {
				news_item = View.inflate(mContext, R.layout.news_page_item, null);
				holder.live_pag = (ImageView) news_item.findViewById(R.id.live_pag);
				holder.news_page_item_name = (TextView) news_item.findViewById(R.id.news_page_item_name);
				holder.news_page_item_state = (ImageView) news_item.findViewById(R.id.news_page_item_state);
				holder.news_page_item_des = (TextView) news_item.findViewById(R.id.news_page_item_des);
				holder.news_page_item_number = (TextView) news_item.findViewById(R.id.news_page_item_number);
				holder.news_page_item_location = (TextView) news_item.findViewById(R.id.news_page_item_location);
				news_item.setTag(holder);
			} else {
				news_item = convertView;
				holder = (MyHolder) news_item.getTag();
			}
			
			// Status "1", "0" and "2" pick the live, rest and relive icons; any other value, or
			// null, leaves the icon as the row showed it before.
			String isLive =  roomList.get(position).getStatue();
			
			holder.news_page_item_name.setText(roomList.get(position).getNick_name());
			holder.news_page_item_des.setText(roomList.get(position).getRoom_name());
			holder.news_page_item_number.setText(roomList.get(position).getViewer());
			holder.news_page_item_location.setText(roomList.get(position).getLocation());
			ImageLoader.getInstance().displayImage(roomList.get(position).getCover(), holder.live_pag, options);
			if ("1".equals(isLive)) {
				holder.news_page_item_state.setImageResource(R.mipmap.live);
			}else if("0".equals(isLive)){
				holder.news_page_item_state.setImageResource(R.mipmap.rest);
			}else if("2".equals(isLive)){
				holder.news_page_item_state.setImageResource(R.mipmap.relive);
			}
			return news_item;
		}

	}

	class MyHolder {
		ImageView live_pag;
		TextView news_page_item_name;
		ImageView news_page_item_state;
		TextView news_page_item_des;
		TextView news_page_item_number;
		TextView news_page_item_location;
	}

	@Override
	public CharSequence getTitle() {

		return "最新";
	}

}
