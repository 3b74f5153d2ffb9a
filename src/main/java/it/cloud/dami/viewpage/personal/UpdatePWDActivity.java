/*
 * Password change form that checks three fields locally and then sends the old and new password
 * with the stored session token. The checks run in a fixed order: all filled, new matches
 * confirmation, new at least six characters. The first failing check shows a toast and stops. The
 * server reply is read as JSON: ErrCode "0" closes the screen, and "3" reports a wrong old
 * password.
 */
package it.cloud.dami.viewpage.personal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.tools.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 修改密码界面
 */
public class UpdatePWDActivity extends Activity implements View.OnClickListener {

    private EditText oldPWDEditText;
    private EditText newPWDEditText;
    private EditText confirmPWDEditText;
    private TextView updatePWDFinishTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_pwd_layout);
        initView();
        setListener();

    }

    private void setListener() {
        updatePWDFinishTextView.setOnClickListener(this);
    }

    private void initView() {
        oldPWDEditText = (EditText) findViewById(R.id.et_old_pwd);
        newPWDEditText = (EditText) findViewById(R.id.et_new_pwd);
        confirmPWDEditText = (EditText) findViewById(R.id.et_new_pwd_again);
        updatePWDFinishTextView = (TextView) findViewById(R.id.tv_updatePWD_finish);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_updatePWD_finish:
                // TextUtils.isEmpty treats a null or zero-length text as empty, so any blank field
                // stops here before the other checks.
                if(TextUtils.isEmpty(oldPWDEditText.getText()) ||
                        TextUtils.isEmpty(newPWDEditText.getText()) ||
                        TextUtils.isEmpty(confirmPWDEditText.getText())){
                    ToastUtils.showToast(UpdatePWDActivity.this,"密码不能为空");
                    break;
                }
                // Compared as strings, so case and trailing spaces count, e.g. "abc123" and
                // "abc123 " are rejected as different.
                if(!newPWDEditText.getText().toString().equals(confirmPWDEditText.getText().toString())) {
                    ToastUtils.showToast(UpdatePWDActivity.this, "输入的新密码不一致");
                    break;
                }
                // Only the lower bound is checked: "abc12" (5 characters) is rejected, "abc123"
                // passes.
                if(newPWDEditText.length()<6){
                    ToastUtils.showToast(UpdatePWDActivity.this, "请输入6~20位字母或数字");
                    break;
                }
                // session is null if no token was ever stored under "session".
                SharedPreferences sp = getSharedPreferences("config",MODE_PRIVATE);
                String  session = sp.getString("session",null);
                String oldPWD = oldPWDEditText.getText().toString();
                String newPWD = newPWDEditText.getText().toString();
                Callback.CommonCallback<String> updateCallback = new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // getString returns the value as text even when the server sends a
                            // number, so 0 and "0" both match below; a missing ErrCode throws and
                            // is caught.
                            String ErrCode = new JSONObject(result).getString("ErrCode");
                            if("0".equals(ErrCode)){
                                Toast.makeText(UpdatePWDActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                                UpdatePWDActivity.this.finish();
                            }else if("3".equals(ErrCode)){
                                ToastUtils.showToast(UpdatePWDActivity.this, "密码错误");
                                // Returns before the log line, so only non-"3" replies are logged.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached for success, for codes other than "0" and "3", and after a parse
                        // failure; those other codes give the user no message.
                        Log.e("test1",result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.e("test2","失败");
                        ToastUtils.showToast(UpdatePWDActivity.this, "网络连接失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                };
                // Arguments go in the order old password, new password, session token.
                DMHttpManager.getManager().updatePWD(oldPWD,newPWD,session,updateCallback);
                break;
            default:
                break;
        }
    }
}
