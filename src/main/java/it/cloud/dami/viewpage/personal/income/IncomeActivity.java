/*
 * Income summary screen. showCash fills the rice and balance labels. checkTel stores tel and card,
 * which decide where the withdraw link leads: phone binding, bank binding, or CashActivity.
 * checkTel runs again in onResume, so a binding finished on another screen is seen before the next
 * tap. The title action opens the withdrawal record list.
 */
package it.cloud.dami.viewpage.personal.income;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

public class IncomeActivity extends Activity implements OnClickListener {

	private TextView titleName;
	private TextView cashTextView;
	private TextView operation;
	private LinearLayout backLayout;
	private SharedPreferences sp;
	/**
	 * mCash and mCash1 both show the same money value with the same suffix.
	 */
	private TextView mRice,mCash,mCash1;
	// 网络请求相关
	private int uid;
	private String token;
	/**
	 * tel and card stay null until a checkTel response with ErrCode "0" arrives. While either is
	 * empty, the withdraw link opens a binding screen instead of CashActivity.
	 */
	private String tel;
	private String card;
	/**
	 * Kept as a field so onResume can send checkTel again with the same handler.
	 */
	private Callback.CommonCallback<String> checkTelCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_income);
		initView();
		// getData reads sp, which initView sets. getData also fills token and uid before onResume
		// runs after onCreate, so checkTel is sent twice when the screen first appears.
		getData();
		setListener();
	}

	// 设置监听器
	private void setListener() {
		backLayout.setOnClickListener(this);
		cashTextView.setOnClickListener(this);
		operation.setOnClickListener(this);
	}

	// 初始化视图
	private void initView() {
		titleName = (TextView) findViewById(R.id.tv_title_name);
		operation = (TextView) findViewById(R.id.tv_title_operation);
		cashTextView = (TextView) findViewById(R.id.tv_income_takecash);
		backLayout = (LinearLayout) findViewById(R.id.tv_information_back);
		mRice=(TextView)findViewById(R.id.tv_income_rice);
		mCash=(TextView)findViewById(R.id.tv_income_cash);
		mCash1=(TextView)findViewById(R.id.tv_income_cash1);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		titleName.setText("收 益");
		operation.setVisibility(View.VISIBLE);
	}

	// 点击事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_operation:
			Intent intent2 = new Intent(IncomeActivity.this, CashLogActivity.class);
			// With CLEAR_TOP, an existing CashLogActivity in the task is brought forward and the
			// activities above it are closed.
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			break;
		case R.id.tv_income_takecash:
			// 未绑定手机号或银行卡时先去绑定
			if (TextUtils.isEmpty(tel)) {
				Intent intent = new Intent(IncomeActivity.this,
						BindTelActivity.class);
				startActivity(intent);
			} else if (TextUtils.isEmpty(card)) {
				Intent intent = new Intent(IncomeActivity.this,
						BindBankActivity.class);
				startActivity(intent);
			} else {
				// Reached only when both tel and card are non-empty. The phone is checked first,
				// so a user missing both goes to BindTelActivity.
				Intent intent = new Intent(IncomeActivity.this,
						CashActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		case R.id.tv_information_back:
			finish();
			break;
		}
	}

	// 获得网络数据
	public void getData() {
		token = sp.getString("session", null);// 获得token
		String admin = sp.getString("admin", null);// 获得admin
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);// 根据用户名在sqlite进行查询
		// Stored in the field, not a local, because onResume reuses it.
		uid = loginedUser.getUid();// 获得uid

		CommonCallback<String> showCashCallback = new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String ErrCode = jsonObject.getString("ErrCode");
					if ("0".equals(ErrCode)) {
						String money=jsonObject.getString("money");
						String rice=jsonObject.getString("rice");

						mRice.setText(rice);
						mCash.setText(money+"元");
						mCash1.setText(money + "元");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		checkTelCallback = new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String ErrCode = jsonObject.getString("ErrCode");
					if ("0".equals(ErrCode)) {
						// Nothing reads these until the next tap on the withdraw link, so a tap
						// before this response arrives is routed as if nothing were bound.
						tel = jsonObject.getString("tel");
						card = jsonObject.getString("card");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		DMHttpManager.getManager().showCash(token, uid, showCashCallback);
		DMHttpManager.getManager().checkTel(token, uid, checkTelCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes tel and card each time the screen returns to the front, for example after
		// BindTelActivity or BindBankActivity closes.
		DMHttpManager.getManager().checkTel(token, uid, checkTelCallback);

	}
}
