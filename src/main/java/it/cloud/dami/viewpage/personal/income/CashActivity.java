/*
 * Shows the withdrawable balance and passes a typed amount to TelChangeActivity, which confirms
 * the withdrawal. onCreate builds the views, starts the asynchronous showCash request in getData,
 * and then attaches the listeners. The text watcher caps the typed amount at the balance stored in
 * money. Until a successful response sets money, no cap is applied. The isChanged flag stops the
 * watcher from reacting to the text it writes itself.
 */
package it.cloud.dami.viewpage.personal.income;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.ToastUtils;
import it.cloud.dami.viewpage.personal.message.MessageSettingActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

public class CashActivity extends Activity implements OnClickListener {

	private TextView titleName;
	private TextView operation;
	private LinearLayout backLayout;
	/**
	 * The "config" preferences, opened in initView and read in getData for the session token and
	 * the admin name.
	 */
	private SharedPreferences sp;
	private TextView canTake;
	private EditText wantTake;
	private Button nextBtn;
	/**
	 * Balance string from the last showCash response whose ErrCode was "0". It stays null until
	 * then, so afterTextChanged skips the cap.
	 */
	private String money;
	/**
	 * Set to true only around the watcher's own setText call, so the nested text-change callbacks
	 * return at once.
	 */
	private boolean isChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_cash);
		// initView must run before getData, because getData reads sp, which initView assigns.
		initView();
		getData();
		setListener();
	}
	// 初始化视图
	private void initView()
	{
		titleName=(TextView) findViewById(R.id.tv_title_name);
		operation=(TextView)findViewById(R.id.tv_title_operation);
		backLayout=(LinearLayout) findViewById(R.id.tv_information_back);
		nextBtn = (Button) findViewById(R.id.btn_cash_next);
		canTake = (TextView) findViewById(R.id.tv_cash_canTake);
		wantTake = (EditText) findViewById(R.id.et_cash_wantTake);
		sp = getSharedPreferences("config",MODE_PRIVATE);
		titleName.setText("提 现");
		operation.setVisibility(View.VISIBLE);
		operation.setText("设置");
	}
	// 设置监听器
	private void setListener()
	{
		operation.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		wantTake.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (isChanged) {
					return;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 文本正由下面的代码修改时不再处理
				if (isChanged) {
					return;
				}

				// 输入金额不能超过可提现金额; compared as decimals, so cents and long amounts parse
				if(money != null && !TextUtils.isEmpty(wantTake.getText().toString())&&
						Double.valueOf(wantTake.getText().toString())>=Double.valueOf(money))
				{
					// setText fires afterTextChanged again before it returns, and the flag makes
					// that nested call return early. Example: with money "50.5", typing "60" gives
					// 60 >= 50.5, so the field is reset to "50.5". Typing exactly "50.5" also
					// rewrites the same text, because the test uses >=.
					isChanged = true;

					wantTake.setText(money.toString());
					isChanged = false;
					// 光标定位
					wantTake.setSelection(wantTake.getText().length());
				}

			}
		});
	}
	// 点击事件处理
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tv_information_back:
			finish();
			break;
			case R.id.tv_title_operation:
				// Opens MessageSettingActivity, passing "parameter" set to "1".
				Intent intent1 = new Intent(this,MessageSettingActivity.class);
				intent1.putExtra("parameter","1");
				startActivity(intent1);
				break;
			case R.id.btn_cash_next:
				// This check only rejects an empty field; the upper bound is enforced as the user
				// types by the watcher.
				if(!TextUtils.isEmpty(wantTake.getText().toString()))
				{
					// TelChangeActivity treats "parameter" equal to "1" as withdrawal confirmation
					// and sends the "money" extra as the amount.
					Intent intent = new Intent(this, TelChangeActivity.class);
					intent.putExtra("parameter", "1");
					intent.putExtra("money", wantTake.getText().toString());
					startActivity(intent);
				}
				else{
					ToastUtils.showToast(this, "请输入提现金额");
				}

				break;
		}
	}

	// 获得网络数据
	public void getData() {
		// The session token is sent with the request, and the admin name finds the local user row
		// that supplies uid.
		String token = sp.getString("session", null);// 获得token
		String admin = sp.getString("admin", null);// 获得admin
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);// 根据用户名在sqlite进行查询
		int uid = loginedUser.getUid();// 获得uid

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
					// Only ErrCode "0" updates money and the label. Other codes, JSON errors,
					// failures and cancellations leave both as they were.
					if ("0".equals(ErrCode)) {
						money = jsonObject.getString("money");
						canTake.setText(money+"元");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Runs asynchronously; the balance appears only when onSuccess runs.
		DMHttpManager.getManager().showCash(token, uid, showCashCallback);
	}
}
