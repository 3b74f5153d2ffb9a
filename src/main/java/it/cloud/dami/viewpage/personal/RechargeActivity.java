/*
 * Shows the user's coin balance and a list of recharge options fetched from the server, and starts
 * a WeChat payment when an option's button is tapped. The logged-in user is found through
 * LogineduserDao with the "admin" key of the "config" preferences. That key and the "session"
 * token are sent with both server requests. The config callback parses the JSON with Gson and
 * passes the bean to mHandler, which fills the balance text and sets an adapter over
 * rechargeItemList. Each row's button calls getPayInfo with its item id, and that callback builds
 * a PayReq from the returned WeChat fields and sends it through IWXAPI.
 */
package it.cloud.dami.viewpage.personal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.RechargeBean;
import it.cloud.dami.tools.RechargeConfigBean;

import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

import java.util.ArrayList;
import java.util.List;

public class RechargeActivity extends Activity {
    LogineduserDao userDao;
    SharedPreferences sp;

    TextView coin;
    ListView lv_cash_config;
    LinearLayout tv_information_back;
    RechargeBean rechargeBean;
    /**
     * Set from the last payment response in getPayInfo's callback, as text.
     */
    String prepayId;

    /**
     * Starts as an empty list in onCreate and is replaced by the server's item list in mHandler;
     * MyItemAdapter reads it by position.
     */
    List<RechargeConfigBean.RechargeItem> rechargeItemList;


    /**
     * A Handler made without a Looper binds to the thread that builds it, here the main thread
     * during activity construction, so the view updates below run on the UI thread. msg.obj must
     * be a RechargeConfigBean.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RechargeConfigBean rechargeConfigBean = (RechargeConfigBean) msg.obj;
            // The balance is shown as the diamond count followed by a unit label, e.g. 120 becomes
            // "120  米币".
            coin.setText(rechargeConfigBean.getDiamond()+"  米币");
            rechargeItemList = rechargeConfigBean.getItem();
            // Each message builds a new adapter, replacing any earlier one.
            MyItemAdapter adapter  = new MyItemAdapter();
            lv_cash_config.setAdapter(adapter);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is added before setContentView lays out the screen.
        getWindow().addFlags(WindowManager.LayoutParams.
                FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_recharge);
        userDao =  new LogineduserDao(this);
        sp = getSharedPreferences("config",MODE_PRIVATE);
        coin = (TextView) findViewById(R.id.coin);
        lv_cash_config = (ListView) findViewById(R.id.lv_cash_config);
        tv_information_back = (LinearLayout) findViewById(R.id.tv_information_back);
        rechargeItemList = new ArrayList<>();
        // Called after the views and the list are assigned, because the response path writes into
        // them.
        getRechargeConfig();
        tv_information_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Requests the recharge options and balance for the current user; the result reaches the UI
     * only through mHandler.
     */
    public void getRechargeConfig(){
        CommonCallback<String> rechargeConfig = new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                RechargeConfigBean rechargeConfigBean = gson.fromJson(result,RechargeConfigBean.class);
                // Only ErrCode 0 forwards the bean; any other code and onError just end silently
                // apart from logging.
                if(rechargeConfigBean.getErrCode()==0){
                    Log.e("rechargeConfig",rechargeConfigBean.getItem().get(2).getDescribe());
                    Message msg  = mHandler.obtainMessage();
                    msg.obj = rechargeConfigBean;
                    mHandler.sendMessage(msg);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("rechargeConfig","onError");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.e("rechargeConfig","onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e("rechargeConfig","onFinished");
            }
        };
        Log.e("rechargeConfig","----"+
                userDao.find(sp.getString("admin",null)).getUid());
        // The uid is turned into text by string concatenation before it is passed to the request.
        DMHttpManager.getManager().getRechargeConfig(sp.getString("session",null),
                userDao.find(sp.getString("admin",null)).getUid()+"",rechargeConfig);
    }


    /**
     * 进行充值
     * 调起微信进行支付
     */
    public void getPayInfo(String itemid){
        // The user is looked up once here and its uid reused for the request.
        LoginedUser loginedUser = userDao.find(sp.getString("admin",null));
        CommonCallback<String> rechargeCallback = new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                rechargeBean =  gson.fromJson(result,RechargeBean.class);
                // prepayId is converted to text by concatenation.
                prepayId = rechargeBean.getWeixin().getPrepayid()+"";
                Log.e("recharge",result+"请求完毕");
                IWXAPI msgApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
                PayReq request = new PayReq();
                request.appId = "YOUR_WECHAT_APP_ID";
                request.partnerId = "YOUR_WECHAT_PARTNER_ID";
                request.prepayId = rechargeBean.getWeixin().getPrepayid();
                // "Sign=WXPay" is the fixed package value the WeChat pay request uses.
                request.packageValue = "Sign=WXPay";
                request.nonceStr = rechargeBean.getWeixin().getNoncestr();
                request.timeStamp = rechargeBean.getWeixin().getTimestamp();
                request.sign = rechargeBean.getWeixin().getSign();
                // The boolean only says whether the request was handed to WeChat; it is logged and
                // not shown to the user.
                boolean b =  msgApi.sendReq(request);
                Log.e("recharge","boolean"+b);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("recharge","onError");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.e("recharge","onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e("recharge","onFinished");
            }
        };
        Log.e("recharge","------"+loginedUser.getUid());
        DMHttpManager.getManager().recharge(sp.getString("session",null),loginedUser.getUid(),itemid,rechargeCallback);
    }

    /**
     * Only the button in each row reacts to taps; getItem and getItemId return placeholders and
     * are not used for selection.
     */
    class MyItemAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return rechargeItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View view = View.inflate(RechargeActivity.this,R.layout.recharge_config_item,null);
            TextView list_item_coin = (TextView) view.findViewById(R.id.list_item_coin);
            Button list_item_cash = (Button) view.findViewById(R.id.list_item_cash);
            list_item_coin.setText(rechargeItemList.get(position).getDescribe());
            list_item_cash.setText( rechargeItemList.get(position).getMoney()+"");
            list_item_cash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final and captured, so each button pays for the item of its own
                    // row.
                    getPayInfo(rechargeItemList.get(position).getItemId());
                }
            });
            return view;
        }
    }
}
