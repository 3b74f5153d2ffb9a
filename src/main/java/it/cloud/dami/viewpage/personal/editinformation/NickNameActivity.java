/*
 * Lets the signed-in user edit their nickname, save it to the server, and then save it to the
 * local user record. onCreate first reads the session token from the "config" preferences and the
 * uid from LogineduserDao. It builds one shared response callback, then binds the views,
 * prefilling the field from the "nickname" intent extra. Tapping the save text in the title sends
 * the field text through DMHttpManager.updateNickName. On ErrCode "0" the text is written to the
 * local nick_name column and the page closes. Enter and D-pad center key events are swallowed for
 * the whole window.
 */
package it.cloud.dami.viewpage.personal.editinformation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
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
 * 昵称更改页面
 */
public class NickNameActivity extends Activity implements View.OnClickListener {

    private Intent intent;
    private EditText editText;
    private LinearLayout layout;
    private TextView titleTextView, operationTextView;

    private ImageView clearImageView;
    private SharedPreferences sp;

    /**
     * getRequestParams fills uid and token. The one callback below is built there and reused by
     * every save tap.
     */
    private int uid;
    private String token;
    private Callback.CommonCallback<String> callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置沉浸式效果
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_nick_name);

        // Runs before setListener, so token, uid and callback are set before any save tap can send
        // them. The callback uses editText only when a response arrives, which is after initView
        // has run.
        getRequestParams();
        initView();
        setListener();
    }

    private void initView() {
        intent = getIntent();
        editText = (EditText) findViewById(R.id.et_nickname);
        layout = (LinearLayout) findViewById(R.id.tv_information_back);
        titleTextView = (TextView) findViewById(R.id.tv_title_name);
        operationTextView = (TextView) findViewById(R.id.tv_title_operation);
        clearImageView = (ImageView) findViewById(R.id.iv_nickname_clear);

        titleTextView.setText("昵称");
        operationTextView.setVisibility(View.VISIBLE);
        operationTextView.setText("保存");
        // Runs before the text watcher is attached, so the prefilled text does not change the
        // clear icon; its starting visibility comes from the layout. A missing extra leaves the
        // field empty.
        editText.setText(intent.getStringExtra("nickname"));
    }

    private void setListener() {
        layout.setOnClickListener(this);
        operationTextView.setOnClickListener(this);

        clearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which then hides this icon.
                editText.setText("");
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon only while the field has text. For example, typing one
                // character shows it and deleting that character hides it again.
                if(TextUtils.isEmpty(editText.getText())){
                    clearImageView.setVisibility(View.GONE);
                }else{
                    clearImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back bar and the save text use this listener; the clear icon has its own.
        switch (v.getId()) {
            case R.id.tv_information_back:
                finish();
                break;

            case R.id.tv_title_operation:
                // The text is sent as typed, including when it is empty. The result arrives later
                // in callback, and the page stays open until that callback sees ErrCode "0".
                DMHttpManager.getManager().updateNickName(token, uid, editText.getText().toString(), callback);
                break;
        }
    }

    public void getRequestParams() {

        // The "config" preferences hold the login name under "admin" and the session token under
        // "session"; each read gives null when its key is absent.
        sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        String admin=sp.getString("admin", null);
        token = sp.getString("session", null);

        final LogineduserDao logineduserDao = new LogineduserDao(this);
        // Looks up the local user row by the stored login name to get the numeric uid the request
        // needs.
        LoginedUser loginedUser = logineduserDao.find(admin);
        uid = loginedUser.getUid();

        callback = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("test1", result);
                //解析json数据
                JSONObject jsonObject = null;
                try {
                    // Only ErrCode is read. If it is missing, or not 0, the page stays open and
                    // says the name was not saved.
                    jsonObject = new JSONObject(result);
                    String ErrCode = jsonObject.getString("ErrCode");
                    if ("0".equals(ErrCode)) {
                        // Stores whatever the field holds when the response arrives, not a copy
                        // taken when the request was sent. Edits made while waiting are therefore
                        // what gets saved locally.
                        logineduserDao.update("nick_name",editText.getText().toString());
                        finish();
                    }
                    else if("24".equals(ErrCode)){
                        // ErrCode "24" is passed to AdminFailure.runOut along with this page and
                        // the preferences; this page does not finish itself here.
                        AdminFailure.getInstance().runOut(NickNameActivity.this,sp);
                    } else {
                        ToastUtils.showToast(NickNameActivity.this, "修改失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(NickNameActivity.this, "修改失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure only writes a log line. No message is shown and the page stays
                // open.
                Log.e("test2", "??");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

    }
    /**
     * 解决两次点击问题
     * */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes Enter and D-pad center before any view sees them, so these keys never reach the
        // field or the save text. All other keys go through normal dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
