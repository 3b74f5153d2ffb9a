/*
 * Shows the signed-in user's followed accounts as a paged list with pull-to-refresh, and an edit
 * mode for removing follows. Each row has a swipe action that opens a private chat. onCreate reads
 * the session token and the user id, builds the views and requests page 0. Pulling down resets the
 * page and the list, and pulling up asks for the next page and appends it. In edit mode the delete
 * button removes checked rows only from mList and queues their uids in pendingDelList; pressing
 * the edit button again ("完成") sends one cancel-follow request per queued uid. mList is the same
 * list the adapter shows, and each row's checked state sits in the adapter's map keyed by row
 * index.
 */
package it.cloud.dami.viewpage.personal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.custom.AdminFailure;
import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.custom.PullToRefreshSwipeMenuListView;
import it.cloud.dami.custom.SideslipListView.SwipeMenu;
import it.cloud.dami.custom.SideslipListView.SwipeMenuCreator;
import it.cloud.dami.custom.SideslipListView.SwipeMenuItem;
import it.cloud.dami.custom.pulltorefresh.PullToRefreshListFooter;
import it.cloud.dami.custom.pulltorefresh.RefreshTime;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.PrivateChatActivity;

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

public class MyAttentionActivity extends FragmentActivity implements
		View.OnClickListener, PullToRefreshSwipeMenuListView.IXListViewListener {
	private TextView mBackTextView;
	private TextView mEdit;// 编辑按钮
	private TextView delTextView;// 删除按钮
	/**
	 * True while edit mode is on; the adapter's getView reads it to show checkboxes instead of the
	 * live-state layout.
	 */
	private boolean isClick;// 用于判断是否点击了“编辑”按钮
	private ImageView checkAllImageView;
	private PullToRefreshSwipeMenuListView mListView;
	/**
	 * The adapter is given this same instance, so rows added or removed here appear after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private Handler mHandler = new Handler();// 下拉，上拉后更新数据的handler
	private AttentionAdapter adapter;
	private LinearLayout linearLayout;
	private SharedPreferences sp;
	private String token;
	private int uid;// 用户的唯一标识
	/**
	 * Shared by every cancel-follow request; it is built in getRequestParams, which onCreate runs
	 * before any view can be pressed.
	 */
	private org.xutils.common.Callback.CommonCallback<String> callback;
	private RelativeLayout noAttention;// 没有关注展示的布局
	private RelativeLayout relativeLayout;// “删除” “全选”布局
	/**
	 * Starts at 0; onRefresh resets it to 0, onLoadMore adds one, and a failed request takes one
	 * back.
	 */
	private int page;// 分页请求页
	private int count = 0;// 用于统计删除多少个关注
	private int n = 0;// 设置总数
	/**
	 * Set once a page comes back empty while earlier rows exist; onClick pairs it with an empty
	 * mList to show the no-follows layout.
	 */
	private boolean IsLastPage;// 用于判断是否加载到了最后一页
	/**
	 * The first non-empty page marks every row unchecked and clears this flag; later pages mark
	 * only the rows they add.
	 */
	private boolean isFirst = true;

	/**
	 * One {"uid": ...} map per row deleted in edit mode but not yet sent to the server.
	 */
	private List<Map<String, String>> pendingDelList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_my_attention);
		// Must run before initView, because initView calls getData, which sends the token read
		// here.
		getRequestParams();// 网络数据请求参数
		initView();
		setListener();
	}

	private void initView() {
		noAttention = (RelativeLayout) findViewById(R.id.rl_attention_tip);
		mBackTextView = (TextView) findViewById(R.id.tv_myAttention_back);
		mEdit = (TextView) findViewById(R.id.tv_attention_edit);
		relativeLayout = (RelativeLayout) findViewById(R.id.ll_myattention);
		delTextView = (TextView) findViewById(R.id.tv_attention_edit_del);
		checkAllImageView = (ImageView) findViewById(R.id.iv_myattention_checkicon);
		linearLayout = (LinearLayout) findViewById(R.id.ll_myattention_checkall);
		mListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.smlv_attention_list);
		adapter = new AttentionAdapter(this, mList);
		// getData only starts the request for the current page; its callback fills mList later,
		// after the adapter is already attached.
		getData();
		settingView();
		initMenuListView();
	}

	private void setListener() {
		mBackTextView.setOnClickListener(this);
		mEdit.setOnClickListener(this);

		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select-all writes the same value for every index from 0 to mList.size() - 1, so
				// every row shown has a map entry.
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
			public void onClick(View v) {
				n = mList.size();
				// Walks from the last index down so that removing a row never shifts the indexes
				// still to be visited. Rows are only removed locally here; their uids wait in
				// pendingDelList until "完成" is pressed.
				for (int i = n - 1; i >= 0; i--) {
					if (adapter.getIsSelected().get(i)) {
						final Map<String, String> map = new HashMap<>();
						map.put("uid", mList.get(i).get("uid"));
						pendingDelList.add(map);// 将要删除的好友uid信息封装
						mList.remove(i);
						count += 1;
					}
					adapter.notifyDataSetChanged();
				}
				// Removal shifts the remaining rows down, so the old index keys no longer match.
				// The map is rebuilt with false for each row left; for example, deleting row 1 of
				// 3 leaves rows 0 and 1, both unchecked.
				adapter.getIsSelected().clear();
				for (int j = 0; j < mList.size(); j++) {
					adapter.getIsSelected().put(j, false);
				}
				adapter.notifyDataSetChanged();
				checkAllImageView.setSelected(false);
		}
	});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_myAttention_back:
			// In edit mode this button means cancel. Locally deleted rows are restored by
			// reloading page 0 from the server, and the queued uids are dropped without sending
			// any request.
			if (isClick) {
				mEdit.setText("编辑");
				mBackTextView.setText("我");
				isClick = false;
				relativeLayout.setVisibility(View.GONE);
				page = 0;
				mList.clear();
				pendingDelList.clear();
					getData();
					adapter.notifyDataSetChanged();
			} else {
				finish();
			}
			break;
		case R.id.tv_attention_edit:
			// The first press enters edit mode and shows the delete / select-all bar; the next
			// press leaves edit mode and sends the queued deletions.
			if (isClick == false) {
				isClick = true;
				mEdit.setText("完成");
				mBackTextView.setText("取消");
				relativeLayout.setVisibility(View.VISIBLE);
			} else {
				isClick = false;
				mEdit.setText("编辑");
				mBackTextView.setText("我");
				relativeLayout.setVisibility(View.GONE);
				// 调取取消关注接口
				for (int i = 0; i < pendingDelList.size(); i++) {
					// Each uid string is parsed to an Integer, and each request uses the shared
					// callback, which only logs the response or shows a toast.
					DMHttpManager.getManager().cancleFocus(token,
							Integer.valueOf(pendingDelList.get(i).get("uid")),
							callback);
				}
				// Sent once: the next 完成 sends only what is deleted after this.
				pendingDelList.clear();
			}
			adapter.notifyDataSetChanged();
			// 当没有关注列表的时候禁用编辑按钮
			if (IsLastPage && mList.size() == 0) {
				mEdit.setClickable(false);
				mEdit.setTextColor(this.getResources().getColor(
						R.color.alpha_gray));
				mListView.setVisibility(View.GONE);
				noAttention.setVisibility(View.VISIBLE);
			}
			break;

		}
	}

	private void settingView() {
		// Enables both pull-down refresh and pull-up loading; this activity receives both through
		// onRefresh and onLoadMore.
		mListView.setAdapter(adapter);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	}

	private void initMenuListView() {
		// Each row's swipe menu holds one gray item, 80dp wide, so only menu index 0 can be
		// clicked.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "send letter" item
				SwipeMenuItem letterItem = new SwipeMenuItem(
						MyAttentionActivity.this);
				// set item background
				letterItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
						0xCE)));
				// set item width
				letterItem.setWidth(dp2px(80));
				// set item title
				letterItem.setTitle("发私信");
				// set item title fontsize
				letterItem.setTitleSize(13);
				// set item title font color
				letterItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(letterItem);

			}
		};
		// set creator
		mListView.setMenuCreator(creator);
		mListView
				.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(final int position, SwipeMenu menu,
												int index) {
						switch (index) {
							case 0:// 点击发私信之后的操作
								Toast.makeText(MyAttentionActivity.this,
										mList.get(position).get("nick_name"),
										Toast.LENGTH_SHORT).show();
								// 点击进入私信页面
								Intent intent = new Intent(
										MyAttentionActivity.this,
										PrivateChatActivity.class);
								// PrivateChatActivity receives the row's nickname, its uid under
								// the key "other", and its image.
								intent.putExtra("nickname", mList.get(position)
										.get("nick_name"));
								intent.putExtra("other", mList.get(position).get(
										"uid"));
								intent.putExtra("image", mList.get(position)
										.get("image"));

								startActivity(intent);
								break;
						}
					}
				});
	}
	// 网络请求用户关注的用户

	private void getData() {
		// Kept in the field so that the error-code 24 branch can pass it to AdminFailure.runOut.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		// 关注列表
		final org.xutils.common.Callback.CommonCallback<String> focusListCallback = new org.xutils.common.Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				// 将网络请求的数据转化成json格式
				try {
					JSONObject object1 = new JSONObject(result);
					// ErrCode is compared as a string: "0" is handled as a list of follows, "24"
					// goes to AdminFailure, and any other code is ignored.
					String ErrCode = object1.getString("ErrCode");
					if ("0".equals(ErrCode)) {
						JSONArray focus = object1.getJSONArray("focus");
						List<Map<String, String>> cacheList = new ArrayList<Map<String, String>>();
						// 遍历拿到关注列表的信息
						for (int i = 0; i < focus.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject object2 = focus.getJSONObject(i);
							String nick_name = object2.getString("nick_name");
							// Only signature uses optString, which gives "" when the field is
							// absent. The other fields use getString, which throws when one is
							// missing; the catch below then drops the whole page.
							String signature = object2
									.optString("signature");
							String image = object2.getString("image");
							String statue = object2.getString("statue");
							String uid = object2.getString("uid");
							String user_level = object2.getString("user_level");
							map.put("uid", uid);
							map.put("user_level", user_level);
							map.put("nick_name", nick_name);
							map.put("signature", signature);
							map.put("image", image);
							map.put("statue", statue);
							cacheList.add(map);
						}
						// Appended rather than replaced: onRefresh and the cancel path clear mList
						// before asking for page 0.
						mList.addAll(cacheList);
						// 如果列表为空，则没有关注好友
						if (mList.size() == 0) {
							mListView.setVisibility(View.GONE);
							noAttention.setVisibility(View.VISIBLE);
							mEdit.setClickable(false);
							mEdit.setTextColor(MyAttentionActivity.this
									.getResources().getColor(
											R.color.alpha_gray));

						} else if (cacheList.size() == 0) {

							// The footer's hint view is reached through a static field on
							// PullToRefreshListFooter rather than through this list's own footer.
							PullToRefreshListFooter.mHintView
									.setText("没有更多数据了");
							mListView.stopLoadMore();
							IsLastPage = true;

						} else

						{
							// While select-all is on, newly loaded rows also start checked; for
							// example, with 10 rows shown and 10 more arriving, indexes 0 to 19
							// are all set to true.
							if (checkAllImageView.isSelected()) {

								for (int i = 0; i < mList.size(); i++) {

									adapter.getIsSelected().put(i, true);
								}

							} else {
								if (isFirst) {

									isFirst = false;
									for (int i = 0; i < mList.size(); i++) {
										adapter.getIsSelected().put(i, false);
									}
								} else {
									// Later pages write false for the rows they added; rows
									// before them keep their state, and a refresh resets all.
									for (int i = mList.size() - cacheList.size(); i < mList.size(); i++) {
										adapter.getIsSelected().put(i, false);
									}

								}

							}

							adapter.notifyDataSetChanged();
							mListView.stopLoadMore();
						}
					} else if ("24".equals(ErrCode)) {
						AdminFailure.getInstance().runOut(
								MyAttentionActivity.this, sp);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A failed load-more asks for the same page next time.
				if (page > 0) {
					page--;
				}
			}

			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		};
		// Sends the token and the current page; the rows arrive in focusListCallback.
		DMHttpManager.getManager().focusList(token, page, focusListCallback);
	}

	@Override
	public void onRefresh() {
		Log.e("123", "下拉刷新");
		// The list is cleared and drawn empty before the request, so the rows from page 0 replace
		// everything.
		mList.clear();
		adapter.notifyDataSetChanged();
		page = 0;
		getData();
		// The refresh header is stopped after one second, whether or not the response has arrived
		// by then.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm",
						Locale.getDefault());
				RefreshTime.setRefreshTime(MyAttentionActivity.this, df
						.format(new Date()));
				onLoad();
			}
		}, 1000);

	}

	@Override
	public void onLoadMore() {
		// The page is incremented before the request; onError takes it back so the same page can
		// be asked for again.
		page++;

		getData();
	}

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Shows the time saved by RefreshTime, then closes both the header and the footer.
		mListView.setRefreshTime(RefreshTime.getRefreshTime(this));
		mListView.stopRefresh();
		mListView.stopLoadMore();

		adapter.notifyDataSetChanged();

	}

	/**
	 * dp 转 px
	 */
	private int dp2px(int dp) {
		// Scales by the screen density and truncates; for example, 80dp at density 2.0 gives 160
		// px.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
						.getDisplayMetrics());
	}

	// 监听手机返回键
	@Override
	public void onBackPressed() {
		// Leaving edit mode with the back key keeps the removed rows and pendingDelList as they are,
		// and no cancel request is sent.
		if (isClick) {
			isClick = false;
			mEdit.setText("编辑");
			mBackTextView.setText("我");
			relativeLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}

	/**
	 * The adapter reads the activity's isClick to decide whether rows show checkboxes, and shares
	 * the activity's list.
	 */
	public class AttentionAdapter extends BaseAdapter {
		private Context mContext;
		private List<Map<String, String>> mList;
		/**
		 * Maps row index to checked state. getView unboxes the entry for each position it draws,
		 * so every visible index needs an entry.
		 */
		private HashMap<Integer, Boolean> isSelected;

		public AttentionAdapter(Context context,
								List<Map<String, String>> mList) {
			super();
			this.mContext = context;
			this.mList = mList;
			isSelected = new HashMap<Integer, Boolean>();
		}

		// 记录删除的标记
		private void initDate() {
			for (int i = 0; i < mList.size(); i++) {
				Log.e("123", mList.size() + "");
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
			// Row ids are simply positions, so an id changes when rows above it are removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			// A row view is inflated only when none can be reused; its child views are looked up
			// once and kept in the tag.
			if (convertView == null) {
				ViewHolder viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.attention_item_layout, null);
				viewHolder.isCheck = (ImageView) convertView
						.findViewById(R.id.iv_attention_check);
				viewHolder.nickName = (TextView) convertView
						.findViewById(R.id.tv_attention_nickName);
				viewHolder.signature = (TextView) convertView
						.findViewById(R.id.tv_attention_signature);
				viewHolder.userHead = (CircleImageView) convertView
						.findViewById(R.id.iv_attention_userHead);
				viewHolder.layout = (LinearLayout) convertView
						.findViewById(R.id.ll_livelayout);
				viewHolder.liveState = (TextView) convertView
						.findViewById(R.id.tv_attention_state);
				viewHolder.liveIcon = (ImageView) convertView
						.findViewById(R.id.iv_attention_liveicon);
				viewHolder.userLevel = (TextView) convertView
						.findViewById(R.id.tv_attention_userLevel);
				convertView.setTag(viewHolder);

			}
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.nickName.setText(mList.get(position).get("nick_name"));
			viewHolder.signature.setText(mList.get(position).get("signature"));

			ImageLoader.getInstance().displayImage(
					mList.get(position).get("image"), viewHolder.userHead,
					MyApplication.options);
			// Badge background by level: below 10 uses y1, 10–29 y2, 30–49 y3, and 50 or more y4.
			// For example, "25" gets y2. The level must be a numeric string for Integer.valueOf.
			if (Integer.valueOf(mList.get(position).get("user_level")) < 10) {
				viewHolder.userLevel.setText(mList.get(position).get(
						"user_level"));
				viewHolder.userLevel.setBackgroundResource(R.mipmap.y1);

			} else if (Integer.valueOf(mList.get(position).get("user_level")) < 30) {
				viewHolder.userLevel.setText(mList.get(position).get(
						"user_level"));
				viewHolder.userLevel.setBackgroundResource(R.mipmap.y2);

			} else if (Integer.valueOf(mList.get(position).get("user_level")) < 50) {
				viewHolder.userLevel.setText(mList.get(position).get(
						"user_level"));
				viewHolder.userLevel.setBackgroundResource(R.mipmap.y3);

			} else {
				viewHolder.userLevel.setText(mList.get(position).get(
						"user_level"));
				viewHolder.userLevel.setBackgroundResource(R.mipmap.y4);
			}

			// The listener is set again on every bind, so a reused view toggles the row at its
			// current position and not at a stale one.
			viewHolder.isCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Flips the stored value and shows the new state right away, without redrawing
					// the whole list; setIsSelected stores the same map object again.
					if (isSelected.get(position)) {

						isSelected.put(position, false);
						setIsSelected(isSelected);
						viewHolder.isCheck
								.setSelected(getIsSelected().get(position));

					} else {

						isSelected.put(position, true);
						setIsSelected(isSelected);
						viewHolder.isCheck
								.setSelected(getIsSelected().get(position));

					}

				}
			});

				// Reapplied on each bind because a reused view may still show the checked state of
				// another row.
				viewHolder.isCheck.setSelected(getIsSelected().get(position));

			// Edit mode swaps the live-state layout for the checkbox.
			if (isClick) {
				viewHolder.isCheck.setVisibility(View.VISIBLE);
				viewHolder.layout.setVisibility(View.GONE);
			} else {
				viewHolder.isCheck.setVisibility(View.GONE);
				viewHolder.layout.setVisibility(View.VISIBLE);
			}
			// 状态为0表示休息中
			if ("0".equals(mList.get(position).get("statue"))) {
				viewHolder.liveState.setText("休息中");
				viewHolder.liveState.setTextColor(Color.argb(255,177,192,182));
				viewHolder.liveIcon.setImageResource(R.mipmap.rest_status);
			} else {
				viewHolder.liveState.setText("直播中");
				viewHolder.liveState.setTextColor(Color.argb(255,230,93,93));
				viewHolder.liveIcon.setImageResource(R.mipmap.live_status);
			}
			return convertView;
		}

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
			public LinearLayout layout;
			public TextView liveState;
			public ImageView liveIcon;
			public TextView userLevel;
		}
	}

	public void getRequestParams() {
		// Reads the "admin" and "session" values from the "config" preferences; the admin value is
		// the key for finding the stored user record.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		String admin = sp.getString("admin", null);
		token = sp.getString("session", null);
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);
		uid = loginedUser.getUid();

		// 取消关注请求的回调
		callback = new org.xutils.common.Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("test1", result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("test2", "??");
				// Every failed cancel request shows its own toast, so several failures in one 完成
				// press show several toasts.
				Toast.makeText(MyAttentionActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		};
	}

}
