/*
 * Binds a phone number in two steps: first it requests an SMS verification code, then it submits
 * the number and code through DMHttpManager.cashTel. The code button checks the trimmed number
 * against a mobile-number pattern, starts a TimeCountUtil on the code button and asks SMSSDK to
 * send the code. The next button sends once both fields are non-empty, using the token, uid and
 * shared callback prepared in onCreate. On ErrCode "0" the callback opens BindBankActivity, sets
 * "first" to false in the "config" preferences and closes this page.
 */
package it.cloud.dami.viewpage.personal.income;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * 绑定手机页面
 */
public class BindTelActivity extends Activity implements View.OnClickListener {

    private Button nextBtn;
    private LinearLayout layout;
    private TextView titleTextView, getcode;
    private EditText codeEditText, telEditText;

    private SharedPreferences sp;
    private int uid;
    private String token;
    private Callback.CommonCallback<String> callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置沉浸式效果
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_cash_setting);
        getRequestParams();
        initView();
        setListener();
    }

    private void setListener() {
        nextBtn.setOnClickListener(this);
        layout.setOnClickListener(this);
        getcode.setOnClickListener(this);
    }

    private void initView() {
        layout = (LinearLayout) findViewById(R.id.tv_information_back);
        titleTextView = (TextView) findViewById(R.id.tv_title_name);
        nextBtn = (Button) findViewById(R.id.btn_bindtel_next);
        codeEditText = (EditText) findViewById(R.id.et_bindtel_code);
        telEditText = (EditText) findViewById(R.id.et_bindtel_tel);
        getcode = (TextView) findViewById(R.id.tv_bindtel_getcode);

        titleTextView.setText("提现设置");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bindtel_getcode:
                // Trimmed before both the empty check and the pattern match, so spaces around the
                // number do not make a valid number fail.
                String telephone = telEditText.getText().toString().trim();
                if (TextUtils.isEmpty(telephone)) {
                    ToastUtils.showToast(BindTelActivity.this, "手机号不能为空");
                } else {
                    // The pattern is anchored at both ends, so the whole trimmed string must
                    // match. On a mismatch no code is requested and the countdown does not start.
                    Pattern p = Pattern.compile("^1(3[0-9]|4[57]|5[0-35-9]|8[0-9]|70)\\d{8}$");
                    Matcher m = p.matcher(telephone);
                    if (m.matches()) {
                        // The countdown starts before the SMS request is made, whatever the
                        // outcome of that request.
                        TimeCountUtil timeCountUtil = new TimeCountUtil(BindTelActivity.this, 60000L, 1000L, getcode);
                        timeCountUtil.start();
                        // Asks SMSSDK to send the code; nothing in this class receives the result
                        // of that request.
                        SMSSDK.getVerificationCode("86", telephone);
                    } else {
                        ToastUtils.showToast(BindTelActivity.this, "您所输入的手机号不合法，请验证后在输入");
                    }
                }
                break;

            case R.id.btn_bindtel_next:
                // This step only requires both fields to be non-empty; it does not apply the phone
                // pattern again.
                if(TextUtils.isEmpty(telEditText.getText().toString())){
                    ToastUtils.showToast(this,"手机号不能为空");
                }else if(TextUtils.isEmpty(codeEditText.getText().toString())){
                    ToastUtils.showToast(this,"验证码不能为空");
                }else{
                    // Argument order matters here: the code comes before the phone number.
                    DMHttpManager.getManager().cashTel(token,uid,codeEditText.getText().toString(),telEditText.getText().toString(),callback);
                }

                break;

            case R.id.tv_information_back:
                finish();
                break;
        }
    }

    public void getRequestParams() {

        sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        String admin=sp.getString("admin", null);
        token = sp.getString("session", null);

        LogineduserDao logineduserDao = new LogineduserDao(this);
        LoginedUser loginedUser = logineduserDao.find(admin);
        uid = loginedUser.getUid();

        callback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("test1", result);
                //解析json数据
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    String ErrCode = jsonObject.getString("ErrCode");
                    if ("0".equals(ErrCode)) {
                        Intent intent = new Intent(BindTelActivity.this, BindBankActivity.class);
                        startActivity(intent);
                        // sp is the "config" preferences from getRequestParams. commit stores
                        // "first" as false synchronously before the page finishes.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("first", false);
                        editor.commit();
                        finish();
                    } else {
                        // Every nonzero ErrCode, including "24", shows the same failure toast;
                        // this page has no separate branch for it.
                        ToastUtils.showToast(BindTelActivity.this, "绑定失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure only writes a log line. No toast is shown and the page stays
                // as it is.
                Log.e("test2", "失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

    }
}
