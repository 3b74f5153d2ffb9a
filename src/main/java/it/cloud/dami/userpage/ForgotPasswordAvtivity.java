/*
 * Screen that resets a password by phone number. getCode checks the number, starts a countdown on
 * the code control and asks SMSSDK to send a code. findThePWD then sends the number, new password
 * and code through DMHttpManager. getTheResult turns the reply's ErrCode into a toast and closes
 * the screen on success. onCreate must run initView before it sets the background and calls
 * setListener, since both use the views initView finds.
 */
package it.cloud.dami.userpage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelsarix.beard.video.FlvRtmpSender;
import cn.smssdk.SMSSDK;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.tools.TimeCountUtil;
import it.cloud.dami.tools.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 忘记密码界面
 */
public class ForgotPasswordAvtivity extends Activity implements View.OnClickListener {

    private EditText mPhoneNumberEditText;
    private EditText mPhoneCodeEditText;
    private EditText mSettingNewPWDEditText;
    private TextView mGetCode;
    private ImageView mBack;
    private ImageView mVisiablePWDImageView;
    /**
     * Counts taps on the eye icon since the screen opened; onClick uses only its parity.
     */
    private int mShowPwdTaps;
    /**
     * Root layout; onCreate gives it a blurred copy of the mainpage image as its background.
     */
    private LinearLayout layout;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_avtivity);
        initView();
        // Runs after initView so that layout is already assigned when the result of
        // FlvRtmpSender.Blur becomes its background.
        Bitmap mBitmap= BitmapFactory.decodeResource(getResources(), R.mipmap.mainpage);
        layout.setBackground(FlvRtmpSender.Blur(mBitmap,30,1));
        //set listener
        setListener();
    }
    private void setListener() {
        mBack.setOnClickListener(this);
        mVisiablePWDImageView.setOnClickListener(this);
    }
    /**
     * 初始化控件
     */
    private void initView() {
        mPhoneNumberEditText = (EditText) findViewById(R.id.et_phone_number);
        mPhoneCodeEditText = (EditText) findViewById(R.id.et_phone_code);
        mSettingNewPWDEditText = (EditText) findViewById(R.id.et_setting_newpwd);
        mVisiablePWDImageView = (ImageView) findViewById(R.id.cb_visiable_forgotpwd);
        mGetCode = (TextView) findViewById(R.id.tv_findPassword);
        mBack = (ImageView) findViewById(R.id.iv_findPassword_back);
        layout = (LinearLayout) findViewById(R.id.ll_forgotPasswprd);

    }
    /**
     * 获取验证码
     * @param view
     */
    public void getCode(View view) {
        // Trimmed, so leading or trailing spaces neither count as input nor fail the pattern.
        String telephone = mPhoneNumberEditText.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)) {
            ToastUtils.showToast(this, "手机号不能为空");
        } else {
            // Accepts 11 digits: 1, then 30-39, 45 or 47, 50-53 or 55-59, 80-89 or 70, then eight
            // digits. For example 17012345678 passes through the 70 branch, while 15412345678
            // fails because 54 is excluded.
            Pattern p = Pattern.compile("^1(3[0-9]|4[57]|5[0-35-9]|8[0-9]|70)\\d{8}$");
            Matcher m = p.matcher(telephone);
            if (!m.matches()) {
                ToastUtils.showToast(this, "您所输入的手机号不合法，请验证后在输入");
            } else {
                // TimeCountUtil is started on mGetCode with 60000 and 1000 only after both checks
                // pass, and before the SMS request; an empty or rejected number only shows a
                // toast.
                TimeCountUtil timeCountUtil = new TimeCountUtil(this, 60000, 1000, mGetCode);
                timeCountUtil.start();
                // 通过SMSSDK再后台发送给用户，用户通过获取到验证码
                SMSSDK.getVerificationCode("86", telephone);
            }
        }

    }

    /**
     * 找回密码，发送给后台
     * @param view
     */

    public void findThePWD(View view) {
        String telephone = mPhoneNumberEditText.getText().toString().trim();
        String pwd = mSettingNewPWDEditText.getText().toString().trim();
        String tel_code = mPhoneCodeEditText.getText().toString().trim();
        // Fields are checked in the order phone, new password, code. Only the first empty one is
        // reported, and no request is sent.
        if (TextUtils.isEmpty(telephone)) {
            ToastUtils.showToast(this, "手机号不能为空");
        } else if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showToast(this, "请设置新密码");
        } else if (TextUtils.isEmpty(tel_code)) {
            ToastUtils.showToast(this, "验证码不能为空");
        } else {
            Callback.CommonCallback<String> findPWDCallback = new Callback.CommonCallback<String>() {

                @Override
                public void onCancelled(CancelledException cex) {}
                @Override
                public void onFinished() {}
                @Override
                public void onSuccess(String result) {
                    // The raw reply string is parsed in getTheResult.
                    getTheResult(result);
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Any transport failure shows the same message, and the inputs are kept for
                    // another try.
                    ToastUtils.showToast(ForgotPasswordAvtivity.this, "网络连接失败");
                }
            };
            // Only onSuccess acts on the reply. Cancel leaves the screen as it is and shows no
            // message.
            DMHttpManager.getManager().findPWD(telephone, pwd, tel_code, findPWDCallback);
        }
    }

    private void getTheResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // getString coerces a numeric ErrCode to text, so a reply of {"ErrCode":0} yields "0".
            // A missing key or a reply that is not JSON throws and lands in the catch.
            String errorCode = jsonObject.getString("ErrCode");

            if ("0".equals(errorCode)) {
                ToastUtils.showToast(this, "成功找回");
                // Only code 0 closes the screen; every other code leaves the inputs in place.
                finish();
            } else if ("2".equals(errorCode)) {
                ToastUtils.showToast(this, " 账号已经存在,请直接登陆");
            } else if ("8".equals(errorCode)) {
                ToastUtils.showToast(this, " 账号不存在");
            } else if ("14".equals(errorCode)) {
                ToastUtils.showToast(this, " 验证码错误");
            } else {
                ToastUtils.showToast(this, " 未知错误");
            }
        } catch (JSONException e) {
            // A parse failure is only logged, and the user sees no message.
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // setListener registers only the back and eye icons, and no other id has a case here.
        switch (v.getId()) {
            case R.id.iv_findPassword_back:
                finish();
                break;
            case R.id.cb_visiable_forgotpwd:
                // mShowPwdTaps starts at 0, so an odd count means the password is shown and an
                // even count means it is hidden. The first tap reveals it.
                mShowPwdTaps ++;
                if (mShowPwdTaps % 2 == 0) {
                    mVisiablePWDImageView.setImageResource(R.mipmap.eyyclose);
                    mSettingNewPWDEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mVisiablePWDImageView.setImageResource(R.mipmap.eyyopen);
                    mSettingNewPWDEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
        }
    }
}
