/*
 * Shows the picture whose URI arrives in the intent's "image" extra as a rounded image, and closes
 * itself through back.
 */
package it.cloud.dami.viewpage.homevp.videolive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class VideoLiveEnd extends Activity {
	
	ImageView video_end_head;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives null, which the loader treats as an empty URI and answers with the
		// head drawable.
		String image  = getIntent().getStringExtra("image");
		setContentView(R.layout.activity_live_end);
		video_end_head = (ImageView) findViewById(R.id.video_end_head);
		// RoundedBitmapDisplayer(300) rounds corners with a 300-pixel radius; defaulthead shows
		// while the image loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.head) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.mipmap.head) // 设置图片加载/解码过程中错误时候显示的图片
		.resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
		.cacheOnDisk(true) // 缓存到磁盘
		.showImageOnLoading(R.mipmap.defaulthead).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(300)) // 圆角显示
		.build(); // 构建完成

		ImageLoader.getInstance().displayImage(image, video_end_head,options );
		
	}
	
	
	/**
	 * Has the public void form taking a View that an android:onClick layout attribute needs.
	 */
	public void back(View v) {
		this.finish();
		
	}

}
