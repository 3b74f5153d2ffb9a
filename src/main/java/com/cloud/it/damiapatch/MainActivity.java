/*
 * Logs a user in with account and password and sends them to the home screen. onCreate skips the
 * form when the "config" preferences already say a user is logged in. Otherwise login checks the
 * fields, DMHttpManager posts them, and processData reads the JSON reply. On success the token and
 * account go into the preferences and the user row goes through LogineduserDao, then goHome opens
 * HomeActivity and closes this screen; each error code gets its own toast.
 */
package com.cloud.it.damiapatch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import org.xutils.common.Callback;

import it.cloud.dami.HomeActivity;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.LoginedUserBean;
import it.cloud.dami.userpage.ForgotPasswordAvtivity;
import it.cloud.dami.userpage.RegistActivity;

/**
 * 登陆页面
 */
public class MainActivity extends Activity {
    EditText et_account;
    EditText et_pwd;
    /**
     * The "config" preferences shared with the other screens; this class writes isLogin, session,
     * admin and thirdLogin there.
     */
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("config", MODE_PRIVATE);
        //已经登陆直接进入首页
        if (sp.getBoolean("isLogin", false)) {
            goHome(null);
            // Returning before setContentView leaves the form unbuilt, since goHome has already
            // finished this activity.
            return;
        }
        setContentView(R.layout.activity_main);
        et_account = (EditText) findViewById(R.id.et_login_account);
        et_pwd = (EditText) findViewById(R.id.et_login_pwd);
    }

    //点击登陆
    public void login(View view) {
        String account = et_account.getText().toString().trim();
        String pwd = et_pwd.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty and no request is
        // sent.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "账号或密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        DMHttpManager.getManager().login(account, pwd, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                processData(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(MainActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {}

            @Override
            public void onFinished() {}
        });
    }

    /**
     * The reply is the server's JSON: ErrCode 0 is a login, 3 a wrong password, 8 an unknown
     * account, and any other code a general failure.
     */
    public void processData(String result) {
        LoginedUserBean bean = new Gson().fromJson(result, LoginedUserBean.class);
        if (bean.getErrCode() == 0) {
            LoginedUser user = bean.getUser();
            // Every other screen reads the token from "session" and finds this row by "admin".
            SharedPreferences.Editor et = sp.edit();
            et.putString("session", user.getToken());
            et.putString("admin", user.getAccount());
            et.putBoolean("isLogin", true);
            et.putBoolean("thirdLogin", false);
            // commit writes synchronously, so the token and isLogin are stored before HomeActivity
            // starts and reads them.
            et.commit();
            new LogineduserDao(this).add(user);
            goHome(null);
        } else if (bean.getErrCode() == 3) {
            Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
        } else if (bean.getErrCode() == 8) {
            Toast.makeText(this, "账号不存在", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "登陆失败", Toast.LENGTH_SHORT).show();
        }
    }

    //注册
    public void regist(View view) {
        startActivity(new Intent(this, RegistActivity.class));
    }

    //忘记密码
    public void forgotPassword(View view) {
        startActivity(new Intent(this, ForgotPasswordAvtivity.class));
    }

    //进入首页，游客不登陆也可以看直播
    public void goHome(View view) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
