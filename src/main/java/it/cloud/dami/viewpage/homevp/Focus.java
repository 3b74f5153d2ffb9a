/*
 * Shows the followed-user list, fetched with the stored session token, as a pull-to-refresh list
 * inside homeframe, with paging in both directions. initData builds the view, requests page 0
 * through getJsonData and wires the pull handlers, which set page and isRefresh before each
 * request. The response callback reads isRefresh to either replace or append to mList. mList is
 * the same list object the adapter renders, so each change is followed by notifyDataSetChanged.
 * Tapping a row whose statue is "1" opens VideoLiveActivity with that row's fields; other statuses
 * only show a toast.
 */
package it.cloud.dami.viewpage.homevp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.base.HomeBaseView;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.tools.ToastUtils;
import it.cloud.dami.viewpage.homevp.videolive.VideoLiveActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class Focus extends HomeBaseView {

	private PullToRefreshListView mListView;
	private MyFocusAdapter adapter;

	/**
	 * True means the next response replaces mList, and an empty result shows the tip view. Pull-up
	 * sets it to false so later responses are appended; pull-down sets it back.
	 */
	private boolean isRefresh = true;
	/**
	 * Shared by reference with MyFocusAdapter, so clearing or filling it here changes what the
	 * list shows once notifyDataSetChanged runs.
	 */
	public List<Map<String, String>> mList;
	private RelativeLayout relativeLayout;

	/**
	 * Zero-based page number sent with each request. Pull-down resets it to 0, pull-up raises it
	 * by one, and a failed pull-up lowers it back.
	 */
	private int page;
	/**
	 * Passed on to VideoLiveActivity as decimal strings, together with screenWidth.
	 */
	int screenHeight;
	int screenWidth;

	public Focus(Context context, int height, int width) {
		super(context);
		screenHeight = height;
		screenWidth = width;
	}

	@Override
	public void initData() {
		// initData resets all paging state, so calling it again starts over from page 0 with an
		// empty list.
		mList = new ArrayList<Map<String, String>>();
		page = 0;
		homeframe.removeAllViews();

		View focus_view = View.inflate(mContext, R.layout.focus_layout, null);
		mListView = (PullToRefreshListView) focus_view
				.findViewById(R.id.focus_listView);
		relativeLayout = (RelativeLayout) focus_view
				.findViewById(R.id.rl_fous_tip);
		// getJsonData's callback calls adapter.notifyDataSetChanged, so the adapter must exist by
		// the time a response is handled.
		getJsonData();
		adapter = new MyFocusAdapter(mList, mContext);
		mListView.setAdapter(adapter);
		// BOTH enables pull-down, which reloads from page 0, and pull-up, which loads the next
		// page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Cleared before the reload so the fresh page 0 is not appended to old
						// rows; the list is told at once.
						mList.clear();
						adapter.notifyDataSetChanged();
						page = 0;
						isRefresh = true;
						getJsonData();
				
										// The refresh indicator closes after a fixed 1000 ms,
										// whether or not the response has arrived by then.
										new Handler().postDelayed(
												new Runnable() {

													@Override
													public void run() {
														mListView
																.onRefreshComplete();
													}
												}, 1000);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Raised before the request so getJsonData sends the next page. Example:
						// after the initial load of page 0, the first pull-up sends page 1 and
						// appends its rows.
						page++;
						isRefresh = false;
						getJsonData();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								mListView.onRefreshComplete();
							}
						}, 1000);
					}
				});
		setListener();
		homeframe.addView(focus_view);
	}

	/**
	 * 设置listview监听
	 */
	private void setListener() {
		mListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row positions are one higher than mList indices, so position 1 reads
						// mList.get(0). statue "1" opens the live room, "0" shows a host-offline
						// toast, and any other value shows a toast saying the host is watching a
						// live stream.
						if ("1".equals(mList.get(position - 1).get("statue"))) {
							Intent intent = new Intent(mContext,
									VideoLiveActivity.class);
							intent.putExtra("live_url",
									mList.get(position - 1).get("live"));
							intent.putExtra("location",
									mList.get(position - 1).get("location"));
							intent.putExtra("nick_name",
									mList.get(position - 1).get("nick_name"));
							intent.putExtra("sex",
									mList.get(position - 1).get("sex"));
							intent.putExtra("uid",
									mList.get(position - 1).get("uid"));
							intent.putExtra("screenHeight", "" + screenHeight);
							intent.putExtra("screenWidth", "" + screenWidth);
							intent.putExtra("room_id",
									mList.get(position - 1).get("room_id"));
							// NEW_TASK is required because the activity is started from the
							// application context rather than from an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.getApplicationContext().startActivity(
									intent);
						} else if ("0".equals(mList.get(position - 1).get(
								"statue"))) {
							ToastUtils.showToast(mContext, "主播未上线");
						} else {
							ToastUtils.showToast(mContext, "主播正在观看直播");
						}

					}
				});
	}

	@Override
	public CharSequence getTitle() {
		return "关注";
	}

	public void getJsonData() {
		SharedPreferences sp = mContext.getSharedPreferences("config",
				Activity.MODE_PRIVATE);
		// Null when no session is stored; the value is passed on to focusList unchanged.
		String token = sp.getString("session", null);

		Callback.CommonCallback<String> focusListCallback = new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				try {
					JSONObject object1 = new JSONObject(result);
					// getString throws JSONException if ErrCode is absent; the catch below prints
					// it and leaves the list unchanged.
					String ErrCode = object1.getString("ErrCode");
					// A non-zero ErrCode skips parsing and only reaches the notifyDataSetChanged
					// at the end, so the list stays as it was.
					if ("0".equals(ErrCode)) {
						JSONArray focus = object1.getJSONArray("focus");
						// Entries are collected here first, so a parse failure partway through
						// leaves mList untouched.
						List<Map<String, String>> cacheList = new ArrayList<Map<String, String>>();
						for (int i = 0; i < focus.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject object2 = focus.getJSONObject(i);
							// Fields read with getString are required: one missing field in any
							// entry throws, and the whole page is dropped. signature, room_id and
							// live use optString, which gives an empty string when the field is
							// absent.
							String nick_name = object2.getString("nick_name");
							String signature = object2.optString("signature");
							String image = object2.getString("image");
							String statue = object2.getString("statue");
							String uid = object2.getString("uid");
							String location = object2.getString("location");
							String room_id = object2.optString("room_id");
							String live = object2.optString("live");
							String sex = object2.getString("sex");
							String user_level = object2
									.getString("user_level");

							map.put("uid", uid);
							map.put("user_level", user_level);
							map.put("sex", sex);
							map.put("nick_name", nick_name);
							map.put("signature", signature);
							map.put("image", image);
							map.put("statue", statue);
							map.put("location", location);
							map.put("room_id", room_id);
							map.put("live", live);
							cacheList.add(map);
						}
						if (isRefresh) {
							mList.clear();
							mList.addAll(cacheList);
							adapter.notifyDataSetChanged();
							// Only a replacing load with zero rows swaps the list for the tip
							// view; an empty pull-up page just appends nothing.
							if (mList.size() == 0) {
								relativeLayout.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}
							// Returns early because the adapter has already been notified above.
							return;
						} else {
							mList.addAll(cacheList);
						}

					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtils.showToast(mContext, "网络连接失败");
				// A failed pull-up asks for the same page next time.
				if (!isRefresh) {
					page--;
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		};
		// page is read when this call is made, so the value set by the pull handler just before is
		// the one sent.
		DMHttpManager.getManager().focusList(token, page,
				focusListCallback);

	}

	/**
	 * Renders rows from the list it was given, which is Focus.mList itself.
	 */
	private class MyFocusAdapter extends BaseAdapter {
		private List<Map<String, String>> mList;
		private Context context;

		public MyFocusAdapter(List<Map<String, String>> mList, Context context) {
			this.mList = mList;
			this.context = context;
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

			// Views are inflated and looked up once per new row; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				ViewHolder mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.focus_list_item, null);
				mViewHolder.mUserNameTextView = (TextView) convertView
						.findViewById(R.id.tv_focus_userName);
				mViewHolder.mUserDecTextView = (TextView) convertView
						.findViewById(R.id.tv_focus_userDec);
				mViewHolder.mUserOnLineStateTextView = (TextView) convertView
						.findViewById(R.id.tv_focus_userOnLineState);
				mViewHolder.mUserHeadImageView = (ImageView) convertView
						.findViewById(R.id.iv_focus_userHead);
				mViewHolder.mUserLevel = (TextView) convertView
						.findViewById(R.id.tv_focus_userLevel);
				mViewHolder.mUserPlayStateImageView = (ImageView) convertView
						.findViewById(R.id.iv_focus_playState);

				convertView.setTag(mViewHolder);
			}

			ViewHolder mViewHolder = (ViewHolder) convertView.getTag();
			mViewHolder.mUserNameTextView.setText(mList.get(position).get(
					"nick_name"));
			mViewHolder.mUserDecTextView.setText(mList.get(position).get(
					"signature"));

			ImageLoader.getInstance().displayImage(
					mList.get(position).get("image"),
					mViewHolder.mUserHeadImageView, MyApplication.options);

			// statue "0" shows a grey resting label and icon, and "1" a red live label and icon.
			// Any other value shows a cyan watching label and hides the icon.
			if ("0".equals(mList.get(position).get("statue"))) {
				mViewHolder.mUserOnLineStateTextView.setText("休息中");
				mViewHolder.mUserOnLineStateTextView.setTextColor(Color.argb(
						255, 177, 192, 182));
				mViewHolder.mUserPlayStateImageView
						.setImageResource(R.mipmap.rest_status);
				// Visibility is set again in each branch because a recycled row may have had the
				// icon hidden.
				mViewHolder.mUserPlayStateImageView.setVisibility(View.VISIBLE);
			} else if ("1".equals(mList.get(position).get("statue"))) {
				mViewHolder.mUserOnLineStateTextView.setText("直播中");
				mViewHolder.mUserOnLineStateTextView.setTextColor(Color.argb(
						255, 230, 93, 93));
				mViewHolder.mUserPlayStateImageView
						.setImageResource(R.mipmap.live_status);
				mViewHolder.mUserPlayStateImageView.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.mUserOnLineStateTextView.setText("观看中");
				mViewHolder.mUserOnLineStateTextView.setTextColor(Color.argb(
						255, 0, 255, 255));
				mViewHolder.mUserPlayStateImageView.setVisibility(View.GONE);
			}

			// user_level must be a decimal integer string, else Integer.valueOf throws. The level
			// picks the badge by range: below 10 y1, 10–29 y2, 30–49 y3, 50 and up y4. For
			// example, "25" fails the first test and passes < 30, giving y2.
			if (Integer.valueOf(mList.get(position).get("user_level")) < 10) {
				mViewHolder.mUserLevel.setText(mList.get(position).get(
						"user_level"));
				mViewHolder.mUserLevel.setBackgroundResource(R.mipmap.y1);
			} else if (Integer.valueOf(mList.get(position).get("user_level")) < 30) {
				mViewHolder.mUserLevel.setText(mList.get(position).get(
						"user_level"));
				mViewHolder.mUserLevel.setBackgroundResource(R.mipmap.y2);
			} else if (Integer.valueOf(mList.get(position).get("user_level")) < 50) {
				mViewHolder.mUserLevel.setText(mList.get(position).get(
						"user_level"));
				mViewHolder.mUserLevel.setBackgroundResource(R.mipmap.y3);
			} else {
				mViewHolder.mUserLevel.setText(mList.get(position).get(
						"user_level"));
				mViewHolder.mUserLevel.setBackgroundResource(R.mipmap.y4);
			}

			return convertView;
		}

		class ViewHolder {
			public TextView mUserNameTextView;
			public TextView mUserDecTextView;
			public TextView mUserOnLineStateTextView;
			public ImageView mUserHeadImageView;
			public TextView mUserLevel;
			public ImageView mUserPlayStateImageView;

		}
	}
}
