/*
 * Settings screen that shows the cache size, clears the cache, toggles push notifications and
 * opens the password change screen. onCreate binds the views, attaches listeners, sets the title
 * and then counts the cache size on a background thread, posting the text back to the view. The
 * field size holds the last counted text, and the clear-cache action compares it against "0KB".
 * The push switch starts from the "isPush" preference (default true), and the password row is
 * hidden when "thirdLogin" is true.
 */
package it.cloud.dami.viewpage.personal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.custom.DataCleanManager;
import it.cloud.dami.custom.SlideSwitchView;
import it.cloud.dami.http.DMHttpManager;

import org.xutils.common.Callback;

/**
 * 设置界面的Activity
 * 用于显示各种设置信息的更改
 */
public class SettingActivity extends Activity implements
        View.OnClickListener {

    private LinearLayout mBackLayout;
    private TextView mTitleTextView;
    private TextView mUpdatePWdTextView;
    private TextView mCacheSizeTextView;
    private TextView mClearCacheTextView;
    private SlideSwitchView mPushDND;
    private LinearLayout layout;
    /**
     * Written by the counting thread and by onClick; it is null until the first count finishes, so
     * a tap on clear-cache before then does not match "0KB" and clearing runs.
     */
    private String size;
    private SharedPreferences sp;
    /**
     * Reassigned from sp.edit() on each toggle.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.
                FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_setting);
        initView();
        setListener();
        setTitleName();
        // Placeholder text shown while the background count runs.
        mCacheSizeTextView.setText("统计中..");
        // The size is counted off the main thread, and post moves the setText back to the UI
        // thread, where views may be touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    size = DataCleanManager.getTotalCacheSize(SettingActivity.this);
                    mCacheSizeTextView.post(new Runnable() {
                        public void run() {
                            mCacheSizeTextView.setText(size);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 给界面上个标题赋值、
     */
    private void setTitleName() {
        mTitleTextView.setText("设置");
    }

    /**
     * 初始化所有控件
     */
    private void initView() {
        sp = getSharedPreferences("config",MODE_PRIVATE);
        mBackLayout = (LinearLayout) findViewById(R.id.tv_information_back);
        mTitleTextView = (TextView) findViewById(R.id.tv_title_name);
        mUpdatePWdTextView = (TextView) findViewById(R.id.tv_setting_updatePWD);
        mCacheSizeTextView = (TextView) findViewById(R.id.tv_cacheSize);
        mClearCacheTextView = (TextView)findViewById(R.id.tv_setting_clearCache);
        mPushDND = (SlideSwitchView) findViewById(R.id.pushDND);
        layout = (LinearLayout) findViewById(R.id.ll_setting_updatePWD);

        //初始化判断是否需要推送
        boolean  isPush =   sp.getBoolean("isPush",true);
        // initView runs before setListener, so this starting state is set before the change
        // listener is attached.
        mPushDND.setSlideState(isPush);

        //判断是否是第三方登录 是就不显示更改密码的Layout
        if (sp.getBoolean("thirdLogin", false)){
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * 给界面上的控件添加监听
     */
    private void setListener() {
        mBackLayout.setOnClickListener(this);
        mUpdatePWdTextView.setOnClickListener(this);
        mClearCacheTextView.setOnClickListener(this);
        // Each toggle saves the new state locally first and then reports it to the server. The
        // server's flag is the inverse of the switch: on is stored as true and sent as "0", off is
        // stored as false and sent as "1". The local value is kept even if the request fails;
        // onError only says so.
        mPushDND.setOnSlideStateChangedListener(new SlideSwitchView.OnSlideStateChangedListener() {
            @Override
            public void OnSlideStateChanged(boolean state) {
                // This local sp shadows the field but opens the same "config" file.
                SharedPreferences sp = getSharedPreferences("config",MODE_PRIVATE);
                String token = sp.getString("session",null);
                String isPush;
                Callback.CommonCallback<String> pushDNDCallback  = new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The raw server response is shown as the toast text.
                        Toast.makeText(SettingActivity.this,result,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Toast.makeText(SettingActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                };
                if(state){
                    Toast.makeText(SettingActivity.this,"按钮是打开了！",Toast.LENGTH_SHORT).show();
                    isPush = "0";   //服务器接口规定0 为接受
                    editor = sp.edit();
                    editor.putBoolean("isPush",true);
                    editor.commit();
                }else{
                    Toast.makeText(SettingActivity.this,"按钮是关闭了！",Toast.LENGTH_SHORT).show();
                    isPush = "1";  //服务器接口规定1 为不接受
                    editor = sp.edit();
                    editor.putBoolean("isPush",false);
                    editor.commit();
                }
                //向服务器提交用户接收消息的信息
                DMHttpManager.getManager().setPush(token,isPush,pushDNDCallback);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_setting_updatePWD:
                Intent intent = new Intent(this,UpdatePWDActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_setting_clearCache:
                // Skips clearing when the last counted size is exactly "0KB".
                if("0KB".equals(size)){
                    Toast.makeText(this,"没有可清除的缓存",Toast.LENGTH_SHORT).show();
                    break;
                }
                // Clearing and the recount run on the main thread here, unlike the first count in
                // onCreate.
                DataCleanManager.clearAllCache(this);
                try {
                    size = DataCleanManager.getTotalCacheSize(this);
                    mCacheSizeTextView.setText(size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_information_back:
                this.finish();
            default:
                break;
        }
    }
}
