/*
 * Runs the screen shown before a live broadcast: the user enters a title, toggles location, shares
 * and picks a cover picture. Going live stops the location service and passes the screen size and
 * title on to SendLiveActivity. The cover picture comes back through EventBus into
 * onEventMainThread. That method writes the picture to cover.jpeg on external storage, asks the
 * server for an upload token, and uploads the file once the token arrives. The "config"
 * preferences supply the session and the "admin" key used to look up the logged-in user.
 */
package it.cloud.dami.viewpage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.ypy.eventbus.EventBus;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.services.LocationService;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.SelectPicPopupWindow;
import it.cloud.dami.tools.UploadQiNiuBean;
import it.cloud.dami.tools.UploadQiNiuFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;

public class ReadyToSendActivity extends Activity implements View.OnClickListener {
	Button mActionButton;
	EditText et_action_title;
	String live_title;
	ImageView mLocationImageView, iv_action_share, upload_page,
			mShutDownImageView;
	RelativeLayout count_bg;
	boolean isLocation = false;
	/**
	 * Kept as the strings received and passed on unchanged to the live screen.
	 */
	String sWidth, sHeight;
	LogineduserDao userDao;
	SharedPreferences sp;
	private Timer timer;
	private TimerTask task;
	/**
	 * Built once so that every start and stop call targets the same service.
	 */
	Intent locationIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readytoliveactivity);
		Intent intent = this.getIntent();
		// Read under the same keys that the go-live branch writes for SendLiveActivity.
		sHeight = intent.getStringExtra("screenHeight");
		sWidth = intent.getStringExtra("screenWidth");
		locationIntent = new Intent(ReadyToSendActivity.this, LocationService.class);
		count_bg = (RelativeLayout) findViewById(R.id.count_bg);
		mShutDownImageView = (ImageView) findViewById(R.id.iv_action_shutdown);
		et_action_title = (EditText) findViewById(R.id.et_action_title);
		mActionButton = (Button) findViewById(R.id.btn_action_now);
		upload_page = (ImageView) findViewById(R.id.upload_page);
		mLocationImageView = (ImageView) findViewById(R.id.iv_action_location);
		iv_action_share = (ImageView) findViewById(R.id.iv_action_share);
		userDao = new LogineduserDao(ReadyToSendActivity.this);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		mLocationImageView.setOnClickListener(this);
		iv_action_share.setOnClickListener(this);
		upload_page.setOnClickListener(this);
		mActionButton.setOnClickListener(this);
		mShutDownImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_action_shutdown:
			// Closing without going live also stops location updates.
			stopService(locationIntent);
			finish();
			break;
		case R.id.btn_action_now:
			Log.e("sendThread", "网络直播创建");
			stopService(locationIntent);
			live_title = et_action_title.getText().toString().trim();
			// A title that is empty or only spaces becomes the fixed default text.
			if (TextUtils.isEmpty(live_title)) {
				live_title = "主播很懒，什么也没说";
			}
			Intent in = new Intent(ReadyToSendActivity.this,
					SendLiveActivity.class);
			in.putExtra("screenHeight", sHeight);
			in.putExtra("screenWidth", sWidth);
			in.putExtra("livetitle", live_title);

			startActivity(in);
			finish();
			break;
		case R.id.upload_page:
			// Registration waits until a picture is requested, and the check keeps repeated taps
			// from registering the activity twice.
			if (!EventBus.getDefault().isRegistered(ReadyToSendActivity.this)) {// 加上判断
				EventBus.getDefault().register(ReadyToSendActivity.this);
			}
			Intent intent = new Intent(ReadyToSendActivity.this,
					SelectPicPopupWindow.class);
			startActivity(intent);
			break;
			case R.id.iv_action_location:
				// Switching off stops the service and stores the fixed text 地球 under "location",
				// while switching on only starts the service. isLocation starts false, so the first tap switches location
				// on.
				if (isLocation) {
					mLocationImageView.setImageResource(R.mipmap.location);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("location","地球");
					edit.commit();
					stopService(locationIntent);
					isLocation = false;
					Toast.makeText(ReadyToSendActivity.this, "定位关", Toast.LENGTH_SHORT).show();
				} else {
					mLocationImageView.setImageResource(R.mipmap.location_press);
					Toast.makeText(ReadyToSendActivity.this, "定位开", Toast.LENGTH_SHORT).show();
					startService(locationIntent);
					isLocation = true;
				}
				break;
		case R.id.iv_action_share:
			showShare();
			break;
		default:
			break;
		}
	}

	/**
	 * 分享
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		Log.e("sharesss", "点击了");
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// The stored "admin" value is the key for the user record whose nickname goes into the
		// share text.
		LoginedUser loginedUser = userDao.find(sp.getString("admin", null));
		oks.setTitle("肥鼠直播");
		oks.setText("你丑你先睡，我美我直播。"+ loginedUser.getNickName() + "正在直播ing...");
		oks.setComment("我是测试评论文本");
		oks.setSite(getString(cn.pelsarix.beard.R.string.app_name));
		oks.show(this);
	}

	@Override
	protected void onDestroy() {
		// Registered for the cover picture; a finished screen takes no more posts.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 事件的回调
	 */
	public void onEventMainThread(Object obj) {
		// The handler takes any object, and the cast expects each event posted to this subscriber
		// to be a Bitmap.
		Bitmap bit = (Bitmap) obj;
		if (bit != null) {
			Log.e("upLoad", "接收到了" + bit.getHeight());

			try {
				// A single fixed path, so each new cover overwrites the last one.
				FileOutputStream cover = new FileOutputStream(Environment
						.getExternalStorageDirectory().getPath()
						+ "/cover.jpeg");
				// Quality 100 is the highest JPEG quality, so the cover is compressed as little as
				// possible.
				bit.compress(
						Bitmap.CompressFormat.JPEG,
						100,
						cover);
				// The stream is closed before the upload starts, so the file on disk is complete.
				cover.close();
				Log.e("upLoad",
						"开始上传----"
								+ Environment.getExternalStorageDirectory()
										.getPath() + "/cover.jpeg");

				// The token request comes first; the upload itself starts only in onSuccess, and
				// errors or cancels end the chain with nothing uploaded.
				Callback.CommonCallback<String> getQiToken = new Callback.CommonCallback<String>() {

					@Override
					public void onCancelled(Callback.CancelledException cex) {
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					@Override
					public void onFinished() {
					}

					@Override
					public void onSuccess(String result) {
						Log.e("upLoad", result);
						Gson gson = new Gson();
						// The token response JSON becomes a bean that the upload helper needs.
						UploadQiNiuBean uploadQiNiuBean = gson.fromJson(result,
								UploadQiNiuBean.class);
						// The uid and session are looked up again here, and the path matches the
						// file written above.
						UploadQiNiuFile.uploadFile(
								userDao.find(
										sp.getString("admin", null)).getUid()
										+ "",
								sp.getString("session", null),
								Environment.getExternalStorageDirectory().getPath()
										+ "/cover.jpeg", uploadQiNiuBean);

					}
				};
				// Starts the token request with the session and the user id as a string; its
				// result goes to the callback above.
				DMHttpManager.getManager().getQiNiuToken(
						sp.getString("session", null),
						userDao.find(sp.getString("admin", null)).getUid() + "",
						2, getQiToken);

			} catch (IOException e1) {
				// A failed write is only printed, and no token is requested.
				e1.printStackTrace();
			}
		}

	}
}
