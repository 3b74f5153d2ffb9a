/*
 * Collects a bank name, card number and card holder name and submits them through
 * DMHttpManager.addCard. onCreate reads the session token and uid and builds one shared callback
 * before binding the views. A tap on the next button can therefore send at once. The bank value is
 * the NiceSpinner's current text, and the spinner's choices come from a fixed list of names. On
 * ErrCode "0" the callback sets "bindBank" to false in the "config" preferences, opens
 * CashActivity and closes this page. The back bar only closes the page.
 */
package it.cloud.dami.viewpage.personal.income;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.custom.prettyspinner.NiceSpinner;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 绑定银行卡页面
 */
public class BindBankActivity extends Activity implements View.OnClickListener {

    private Button nextBtn;
    private LinearLayout layout;
    private TextView titleTextView;
    private NiceSpinner mySpinner;
    private EditText cardNum, cardName;

    /**
     * Backing list for the spinner adapter, filled once in initView.
     */
    private List<String> list = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private SharedPreferences sp;

    private int uid;
    private String token;
    private Callback.CommonCallback<String> callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置沉浸式效果
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_bind_bank);

        getRequestParams();
        initView();
        setListener();

    }

    private void setListener() {
        nextBtn.setOnClickListener(this);
        layout.setOnClickListener(this);
    }

    private void initView() {
        layout = (LinearLayout) findViewById(R.id.tv_information_back);
        titleTextView = (TextView) findViewById(R.id.tv_title_name);
        nextBtn = (Button) findViewById(R.id.btn_bindbank_next);
        mySpinner = (NiceSpinner) findViewById(R.id.spinner);
        cardNum = (EditText) findViewById(R.id.et_bindbank_cardnum);
        cardName = (EditText) findViewById(R.id.et_bindbank_cardname);

        titleTextView.setText("提现设置");

        list.add("中国银行");
        list.add("交通银行");
        list.add("工商银行");
        list.add("平安银行");
        list.add("农业银行");
        list.add("中国银行");
        list.add("交通银行");
        list.add("工商银行");
        list.add("平安银行");
        list.add("农业银行");
        list.add("中国银行");
        list.add("交通银行");
        list.add("工商银行");
        list.add("平安银行");
        list.add("农业银行");

        // The adapter wraps list directly, so the spinner offers the entries in the order they
        // were added.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        mySpinner.setAdapter(adapter);
        Log.e("123", mySpinner.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_bindbank_next:
                // All three values are sent as entered at tap time. The bank is whatever text the
                // spinner shows at that moment, and the card number and holder name come straight
                // from their fields.
                DMHttpManager.getManager().addCard(token,uid,mySpinner.getText().toString(),cardNum.getText().toString(),cardName.getText().toString(),callback);
                break;

            case R.id.tv_information_back:
                finish();
                break;
        }
    }

    public void getRequestParams() {

        // Same lookup as the other pages: the login name comes from "admin" and the token from
        // "session" in the "config" preferences, and the login name then gives the uid through
        // LogineduserDao.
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
                        // Reloads the same "config" file that getRequestParams already assigned to
                        // sp.
                        sp = BindBankActivity.this.getSharedPreferences("config", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("bindBank", false);
                        // commit writes synchronously, so the flag is stored before the next page
                        // is opened.
                        editor.commit();

                        Intent intent = new Intent(BindBankActivity.this, CashActivity.class);
                        startActivity(intent);
                        // Finishing removes this form from the back stack, so pressing back on
                        // CashActivity does not return here.
                        finish();
                    }
                } catch (JSONException e) {
                    // A nonzero ErrCode or a body that is not valid JSON leaves the page as it is,
                    // with no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test2", "失败");
                // A network failure shows a toast and keeps the form, so the user can tap next
                // again.
                ToastUtils.showToast(BindBankActivity.this, "网络连接失败");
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
