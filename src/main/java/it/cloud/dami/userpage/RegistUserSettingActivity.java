/*
 * Screen that completes registration by sending a nickname and sex for the new account. It reads
 * the session that RegistActivity stored in the config preferences and the nickname passed in the
 * intent, and sends them through DMHttpManager. On ErrCode 0 it marks the user as logged in,
 * updates the stored user's nickname and sex through LogineduserDao, and opens HomeActivity.
 */
package it.cloud.dami.userpage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;

import it.cloud.dami.HomeActivity;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.ErrorCodeBean;

import org.xutils.common.Callback;

/**
 * 注册用户信息填写页面
 */
public class RegistUserSettingActivity extends Activity {

    RadioButton male;
    RadioButton female;
    RadioGroup sex;
    EditText regist_nickname;
    // 数字形式的性别：1 男，0 女
    String sexTemp;
    /**
     * Server nickname from the intent, used when the nickname field is left empty.
     */
    String nickname;
    SharedPreferences sp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_setting_activity);
        sex=(RadioGroup) findViewById(R.id.sex);
        male=(RadioButton) findViewById(R.id.male);
        female=(RadioButton) findViewById(R.id.female);
        regist_nickname=(EditText) findViewById(R.id.regist_nickname);
        nickname=getIntent().getStringExtra("nickname");
        sexTemp="1";
        sp=getSharedPreferences("config", MODE_PRIVATE);


        //默认男
        male.setChecked(true);
        // The listener is attached after the default check, so that check never reaches it and
        // sexTemp has to be set here.
        sexTemp="1";
        sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two radio ids change sexTemp; any other id keeps the last value.
                switch (checkedId) {
                    case R.id.male:
                        male.setChecked(true);
                        female.setChecked(false);
                        sexTemp="1";
                        break;

                    case R.id.female:
                        male.setChecked(false);
                        female.setChecked(true);
                        sexTemp="0";
                        break;

                    default:
                        break;
                }

            }
        });

    }
    //点击注册
    public void regist_finish(View view) {
        String nickName =regist_nickname.getText().toString().trim();
        // Null if no session was stored, and it is passed to setUserInfo as it is.
        String session = sp.getString("session", null);
        if (TextUtils.isEmpty(nickName)) {
            // An empty or all-space field falls back to the intent's nickname, which is null if
            // the extra was absent.
            nickName = nickname;
        }
        // Copied into a final local so that the callback can use the chosen nickname.
        final String finalNickName = nickName;
        Callback.CommonCallback<String> setUserInfoCallback = new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                ErrorCodeBean errorCodeBean = gson.fromJson(result, ErrorCodeBean.class);
                int errorcode = errorCodeBean.getErrCode();
                // Only code 0 acts; any other code shows nothing and leaves the screen open.
                if (errorcode == 0) {
                    Toast.makeText(RegistUserSettingActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor et = sp.edit();
                    // The login flag is committed before HomeActivity starts, so it is in place
                    // when it reads it; "admin" already names the account's row.
                    et.putBoolean("isLogin", true);
                    et.commit();
                    LogineduserDao dao = new LogineduserDao(RegistUserSettingActivity.this);
                    dao.update("nick_name", finalNickName);
                    // sexTemp is read when the reply arrives, so a change made while the request
                    // runs is stored locally but was not sent.
                    dao.update("sex", sexTemp);
                    Intent intent = new Intent(RegistUserSettingActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(RegistUserSettingActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        };
        //设置用户信息请求
        DMHttpManager.getManager().setUserInfo(nickName, sexTemp, session, setUserInfoCallback);

    }
}
