/*
 * Screen that registers an account with a phone number, password and SMS code. get_code checks the
 * number and asks SMSSDK for a code. It then runs a 30-step countdown on the getCode button
 * through a background thread that posts to mHandler. regist sends the form through DMHttpManager,
 * and processData decodes the reply with Gson. On success processData stores the session and
 * account in the config preferences and LogineduserDao, then opens RegistUserSettingActivity with
 * the server's nickname.
 */
package it.cloud.dami.userpage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.smssdk.SMSSDK;

import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.UserRegistBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册登陆页面
 */
public class RegistActivity extends Activity {
    EditText tel_num;
    EditText tel_pwd;
    ImageView show_pwd;
    Button getCode;
    /**
     * True while the password is masked; each tap on the eye icon flips it.
     */
    boolean isClose=true;
    ImageView iv_findPassword_back;
    //短信验证码填写框
    EditText code;
    /**
     * The "config" preferences, where processData stores the session and account name.
     */
    SharedPreferences sp;
    /**
     * Created during construction on the main thread, so it binds to the main looper and may touch
     * the button even though the countdown thread sends the messages.
     */
    public Handler mHandler=new Handler(){
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            String i =(String)msg.obj;
            // Each message carries the seconds left as text, so 30 shows "(30)".
            getCode.setText("("+i+")");
            // The last message, "1", has its label replaced at once and enables the button again,
            // about 29 seconds after the first message.
            if("1".equals(i)){
                getCode.setClickable(true);
                getCode.setText("获取验证码");
            }

        }

        ;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regist_avtivity);

        tel_num=(EditText) findViewById(R.id.et_phone_number);
        tel_pwd=(EditText) findViewById(R.id.et_setting_newpwd);

        code=(EditText) findViewById(R.id.et_phone_code);
        show_pwd=(ImageView) findViewById(R.id.show_pwd);
        iv_findPassword_back = (ImageView) findViewById(R.id.iv_findPassword_back);

        getCode=(Button) findViewById(R.id.getCode);
        sp=getSharedPreferences("config", MODE_PRIVATE);
        //设置返回
        iv_findPassword_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        //设置明文显示密码
        show_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isClose){
                    show_pwd.setImageResource(R.mipmap.eyyopen);
                    tel_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isClose=false;
                }else{
                    show_pwd.setImageResource(R.mipmap.eyyclose);
                    tel_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isClose=true;
                }
            }
        });

    }
    //点击获取验证码
    public void get_code (View view) {
        String telephone =tel_num.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();

        } else {
            // Accepts 11 digits starting with 13, 15 or 18. In the 15 branch the class [^4,\D]
            // excludes 4, the comma and any non-digit, so 15012345678 passes and 15412345678
            // fails.
            Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
            Matcher m = p.matcher(telephone);
            if (!m.matches()) {
                Toast.makeText(this, "您所输入的手机号不合法，请验证后再输入", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The request is sent before the button is disabled, and the countdown thread then
                // re-enables it through mHandler.
                SMSSDK.getVerificationCode("86", telephone);
                getCode.setClickable(false);
                //开启线程
                new Thread(){
                    public void run() {
                        super.run();
                        // Sends 30 down to 1 at one-second intervals; an interrupt is only logged,
                        // and the loop goes on.
                        for (int i = 30; i > 0; i--) {
                            Message msg=mHandler.obtainMessage();
                            msg.obj=(i+"");
                            mHandler.sendMessage(msg);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }.start();
            }
        }
    }
    //点击注册

    public void regist(View view) {
        final String telephone = tel_num.getText().toString().trim();
        String pwd = tel_pwd.getText().toString().trim();
        String tel_code=code.getText().toString().trim();
        // Only phone and password are checked here, so an empty code is still passed to regist.
        if (TextUtils.isEmpty(telephone) || TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "手机号或密码不能为空", Toast.LENGTH_SHORT).show();
        } else {

            org.xutils.common.Callback.CommonCallback<String>registCallback=new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onCancelled(CancelledException cex) {}
                @Override
                public void onFinished() {}

                @Override
                public void onSuccess(String result) {
                    processData(result);
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(RegistActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                }
            };
            DMHttpManager.getManager().regist(telephone, pwd, tel_code, registCallback);
        }
    }

    public void processData(String result) {
        Gson gson=new Gson();
        // The error code is turned into text with String.valueOf and compared as a string in each
        // branch below.
        UserRegistBean userRegistBean = gson.fromJson(result, UserRegistBean.class);

        String errorCode = String.valueOf(userRegistBean.getErrCode());
        String nickname = userRegistBean.getNickname();
        String session = userRegistBean.getToken();

        SharedPreferences.Editor et = sp.edit();

        if ("0".equals(errorCode)) {
            // Only a new account's session is kept. commit() writes synchronously, so
            // RegistUserSettingActivity reads the new value.
            et.putString("session", session);
            et.commit();
            Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
            // The new account is stored as a login stores it: "admin" names its row.
            et.putString("admin", userRegistBean.getUser().getAccount()).commit();
            // The returned user is inserted before the next screen opens, because
            // RegistUserSettingActivity updates that row's nickname and sex.
            new LogineduserDao(this).add(userRegistBean.getUser());
         //跳转到用户界面填写页面
            Intent intent = new Intent(this, RegistUserSettingActivity.class);
            // The server's nickname is passed on as the fallback for an empty nickname field.
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            // finish removes this screen, so back does not return to the registration form.
            finish();

        } else if ("2".equals(errorCode)) {
            // Non-zero codes only show a toast; nothing is stored.
            Toast.makeText(this, " 账号已经存在,请直接登陆", Toast.LENGTH_SHORT).show();
        }  else if ("14".equals(errorCode)) {
            Toast.makeText(this, " 验证码错误", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, " 未知错误", Toast.LENGTH_SHORT).show();
        }
    }
}
