/*
 * Lists the user's withdrawal records. getData sends the cashRecord request. On success, each
 * record's four fields are copied into a string map, appended to mList, and the adapter is
 * notified. The adapter holds the same mList instance, so appending to that list is how rows
 * appear. getData starts the request before initView assigns adapter, and onSuccess uses that
 * adapter.
 */
package it.cloud.dami.viewpage.personal.income;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

public class CashLogActivity extends Activity implements OnClickListener {

	private TextView titleName;
	private LinearLayout backLayout;
	private ListView listView;
	private CashLogAdapter adapter;
	/**
	 * The list object itself is handed to CashLogAdapter. It is only appended to and never
	 * cleared, so each successful response adds rows after the existing ones.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_cash_log);
		getData();
		initView();
		setListener();
	}

	// 设置监听器
	private void setListener() {
		backLayout.setOnClickListener(this);
	}

	// 初始化视图
	private void initView() {
		titleName = (TextView) findViewById(R.id.tv_title_name);
		backLayout = (LinearLayout) findViewById(R.id.tv_information_back);
		listView = (ListView) findViewById(R.id.lv_cashlog);
		// The adapter stores this reference rather than its own list, so the notifyDataSetChanged
		// call in onSuccess picks up the added maps.
		adapter = new CashLogAdapter(this, mList);
		listView.setAdapter(adapter);
		titleName.setText("提现记录");
	}

	// 获得网络数据
	private void getData() {
		// The same "config" keys as the other screens: session is the token, and admin is looked
		// up in the local database to get uid.
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);// 获得共享参数
		String token = sp.getString("session", null);// 获得token
		String admin = sp.getString("admin", null);// 获得admin
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);// 根据用户名在sqlite进行查询
		int uid = loginedUser.getUid();// 获得uid

		CommonCallback<String> cashRecordCallback = new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Failures are only logged; the list stays empty and no message is shown.
				Log.e("123", "出错了？？");
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				try {
					JSONArray jsonArray = new JSONObject(result)
							.getJSONArray("record");
					// Rows are built in a separate list so that a JSONException partway through
					// adds nothing. For example, if the third record has no "Rice", getString
					// throws before addAll, and mList is unchanged.
					List<Map<String, String>> cacheList = new ArrayList<Map<String, String>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject temp = jsonArray.getJSONObject(i);
						String createTime = temp.getString("CreateTime");
						String Money = temp.getString("Money");
						String rice = temp.getString("Rice");
						String Statue = temp.getString("Statue");

						map.put("CreateTime", createTime);
						map.put("Money", Money);
						// Stored under the lowercase key "rice", which is the key getView reads;
						// the other three keys keep the JSON names.
						map.put("rice", rice);
						map.put("Statue", Statue);
						cacheList.add(map);
					}
					mList.addAll(cacheList);
					adapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Asynchronous; onSuccess runs later with the response body.
		DMHttpManager.getManager().cashRecord(token, uid, 0, cashRecordCallback);
	}

	// 点击事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_information_back:
				finish();
				break;

		}
	}

	// 自定义适配器
	public class CashLogAdapter extends BaseAdapter {
		/**
		 * The initial empty list is replaced by the constructor argument, so the adapter always
		 * reads the activity's mList.
		 */
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Context context;

		public CashLogAdapter(Context context, List<Map<String, String>> plist) {
			this.context = context;
			this.list = plist;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int location) {
			return list.get(location);
		}

		@Override
		public long getItemId(int location) {
			// Item ids are just positions, so an id does not stay with a record if the list
			// changes.
			return location;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// A row view is inflated only when none is recycled. Its holder is stored as the
			// view's tag, so reused views skip the findViewById calls.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.cashlog_layout, null);
				viewHolder.money = (TextView) view
						.findViewById(R.id.tv_cashlog_money);
				viewHolder.statue = (TextView) view
						.findViewById(R.id.tv_cashlog_statue);
				viewHolder.rice = (TextView) view
						.findViewById(R.id.tv_cashlog_rice);
				viewHolder.time = (TextView) view
						.findViewById(R.id.tv_cashlog_time);
				view.setTag(viewHolder);
			}
			// Read back for both new and recycled views, so the code below always fills the holder
			// that belongs to this view.
			viewHolder = (ViewHolder) view.getTag();
			viewHolder.money.setText(list.get(position).get("Money"));

			// 只显示日期部分
			String time = list.get(position).get("CreateTime")
					.substring(0,
							list.get(position).get("CreateTime").indexOf("T"));
			// The substring keeps everything before the first "T" in CreateTime, so a value shaped
			// like dateTtime shows only the part before the T.
			viewHolder.time.setText(time);
			viewHolder.rice.setText(list.get(position).get("rice"));

			// Statue values "1", "2" and "3" each get their own label. Any other value, including
			// a missing key, which gives null, falls through to the last label.
			if ("1".equals(list.get(position).get("Statue"))) {
				viewHolder.statue.setText("审核中...");
			} else if ("2".equals(list.get(position).get("Statue"))) {
				viewHolder.statue.setText("审核失败");
			} else if ("3".equals(list.get(position).get("Statue"))) {
				viewHolder.statue.setText("成功");
			} else {
				viewHolder.statue.setText("失败");
			}

			return view;
		}

		/**
		 * Caches one row's four TextViews so getView can fill recycled rows directly.
		 */
		class ViewHolder {
			public TextView money;
			public TextView statue;
			public TextView time;
			public TextView rice;
		}
	}
}
