/*
 * Lists the accounts the logged-in user has blacklisted and lets them be removed. getData reads
 * the session token and the admin name from the "config" preferences, looks up the uid through
 * LogineduserDao and asks DMHttpManager.blackList for one page. Its callback parses the "black"
 * array into string maps in mList, and BlackListAdapter holds that same list object. Check state
 * lives in the adapter's isSelected map, keyed by row position, and getView reads a key for each
 * shown row, so the code re-fills those keys whenever rows are added or removed. Pull-to-refresh
 * moves the page counter, and the edit buttons queue deletions and later send them with the
 * callback built in getRequestParams.
 */
package it.cloud.dami.viewpage.personal.message;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;

/**
 * Shows the blacklist with paging. isClick is edit mode: rows get check boxes, deleted rows are
 * only queued in pendingDelList, and the server is called when the edit button is pressed again.
 */
public class BlackListActivity extends Activity implements OnClickListener {
	private TextView backTextView,editTextView;
	private PullToRefreshListView listView;
	private BlackListAdapter adapter;
	/**
	 * Read by getView on each bind, so a change only shows after notifyDataSetChanged.
	 */
	private boolean isClick;
	private RelativeLayout relativeLayout;
	private ImageView checkAllImage;
	private LinearLayout linearLayout;
	private TextView delTextView;
	private int count = 0;
	private int n = 0;
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	/**
	 * Each entry is a new map holding only the "uid" of a row, copied before that row is removed
	 * from mList.
	 */
	private List<Map<String, String>> pendingDelList = new ArrayList<Map<String, String>>();
	/**
	 * Zero-based page sent to blackList. Pull-up increments it before the request, and a failed or
	 * unreadable reply steps it back, so it never goes below 0.
	 */
	private int page;
	/**
	 * Stays true until the first non-empty reply taken while select-all is off.
	 */
	private boolean isFirst = true;
	private SharedPreferences sp;
	/**
	 * Set once by getRequestParams and used with token only for delete requests. getData reads its
	 * own copies on each call.
	 */
	private int uid;
	private String token;
	private TextView noBlack;
	/**
	 * Shared by every delBlack request. It only logs the reply or shows a toast, so a delete does
	 * not reload the list.
	 */
	private Callback.CommonCallback<String> callback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_black_list);
		// Runs first so that token, uid and callback are set before any delete can be sent.
		getRequestParams();
		// The success handler uses listView, noBlack, checkAllImage and adapter, which are all
		// assigned in initView.
		getData();
		initView();
		setListener();
	}
	/**
	 * 初始化组件
	 */
	private void initView() {
		noBlack = (TextView) findViewById(R.id.tv_blacklist_tip);
		backTextView = (TextView) findViewById(R.id.tv_blacklist_back);
		editTextView = (TextView) findViewById(R.id.tv_blacklist_edit);
		listView = (PullToRefreshListView) findViewById(R.id.lv_black_list);
		adapter = new BlackListAdapter(this, mList);
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_blacklist);
		linearLayout = (LinearLayout) findViewById(R.id.ll_blacklist_checkall);
		checkAllImage = (ImageView) findViewById(R.id.iv_blacklist_checkicon);
		delTextView = (TextView) findViewById(R.id.tv_blacklist_edit_del);
	}
	/**
	 * 设置组件事件
	 */
	private void setListener() {
		backTextView.setOnClickListener(this);
		editTextView.setOnClickListener(this);
		linearLayout.setOnClickListener(this);
		delTextView.setOnClickListener(this);
		listView.setAdapter(adapter);
		// BOTH enables pull-down and pull-up, which the listener below handles.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 0; its reply replaces the rows, so a failed reload
				// keeps them. Pull-up keeps mList, and getData appends the next page to it.
				page = 0;
				getData();
				// The indicator closes after a fixed second, not when the reply arrives.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				}, 1000);
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Moved ahead before the request; onError and a JSON failure in getData step it
				// back.
				page ++;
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_blacklist_back:
			// In edit mode the back text acts as cancel: it drops queued deletes and reloads from
			// page 0, so rows removed on screen come back.
			if(isClick){
				editTextView.setText("编辑");
				backTextView.setText("消息");
				isClick = false;
				relativeLayout.setVisibility(View.GONE);
				page = 0;
				// Cleared at once, so the list shows empty until the page-0 reply refills it.
				mList.clear();
				pendingDelList.clear();
				getData();
				adapter.notifyDataSetChanged();
			}else{
				finish();
			}
			break;
		case R.id.tv_blacklist_edit:
			// Entering edit mode sends nothing; it only shows the bottom bar and, after the notify
			// below, the row check icons.
			if(!isClick){
				isClick = true;
				editTextView.setText("完成");
				backTextView.setText("取消");
				relativeLayout.setVisibility(View.VISIBLE);
			}else{
				isClick = false;
				editTextView.setText("编辑");
				backTextView.setText("消息");
				relativeLayout.setVisibility(View.GONE);
				// Sends one delete request per queued uid, all using the shared callback, which logs
				// and says when a request fails.
				for(int i=0;i<pendingDelList.size();i++){
					DMHttpManager.getManager().delBlack(token,uid,pendingDelList.get(i).get("uid"),callback);
				}
				// Sent once: the next 完成 sends only what is deleted after this.
				pendingDelList.clear();
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.ll_blacklist_checkall:
			// Toggles every current row; getData's reply also keeps newly added rows checked while
			// the icon is selected.
			if(checkAllImage.isSelected()){
				checkAllImage.setSelected(false);
				for(int i=0;i<mList.size();i++){
					adapter.getIsSelected().put(i, false);
				}
			}else{
				checkAllImage.setSelected(true);
				for(int j=0;j<mList.size();j++){
					adapter.getIsSelected().put(j, true);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.tv_blacklist_edit_del:
			// Walking from the last index down keeps lower indexes valid while remove(i) shifts
			// later rows. With rows 0 to 3 and rows 1 and 3 checked, row 3 goes first, then row 1,
			// leaving old rows 0 and 2 at positions 0 and 1.
			n = mList.size();	
			for(int i = n-1; i>=0; i--){
				if(adapter.getIsSelected().get(i)){
						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", mList.get(i).get("uid"));
						pendingDelList.add(map);
					mList.remove(i);
					count++;
				}
				adapter.notifyDataSetChanged();
			}
			// Removal shifted the positions, so the old keys no longer match rows. The map is
			// rebuilt with false for each remaining position, leaving nothing checked.
			adapter.getIsSelected().clear();
			for(int j=0;j<mList.size();j++){
				adapter.getIsSelected().put(j, false);
			}
			adapter.notifyDataSetChanged();
			checkAllImage.setSelected(false);
			break;
		default:
			break;
		}
	}
	/**
	 * Binds each map's nick_name, signature and image to attention_item_layout. It holds the
	 * activity's own mList object, so edits to that list show after notifyDataSetChanged.
	 */
	public class BlackListAdapter extends BaseAdapter{
		private Context mContext;
		private List<Map<String, String>> mList;
		private HashMap<Integer, Boolean> isSelected;
		public BlackListAdapter(Context context,List<Map<String, String>> list){
			this.mContext = context;
			this.mList = list;
			isSelected = new HashMap<Integer, Boolean>();
		}
		/**
		 * Puts false for each current row position.
		 */
		private void initDate(){
			for(int i = 0; i < mList.size(); i++) {
				Log.e("123", mList.size()+"");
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
			// The position doubles as the row id.
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder ;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.attention_item_layout, null);
				viewHolder.isCheck = (ImageView) convertView.findViewById(R.id.iv_attention_check);
				viewHolder.nickName = (TextView) convertView.findViewById(R.id.tv_attention_nickName);
				viewHolder.signature = (TextView) convertView.findViewById(R.id.tv_attention_signature);
				viewHolder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_attention_userHead);
				viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.ll_livelayout);
				viewHolder.liveState = (TextView) convertView.findViewById(R.id.tv_attention_state);
				viewHolder.liveIcon = (ImageView) convertView.findViewById(R.id.iv_attention_liveicon);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.nickName.setText(mList.get(position).get("nick_name"));
			viewHolder.signature.setText(mList.get(position).get("signature"));
			ImageLoader.getInstance().displayImage(mList.get(position).get("image"), viewHolder.userHead, MyApplication.options);
			// The live-status text and icon of the shared item layout are hidden for every row.
			viewHolder.liveState.setVisibility(View.GONE);
			viewHolder.liveIcon.setVisibility(View.GONE);
			// A new listener is set on each bind, so it captures this row's position. It flips
			// that key and the icon directly, without notifying the adapter; setIsSelected stores
			// the same map back.
			viewHolder.isCheck.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				if(isSelected.get(position)){
					isSelected.put(position, false);
					setIsSelected(isSelected);
					 viewHolder.isCheck.setSelected(getIsSelected().get(position));
				}else{
					isSelected.put(position, true);
					setIsSelected(isSelected);
					 viewHolder.isCheck.setSelected(getIsSelected().get(position));
				}
				}
			});
			// Set on every bind because a recycled view still shows the check state of its
			// previous row.
			viewHolder.isCheck.setSelected(getIsSelected().get(position));
			// In edit mode the check icon takes the place of the ll_livelayout block.
			if(isClick){
				viewHolder.isCheck.setVisibility(View.VISIBLE);
				viewHolder.layout.setVisibility(View.GONE);
			}else{
				viewHolder.isCheck.setVisibility(View.GONE);
				viewHolder.layout.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		class ViewHolder{
			public CircleImageView userHead;
			public ImageView isCheck,liveIcon;
			public TextView nickName,signature,liveState;
			public LinearLayout layout;
		}
		/**
		 * Returns the map itself, which the activity writes into directly.
		 */
		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}
		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}
	}
	/**
	 * Requests the current page and merges the reply into mList: page 0 replaces the rows and any
	 * later page appends to them.
	 */
	private void getData(){
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		final String token = sp.getString("session", null);
		String admin = sp.getString("admin", null);
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);
		int uid = loginedUser.getUid();
		Callback.CommonCallback<String> blackListCallback = new Callback.CommonCallback<String>() {
			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				JSONObject object;
				try {
					object = new JSONObject(result);
					// A missing "black" array or a missing field in any entry throws into the
					// catch below. Rows go into cacheList first, so such a page adds nothing.
					JSONArray blackArray = object.getJSONArray("black");
					List<Map<String, String>> cacheList = new ArrayList<Map<String,String>>();
					for(int i = 0 ; i<blackArray.length();i++){
						Map<String, String> map = new HashMap<String, String>();
						JSONObject object2 = blackArray.getJSONObject(i);
						final String nick_name =  object2.getString("nick_name");
						final String signature = object2.getString("signature");
						final String image = object2.getString("image");
						String uid = object2.getString("uid"); 
						map.put("nick_name", nick_name);
						map.put("signature", signature);
						map.put("image", image);
						map.put("uid", uid);
						cacheList.add(map);
					}
					if (page == 0) {
						mList.clear();
					}
					mList.addAll(cacheList);
					// With no rows at all, the list is hidden and noBlack is shown, and the
					// adapter is not notified.
					if(mList.size()==0){
						listView.setVisibility(View.GONE);
						noBlack.setVisibility(View.VISIBLE);
					}else{
						if(checkAllImage.isSelected()){
							for(int j=0;j<mList.size();j++){
								adapter.getIsSelected().put(j, true);
							}
						}else{
							// On the first reply, keys 0 to size-1 are filled. Later, for example
							// with 20 rows after a page of 10 is appended, keys 10 to 19 are
							// filled and keys 0 to 9 keep their values.
							if (isFirst) {
								isFirst = false;
								for(int k = 0; k < mList.size(); k++) {
									adapter.getIsSelected().put(k, false);
								}
							}else {
								// Fills the keys of the rows this reply added; after a refresh
								// that is every row.
								for(int m = mList.size() - cacheList.size(); m < mList.size(); m++) {
									adapter.getIsSelected().put(m, false);
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A page that can't be read is asked for again by the next pull-up.
					if (page > 0) {
						page--;
					}
				}
			}
			
			@Override
			public void onFinished() {
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtils.showToast(BlackListActivity.this, "网络连接失败");
				// Same step-back as for an unreadable reply, so the next pull-up asks for the same
				// page. Page 0 is left as it is.
				if (page > 0) {
					page--;
				}
			}
			
			@Override
			public void onCancelled(CancelledException cex) {
				
			}
		};
		// The callbacks read the page field when the reply arrives, not the value sent here.
		DMHttpManager.getManager().blackList(token, uid, page, blackListCallback);
	}
	/**
	 * Caches the token and uid in fields and builds the callback used by the delete requests in
	 * onClick.
	 */
	public void getRequestParams() {
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		String admin = sp.getString("admin", null);
		token = sp.getString("session", null);
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);
		uid = loginedUser.getUid();
		callback = new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("test1", result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test2","??");
				ToastUtils.showToast(BlackListActivity.this, "网络连接失败");
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		};
	}
	/**
	 * Leaves edit mode without reloading or clearing pendingDelList, unlike the back text.
	 */
	public void onBackPressed() {
		// Rows removed on screen stay hidden, and their uids stay queued for the next 完成.
		if(isClick){
			isClick = false;
			editTextView.setText("编辑");
			backTextView.setText("消息");
			relativeLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}else{
			finish();
		}
	};
}
