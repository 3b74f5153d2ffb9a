/*
 * This is a countdown for a verification-code button. While it runs, each tick disables the
 * TextView and shows the remaining whole seconds. When it ends, the text, clickability and
 * background are reset so the user can request again. The caller passes the total and the interval
 * in milliseconds and starts it with CountDownTimer's start().
 */
package it.cloud.dami.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

/**
 * 验证码获取倒计时
 */
@SuppressWarnings("deprecation")
public class TimeCountUtil extends CountDownTimer {
	private Activity mActivity;
	private TextView btn;

	public TimeCountUtil(Activity mActivity, long millisInFuture,
			long countDownInterval, TextView btn) {
		super(millisInFuture, countDownInterval);
		this.mActivity = mActivity;
		this.btn = btn;
	}

	/**
	 * 在这个函数中改变按钮UI
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTick(long millisUntilFinished) {
		btn.setClickable(false);
		// 防止计时过程中重复点击
		btn.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		/**
		 * 对TexView中设置部分文字的文字颜色
		 */
		Spannable span = new SpannableString(btn.getText().toString()); // 获取按钮的文字

		// Characters 0 to 2 are colored white. With 59 seconds left that covers "59"; below ten
		// seconds it covers the digit plus the next character.
		span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 2,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		btn.setText(span);
	}

	/**
	 * 倒计时结束后的UI改变
	 */
	@Override
	@SuppressLint("NewApi")
	public void onFinish() {
		btn.setText("重新获取验证码");
		btn.setClickable(true);
		btn.setBackground(mActivity.getResources().getDrawable(
				R.mipmap.get_code_bg)); // 设置按钮背景
	}
}
