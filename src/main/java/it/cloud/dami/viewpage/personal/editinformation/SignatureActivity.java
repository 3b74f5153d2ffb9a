/*
 * Lets the user edit a personal signature while a counter shows how many characters remain out of
 * MAX_LENGTH, then saves it to the server and the local user record. initView prefills the field
 * from the "signature" intent extra and computes the starting remainder. The text watcher then
 * keeps Rest_Length and the counter label in step. Each save tap reads the token and login name
 * from the "config" preferences, looks up the uid, builds a new response callback and calls
 * DMHttpManager.updateSign. On ErrCode "0" the text is stored in the local signature column and
 * the page closes.
 */
package it.cloud.dami.viewpage.personal.editinformation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.custom.AdminFailure;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 个性签名页面
 */
public class SignatureActivity extends Activity {

    private Intent intent;
    private EditText editText;
    private LinearLayout layout;
    private TextView titleTextView, textView, operationTextView;
    private SharedPreferences sp;

    final int MAX_LENGTH = 30;
    /**
     * Holds the characters remaining. It goes negative once the text is longer than MAX_LENGTH;
     * for example, 32 characters gives -2.
     */
    private int Rest_Length = MAX_LENGTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置沉浸式效果
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_signature);

        initView();
        setListener();
    }

    private void initView() {
        intent = getIntent();
        editText = (EditText) findViewById(R.id.et_signature);
        textView = (TextView) findViewById(R.id.tv_signature_num);
        layout = (LinearLayout) findViewById(R.id.tv_information_back);
        titleTextView = (TextView) findViewById(R.id.tv_title_name);
        operationTextView = (TextView) findViewById(R.id.tv_title_operation);

        titleTextView.setText("个性签名");
        operationTextView.setVisibility(View.VISIBLE);
        operationTextView.setText("保存");
        editText.setText(intent.getStringExtra("signature"));
        // Subtracts from the current value, which is still MAX_LENGTH only because this runs once,
        // before the watcher is attached. For example, a 12-character prefill leaves 18.
        Rest_Length = Rest_Length - editText.getText().length();
        textView.setText("" + Rest_Length);
    }


    private void setListener() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Repaints the label with the remainder from the previous change, before the new
                // value is computed.
                textView.setText("" + Rest_Length);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Computed from the whole text each time, not from the size of the change, so
                // pastes and deletions of any length give the right count.
                Rest_Length = MAX_LENGTH - editText.getText().length();
                if (Rest_Length < 0) {
                    // Only warns; the text is left as typed. The toast appears on every change
                    // while the text stays over the limit.
                    ToastUtils.showToast(SignatureActivity.this, "你输入的字数已经超过了限制！");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the value just computed in onTextChanged, which the framework calls before
                // afterTextChanged.
                textView.setText("" + Rest_Length);
            }
        });

        operationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences, token and uid are read again on every tap. sp is stored in the
                // field because the ErrCode "24" branch of the callback passes it on.
                sp = SignatureActivity.this.getSharedPreferences("config", Context.MODE_PRIVATE);
                String admin=sp.getString("admin", null);
                String token = sp.getString("session", null);

                final LogineduserDao logineduserDao = new LogineduserDao(SignatureActivity.this);
                LoginedUser loginedUser = logineduserDao.find(admin);
                int uid = loginedUser.getUid();

                Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.e("test1", result);
                        //解析json数据
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(result);
                            String ErrCode = jsonObject.getString("ErrCode");
                            if ("0".equals(ErrCode)) {
                                // Stores the field text as it is when the response arrives, which
                                // may differ from the text that was sent.
                                logineduserDao.update("signature", editText.getText().toString());
                                finish();
                            }
                            else if("24".equals(ErrCode)){
                                // ErrCode "24" goes to AdminFailure.runOut. Any other nonzero
                                // code, or a body that is not valid JSON, changes nothing and
                                // shows no message.
                                AdminFailure.getInstance().runOut(SignatureActivity.this,sp);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.e("test2", "失败");
                        // On a network failure a toast is shown and the page stays open, so the
                        // user can tap save again.
                        ToastUtils.showToast(SignatureActivity.this, "网络连接失败");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                };
                // The text is sent as typed, whatever its length; the counter only informs the
                // user.
                DMHttpManager.getManager().updateSign(token, uid, editText.getText().toString(), callback);
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * 解决两次点击问题
     * */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter and D-pad center never reach the views, so they cannot trigger the save text or
        // change the field.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
