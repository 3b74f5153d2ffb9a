/*
 * Verification-code screen with two modes chosen by the "parameter" extra. "1" confirms a
 * withdrawal through cashBank, using the "money" extra as the amount. Any other value, or no
 * extra, resets the phone number through resetTel. getRequestParams loads token and uid and builds
 * the resetTel handler. initView then asks checkTel for the bound number and shows it masked. The
 * number is kept in mobile for getCode, which requests the SMS code and starts the countdown.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.SMSSDK;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.TimeCountUtil;
import it.cloud.dami.tools.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

public class TelChangeActivity extends Activity implements OnClickListener {

	private LinearLayout layout;
	private TextView tipTv;// 页面提示语
	private TextView titleTextView;
	private TextView bindTextView;
	private TextView getCode;
	private Button nextBtn;// 确定按钮
	private EditText codeEditText;
	/**
	 * Read from the intent after initView. onClick checks it on every tap.
	 */
	private String parameter;// 参数
	/**
	 * Full bound number, set only by a checkTel response with ErrCode "0". While it is null,
	 * getCode shows the empty-number message.
	 */
	private String mobile;
	private String money;// 金额（提现时具备）
	private SharedPreferences sp;
	private String token;
	private int uid;
	/**
	 * The resetTel response handler, assigned only in getRequestParams.
	 */
	private Callback.CommonCallback<String> callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_tel_change);
		// Must run before initView, because initView's checkTel request sends token and uid.
		getRequestParams();
		initView();

		Intent intent = getIntent();
		parameter = intent.getStringExtra("parameter");
		money = intent.getStringExtra("money");

		// 参数为"1"时用于确认提现
		if ("1".equals(parameter)) {
			// initView has already set the default title, so in withdrawal mode these three texts
			// replace it.
			titleTextView.setText("确认提现");
			nextBtn.setText("完成");
			tipTv.setText("点击完成将确认提现");
		}

		setListener();
	}

	// 初始化控件
	private void initView() {
		layout = (LinearLayout) findViewById(R.id.tv_information_back);
		titleTextView = (TextView) findViewById(R.id.tv_title_name);
		bindTextView = (TextView) findViewById(R.id.tv_bind_tel);
		getCode = (TextView) findViewById(R.id.tv_telchange_getcode);
		nextBtn = (Button) findViewById(R.id.btn_telchange_next);
		codeEditText = (EditText) findViewById(R.id.et_telchange_code);
		tipTv = (TextView) findViewById(R.id.tv_telchange_tip);

		titleTextView.setText("更改手机号");

		// 通过网络获得手机号
		CommonCallback<String> checkTelCallback = new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("test2", "失败");
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String result) {
				Log.e("test1", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String ErrCode = jsonObject.getString("ErrCode");
					if ("0".equals(ErrCode)) {
						String tel = jsonObject.getString("tel");
						mobile = tel;

						// 隐藏手机号中间四位
						tel = mobile.substring(0, 3) + "****"
								+ mobile.substring(7, mobile.length());
						bindTextView.setText(tel);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Asynchronous: mobile and the masked label are filled only when the response arrives.
		DMHttpManager.getManager().checkTel(token, uid, checkTelCallback);
	}

	// 设置监听器
	private void setListener() {
		layout.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	// 点击事件处理
	@Override
	public void onClick(View v) {
		// The mode is checked on every click, so the same button sends cashBank or resetTel
		// depending on parameter.
		if ("1".equals(parameter)) {
			switch (v.getId()) {
				case R.id.tv_information_back:
					finish();
					break;
				case R.id.btn_telchange_next:
					// An empty code gives a message and no request; the code's content is not
					// checked here.
					if(!TextUtils.isEmpty(codeEditText.getText().toString()))
					{
						CommonCallback<String> cashBankcallback = new CommonCallback<String>() {

							@Override
							public void onCancelled(CancelledException cex) {
							}

							@Override
							public void onError(Throwable ex, boolean isOnCallback) {
								Log.e("test2", "失败");
								ToastUtils.showToast(TelChangeActivity.this, "提现失败");
							}

							@Override
							public void onFinished() {

							}

							@Override
							public void onSuccess(String result) {
								Log.e("test1", result);
								try {
									JSONObject jsonObject = new JSONObject(result);
									String ErrCode = jsonObject.getString("ErrCode");


									if ("0".equals(ErrCode)) {
										Intent intent = new Intent(
												TelChangeActivity.this,
												CashLogActivity.class);
										startActivity(intent);
										// Only ErrCode "0" moves on to the record list and closes
										// this screen. Other codes leave the screen as it is,
										// with a message.
										finish();
									} else if ("14".equals(ErrCode)) {
										// ErrCode "14" gets its own message, and any other
										// non-zero code gets the general failure message. A
										// JSONException is only printed.
										ToastUtils.showToast(TelChangeActivity.this, "验证码错误");
									} else {
										ToastUtils.showToast(TelChangeActivity.this, "提现失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
						// Sends the money extra exactly as CashActivity passed it, together with
						// the typed code.
						DMHttpManager.getManager().cashBank(token, uid, money,
								codeEditText.getText().toString(),
								cashBankcallback);
					}
					else
					{
						ToastUtils.showToast(this,"请输入验证码");
					}


					break;
			}
		} else {
			switch (v.getId()) {
				case R.id.tv_information_back:
					finish();
					break;
				case R.id.btn_telchange_next:
					if(!TextUtils.isEmpty(codeEditText.getText().toString()))
					{
						// Uses the shared handler: ErrCode "0" opens BindTelActivity and closes
						// this screen, "14" shows a message, and other codes give no feedback.
						DMHttpManager.getManager().resetTel(token, uid,
								codeEditText.getText().toString(), callback);
					}
					else
					{
						ToastUtils.showToast(this,"请输入验证码");
					}

					break;
			}
		}
	}

	// 获得验证码
	public void getCode(View v) {
		// TextUtils.isEmpty is true for both null and "", so this also covers a checkTel response
		// that has not arrived.
		if (TextUtils.isEmpty(mobile)) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else {
			Pattern p = Pattern
					.compile("^1(3[0-9]|4[57]|5[0-35-9]|8[0-9]|70)\\d{8}$");
			Matcher m = p.matcher(mobile);
			if (!m.matches()) {
				Toast.makeText(this, "您所输入的手机号不合法，请验证后在输入",
						Toast.LENGTH_SHORT).show();
			} else {
				// The countdown uses a 60000 ms span with 1000 ms steps on the getCode view and
				// starts before the SMS request.
				TimeCountUtil timeCountUtil = new TimeCountUtil(this, 60000L,
						1000L, getCode);
				timeCountUtil.start();

				SMSSDK.getVerificationCode("86", mobile);
			}
		}
	}

	/**
	 * Loads token and uid from the "config" preferences and the local user table, then builds
	 * callback. onCreate calls it first, so both are set before any request.
	 */
	public void getRequestParams() {
		sp = getSharedPreferences("config", MODE_PRIVATE);
		String admin = sp.getString("admin", null);// 获得admin
		token = sp.getString("session", null);// 获得token
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);// 根据用户名在sqlite进行查询
		uid = loginedUser.getUid();// 获得uid

		callback = new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("test2", "失败");
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String result) {
				Log.e("test1", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String ErrCode = jsonObject.getString("ErrCode");
					// After a successful reset, the user is sent to BindTelActivity and this
					// screen is closed.
					if ("0".equals(ErrCode)) {
						Intent intent = new Intent(TelChangeActivity.this,
								BindTelActivity.class);
						startActivity(intent);
						finish();
					} else if ("14".equals(ErrCode)) {
						ToastUtils.showToast(TelChangeActivity.this, "验证码错误");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

	}
}
