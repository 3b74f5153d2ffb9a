/*
 * A full-screen picker that gets a photo from the camera or the gallery, crops it to a 1000x1000
 * square, and posts the decoded Bitmap on the default EventBus before closing. Each path first
 * names a .png file on external storage from the current millisecond. It keeps that path in
 * mOutputFile and in the "config" preferences under "tempPhoto", then starts another app for a
 * result. onActivityResult routes by request code: 2 decodes the gallery crop directly, 0 chains
 * into clipPhoto, and 1 decodes the crop output.
 */
package it.cloud.dami.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.Toast;

import com.cloud.it.damiapatch.R;
import com.ypy.eventbus.EventBus;

import java.io.File;

public class SelectPicPopupWindow extends Activity implements OnClickListener {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;

	/**
	 * These are the request codes for the camera capture and for the crop that follows it; the
	 * gallery pick uses the literal 2 instead.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 0;
	private static final int REQUEST_CODE_CLIP_PHOTO = 1;
	/**
	 * This is the target file of the pick or capture in progress. It is set before each launch and
	 * read back when the result arrives, so it must still hold the same path after the other app
	 * returns.
	 */
	public File mOutputFile;
	SharedPreferences sp;

	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_head_select);

		// Stretching the window over the whole screen means touches beside the buttons land on
		// this activity.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		intent = getIntent();

		// 获取控件
		btn_take_photo = (Button) this.findViewById(R.id.btn_takePhoto);
		btn_pick_photo = (Button) this.findViewById(R.id.btn_selectPicture);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancle);
		// 设置监听
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);

		sp = getSharedPreferences("config", MODE_PRIVATE);
		// A pick in progress keeps its path when this screen is recreated.
		if (sp.getString("tempPhoto", null) != null) {
			mOutputFile = new File(sp.getString("tempPhoto", null));
		}

	}

	// 事件处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch that no child view consumed, such as one beside the buttons, closes the screen
		// without posting anything.
		finish();

		return true;
	}

	// 当activity结束时的回调函数
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Every non-OK result, a cancel included, stops here and leaves the screen open.
		if (resultCode != RESULT_OK) {
			return;
		}

		// Code 2 is the gallery pick-and-crop started in onClick. The cropped image is read from
		// mOutputFile, the path chosen when the pick started. A gallery that ignores the crop
		// extras writes no file, and nothing is posted.
		if (requestCode == 2) {

			Bitmap bm = BitmapFactory.decodeFile(mOutputFile.getAbsolutePath());
			if (bm == null) {
				ToastUtils.showToast(this, "获取图片失败");
			} else {
				Log.e("select", "获取数据完毕"+bm.getHeight());
				EventBus.getDefault().post(bm);
			}
			finish();
		}

		// Code 2 matches neither constant, so a gallery result is handled only once.
		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			onTakePhotoFinished(resultCode, data);
		} else if (requestCode == REQUEST_CODE_CLIP_PHOTO) {
			onClipPhotoFinished(resultCode, data);
		}
		
	}

	// 实现类的方法
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_selectPicture:
			try{
				String sdPath = Environment.getExternalStorageDirectory()
						.getPath();		
			// The name is the current time in milliseconds, so 12345 gives "12345.png" at the
			// storage root. Writing it to preferences before launching lets onCreate pick it up
			// again.
			mOutputFile = new File(sdPath, System.currentTimeMillis()+".png");
			sp.edit().putString("tempPhoto", mOutputFile.getPath()).commit();
			Intent intent=new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			 intent.putExtra("crop", "true");  
			    intent.putExtra("aspectX", 1);  
			    intent.putExtra("aspectY", 1);  
			    intent.putExtra("outputX", 1000);  
			    intent.putExtra("outputY", 1000);  
			    intent.putExtra("output", Uri.fromFile(mOutputFile.getAbsoluteFile()));  
			    // The extras ask the gallery for a 1:1 crop scaled to 1000x1000 and written to
			    // mOutputFile.
			    startActivityForResult(intent, 2);  
			}catch(ActivityNotFoundException e){
				
			}
	
			// When no app handles the pick, the exception is dropped and the screen stays open.
			break;


		case R.id.btn_cancle:
			finish();
			break;
		case R.id.btn_takePhoto:
			if (hasCamera()) {
				takePhoto();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 判断是否有摄像头
	 */
	private boolean hasCamera() {
		boolean result = false;
		PackageManager pm = getPackageManager();
		// A device counts as having a camera if it reports either a back or a front camera.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			Toast.makeText(this, "没找到照相机", Toast.LENGTH_SHORT).show();

		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {

		String status = Environment.getExternalStorageState();
		// 判断SD卡是否存在
		if (status.equals(Environment.MEDIA_MOUNTED)) {

			// A file is chosen and the camera started only when external storage is mounted. The
			// capture goes straight into mOutputFile through EXTRA_OUTPUT.
			String sdPath = Environment.getExternalStorageDirectory().getPath();

			mOutputFile = new File(sdPath, System.currentTimeMillis() + ".png");
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("tempPhoto", mOutputFile.getPath());
			edit.commit();
			Log.e("select", mOutputFile.getPath());
			Uri uri = Uri.fromFile(mOutputFile);
			System.out.println(uri);

			Intent newIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			newIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(newIntent, REQUEST_CODE_TAKE_PHOTO);

			return;
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 拍照完后的回调函数
	 */
	private void onTakePhotoFinished(int resultCode, Intent data) {
		// 取消拍照
		if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, "拍照取消", Toast.LENGTH_SHORT).show();
			return;
		}
		// 拍照失败
		if (resultCode != Activity.RESULT_OK) {
			Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
			return;
		}

		if (sp.getString("tempPhoto", null) == null) {
			Log.e("select", "mOutputFile");
		}
		// The path is reread from preferences, where takePhoto stored it before the camera ran.
		clipPhoto(Uri.fromFile(new File(sp.getString("tempPhoto", null))));
	}

	/**
	 * 裁剪拍下的照片
	 */
	private void clipPhoto(Uri uri) {
		// This uses the system crop action with the same 1:1, 1000x1000 settings as the gallery
		// path. Its output goes to mOutputFile's path with "png" appended, so "12345.png" becomes
		// "12345.pngpng" and the capture file itself is left as it was.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 1000);
		intent.putExtra("outputY", 1000);
		intent.putExtra("output",
				Uri.fromFile(new File(mOutputFile.getAbsoluteFile() + "png")));
		try {
			startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);
		} catch (ActivityNotFoundException e) {
			// Without a crop app, the toast shows and the screen stays open with the photo saved
			// but nothing posted.
			ToastUtils.showToast(this, "没有可裁剪图片的应用");
		}
	}

	/**
	 * 裁剪完照片的回调
	 */
	private void onClipPhotoFinished(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, "clip photo canceled", Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (resultCode != Activity.RESULT_OK) {
			Toast.makeText(this, "take photo failed", Toast.LENGTH_SHORT).show();
		}

		// This path must match the output path set in clipPhoto. A crop app may write nothing.
		Bitmap bm = BitmapFactory.decodeFile(mOutputFile.getAbsolutePath()+"png");
		if (bm == null) {
			ToastUtils.showToast(this, "获取图片失败");
		} else {
			Log.e("select", "选择图片完毕"+bm.getHeight());
			EventBus.getDefault().post(bm);
		}
		// finish runs whether or not decoding worked, so a crop that produced no file still closes
		// the screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
