/*
 * This is a confirmation screen for buying gold coins. It shows the price and the coin count taken
 * from the "money" and "coin" extras of the launching intent. The sure click handler only closes
 * the screen.
 */
package it.cloud.dami.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

/**
 * 微信支付
 */
public class WechatPayActivity extends Activity {
	String itemId;

	SharedPreferences sp;
	String money;
	String coin;
	TextView des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wechatpayactivity);
		Intent intent = getIntent();
		itemId = intent.getStringExtra("itemid");
		sp = getSharedPreferences("config", MODE_PRIVATE);
		
		money =intent.getStringExtra("money");
		coin = intent.getStringExtra("coin");
		
		des =  (TextView)findViewById(R.id.des) ;
		
		// A missing extra is concatenated as the text "null".
		des.setText("您将要花费"+money+"元，购买"+coin+"个金币");
	}
	
	
	public void sure(View view){
		WechatPayActivity.this.finish();
	}
	
	
}
