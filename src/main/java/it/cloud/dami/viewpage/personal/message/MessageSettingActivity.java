/*
 * Shows a three-button menu whose second and third buttons serve one of two roles, chosen by the
 * "parameter" extra. With "1" they are relabelled and open TelChangeActivity and BindBankActivity.
 * Otherwise the second button returns a "UUID" extra of "001" to the caller, and the third opens
 * BlackListActivity. Every button finishes the activity, and so does any touch that no view
 * consumes.
 */
package it.cloud.dami.viewpage.personal.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.viewpage.personal.income.BindBankActivity;
import it.cloud.dami.viewpage.personal.income.TelChangeActivity;

public class MessageSettingActivity extends Activity implements OnClickListener {
	private Button mCancle, mClearList, mBlackList;
	/**
	 * Read once in onCreate; onClick checks it again so each button's action matches its label.
	 */
	private String parameter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_message_setting);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		initView();
		parameter = getIntent().getStringExtra("parameter");
		if ("1".equals(parameter)) {
			mClearList.setText("更改绑定手机");
			mBlackList.setText("更改绑定银行卡");
		}
		setListener();
	}

	/**
	 * 触屏消失
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity receives only touches that no view consumed, such as taps outside the buttons.
		this.finish();
		return true;
	}

	/**
	 * 设置初始化view
	 */
	private void initView() {
		mCancle = (Button) findViewById(R.id.btn_message_cancle);
		mClearList = (Button) findViewById(R.id.btn_message_clearList);
		mBlackList = (Button) findViewById(R.id.btn_message_blackList);
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		mCancle.setOnClickListener(this);
		mClearList.setOnClickListener(this);
		mBlackList.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if ("1".equals(parameter)) {
			switch (v.getId()) {
			case R.id.btn_message_cancle:
				finish();
				break;
			case R.id.btn_message_clearList:
				// 更改绑定手机
				Intent intent = new Intent(MessageSettingActivity.this,
						TelChangeActivity.class);
				startActivity(intent);
				// Finished right away, so leaving the opened screen does not return to this menu.
				finish();
				break;
			case R.id.btn_message_blackList:
				// 更改绑定银行卡
				Intent intent1 = new Intent(MessageSettingActivity.this,
						BindBankActivity.class);
				startActivity(intent1);
				finish();
				break;
			default:
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.btn_message_cancle:
				finish();
				break;
			case R.id.btn_message_clearList:
				Intent mIntent = new Intent();
				mIntent.putExtra("UUID", "001");
				// 设置结果，并进行传送
				setResult(RESULT_CANCELED, mIntent);
				finish();
				break;
			case R.id.btn_message_blackList:
				// 黑名单列表
				Intent intent = new Intent(MessageSettingActivity.this,
						BlackListActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}

		}
	}

}
