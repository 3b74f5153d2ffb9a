/*
 * Shows the summary after a broadcast ends: how long it ran, how many viewers it drew and how many
 * rice it earned, with the host's picture in a rounded frame. All four values come in as string
 * extras; the duration is whole seconds and is split into hours, minutes and seconds for display.
 */
package it.cloud.dami.viewpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class SendLiveEndActivity extends Activity {
	TextView end_time, end_count, end_rice;
	ImageView send_end_head;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Seconds as text, turned into an int below.
		String  time = intent.getStringExtra("time");
		String count = intent.getStringExtra("count");
		String rice = intent.getStringExtra("rice");
		String image = intent.getStringExtra("image");
		// The layout is set before any findViewById call so the lookups find their views.
		setContentView(R.layout.activity_send_end);
		
		// The head image stands in for an empty or failed picture URI, defaulthead shows while
		// loading, and the picture is drawn with rounded corners of 300.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.head)
		.showImageOnFail(R.mipmap.head)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.showImageOnLoading(R.mipmap.defaulthead)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(300))
		.build();
		end_time = (TextView) findViewById(R.id.end_time);
		end_count = (TextView) findViewById(R.id.end_count);
		end_rice = (TextView) findViewById(R.id.end_rice);
		send_end_head = (ImageView) findViewById(R.id.send_end_head);
		ImageLoader.getInstance().displayImage(image, send_end_head,options);
		// A missing or non-numeric time makes parseInt throw here.
		Integer tim = Integer.parseInt(time);
		Log.e("teimeend", ""+tim);
		// For 3725 seconds: h = 1, m = (3725 − 3600) / 60 = 2, s = 3725 % 60 = 5, shown as
		// 1小时2分钟5秒.
		if(tim >= 3600){
			int h = tim/3600;
			int m = (tim-h*3600)/60;
			int s = tim%60;
			end_time.setText("本次直播时长 "+h+"小时"+m+"分钟"+s+"秒");
		}else if (tim >= 60) {
			int m = tim / 60;
			int s = tim % 60;
			end_time.setText("本次直播时长 " + m + "分钟" + s + "秒");
		}else {
			end_time.setText("本次直播时长 " + tim + "秒");	
		}
		
		// Count and rice are shown exactly as received, with no parsing.
		end_count.setText("吸引了 " + count + "位观众");
		end_rice.setText("收获了" + rice + "米粒");

	}

	/**
	 * Closes the summary; the View parameter gives it the signature of a click handler.
	 */
	public void back(View v) {
		finish();
	}
}
