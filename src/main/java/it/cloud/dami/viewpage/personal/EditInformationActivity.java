/*
 * Shows and edits the logged-in user's profile: head picture, nick name, sex, signature and
 * location. getRequestParams reads the session token and the user's uid from the "config"
 * preferences and the local user table. getData then fetches the profile through
 * DMHttpManager.lookInfo and fills the text views, and onResume fetches again so edits made on the
 * nick name, signature or city screens show on return. Sex is changed in place through a dialog
 * whose choices call updateSex with the shared callback. Head pictures arrive as Bitmap posts over
 * EventBus, and on destroy the shown nick name, sex and signature are posted as a map.
 */
package it.cloud.dami.viewpage.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ypy.eventbus.EventBus;

import it.cloud.dami.custom.AdminFailure;
import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.custom.citypicker.CityPickerActivity;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.SelectPicPopupWindow;
import it.cloud.dami.viewpage.personal.editinformation.NickNameActivity;
import it.cloud.dami.viewpage.personal.editinformation.SignatureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;

/**
 * 编辑资料界面
 *
 */
public class EditInformationActivity extends Activity implements OnClickListener{
	private LinearLayout mBackLayout;
	private TextView mTitleTextView;
	private TextView mNickNameTextView;
	private TextView mUserDesTextView;
	private TextView mUserSexTextView;
	private TextView mUserLocation;
	private CircleImageView mUserHeadImageView;
	private LinearLayout mUpdateNickName;
	private LinearLayout mUpdateSex;
	private LinearLayout mUpdateDes;
	private LinearLayout	mUserHead;
	private LinearLayout	mUpdateLocation;
	/**
	 * Logged-in user's id, looked up in getRequestParams through the "admin" preference key;
	 * lookInfo and updateSex both use it.
	 */
	private int uid;
	private String token;
	private int i;
	/**
	 * Shared handler for updateSex replies, built in getRequestParams; on success it refetches the
	 * profile and dismisses sexDialog.
	 */
	private Callback.CommonCallback<String> callback;
	/**
	 * Kept in a field so the updateSex callback can close the dialog after a successful change.
	 */
	private	Dialog sexDialog;
	/**
	 * Kept so the callback can hand the preferences to AdminFailure.runOut.
	 */
	private SharedPreferences sp;
	private boolean come = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.edit_information);
		// Must run before getData, because lookInfo sends uid, which getRequestParams sets.
		getRequestParams();
		getData();
		initView();
		setListener();
		setTitleName();
	}

	/**
	 * Requests the profile of uid and, on ErrCode "0", copies the "user" object's fields into the
	 * views. All five getString calls come before any setText, so a missing key throws
	 * JSONException before any view changes; other ErrCode values also leave the views as they
	 * were.
	 */
	private void getData() {
		Callback.CommonCallback<String> dataCallback = new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("123", result);
				try {
					JSONObject object = new JSONObject(result);
					String ErrCode = object.getString("ErrCode");
					if ("0".equals(ErrCode)){
						JSONObject user = object.getJSONObject("user");
						String image = user.getString("Image");
						String NickName = user.getString("NickName");
						String Sex = user.getString("Sex");
						String Signature = user.getString("Signature");
						String Location = user.getString("Location");
						mNickNameTextView.setText(NickName);
						mUserDesTextView.setText(Signature);
						mUserLocation.setText(Location);
						// An empty Image string skips loading, so the current picture, for example
						// one set by onEvent, stays.
						if(!"".equals(image)) {
							ImageLoader.getInstance().displayImage(image, mUserHeadImageView, MyApplication.options);
						}
						// Sex "1" shows 男; any other value, including the "0" sent by the women
						// choice, shows 女. The sex dialog later reads this text back to preselect
						// an icon.
						if ("1".equals(Sex)){
							mUserSexTextView.setText("男");
						}else {
							mUserSexTextView.setText("女");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("test2","sb");
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		};
		DMHttpManager.getManager().lookInfo(uid, dataCallback);
	}

	private void initView(){
		mBackLayout = (LinearLayout)findViewById(R.id.tv_information_back);
		mTitleTextView = (TextView)findViewById(R.id.tv_title_name);
		mNickNameTextView = (TextView)findViewById(R.id.tv_information_nickName);
		mUserDesTextView =(TextView)findViewById(R.id.tv_information_userDes);
		mUserSexTextView = (TextView)findViewById(R.id.tv_information_userSex);
		mUserHeadImageView = (CircleImageView)findViewById(R.id.iv_information_userHead);
		mUpdateNickName = (LinearLayout)findViewById(R.id.ll_updateNickName);
		mUpdateSex = (LinearLayout)findViewById(R.id.ll_updateSex);
		mUpdateDes = (LinearLayout)findViewById(R.id.ll_updateDes);
		mUserHead = (LinearLayout)findViewById(R.id.ll_userHead);
		mUpdateLocation = (LinearLayout)findViewById(R.id.ll_updateLocation);
		mUserLocation =(TextView)findViewById(R.id.tv_information_userLocation);
	}
	private void setTitleName(){
		mTitleTextView.setText("编辑资料");
	}
	private void setListener(){
		mBackLayout.setOnClickListener(this);
		mUpdateNickName.setOnClickListener(this);
		mUpdateSex.setOnClickListener(this);
		mUpdateDes.setOnClickListener(this);
		mUserHead.setOnClickListener(this);
		mUpdateLocation.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case	R.id.ll_userHead:
			// The isRegistered check keeps a repeated tap from registering the same subscriber
			// again; registration is what lets onEvent(Bitmap) receive the picture.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
			Intent intent=new Intent(this,SelectPicPopupWindow.class);
			startActivity(intent);
				break;
			case	R.id.ll_updateNickName:
				Intent intent2 = new Intent(this, NickNameActivity.class);
				// The currently shown nick name goes to NickNameActivity under the "nickname"
				// extra.
				String nickname = mNickNameTextView.getText().toString();
				intent2.putExtra("nickname",nickname);
				startActivity(intent2);
				break;
			case	R.id.ll_updateSex:
				View view  =	LayoutInflater.from(this).inflate(R.layout.choose_sex_dialog,null);
				LinearLayout manLayout = (LinearLayout) view.findViewById(R.id.ll_sex_man);
				LinearLayout womenLayout = (LinearLayout) view.findViewById(R.id.ll_sex_women);
				final ImageView manImageView = (ImageView) view.findViewById(R.id.iv_sex_man);
				final ImageView womenImageView = (ImageView) view.findViewById(R.id.iv_sex_women);
				// Preselection follows the displayed text: "男" marks the man icon, anything else
				// marks the women icon.
				if ("男".equals(mUserSexTextView.getText().toString())){
					manImageView.setSelected(true);
					womenImageView.setSelected(false);
				}else {
					manImageView.setSelected(false);
					womenImageView.setSelected(true);
				}
				sexDialog = new Dialog(this,R.style.SampleThemeLight);
				sexDialog.setContentView(view);
				sexDialog.setCanceledOnTouchOutside(true);
				sexDialog.setCancelable(true);
				sexDialog.show();
				// The row layouts and the icons get the same behaviour: mark the choice locally,
				// then send "1" for man or "0" for woman. The dialog stays open until the callback
				// sees ErrCode "0".
				manLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						manImageView.setSelected(true);
						womenImageView.setSelected(false);
						DMHttpManager.getManager().updateSex(token,uid,"1",callback);
					}
				});
				womenLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						manImageView.setSelected(false);
						womenImageView.setSelected(true);
						DMHttpManager.getManager().updateSex(token,uid,"0",callback);
					}
				});
				manImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						manImageView.setSelected(true);
						womenImageView.setSelected(false);
						DMHttpManager.getManager().updateSex(token,uid,"1",callback);
					}
				});
				womenImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						manImageView.setSelected(false);
						womenImageView.setSelected(true);
						DMHttpManager.getManager().updateSex(token,uid,"0",callback);
					}
				});
				break;
			case	R.id.ll_updateLocation:
				Intent intent3=new Intent(this, CityPickerActivity.class);
				startActivity(intent3);
				break;
			case	R.id.ll_updateDes:
				Intent intent4 = new Intent(this,SignatureActivity.class);
				String signature = mUserDesTextView.getText().toString();
				intent4.putExtra("signature",signature);
				startActivity(intent4);
				break;
			case	R.id.tv_information_back:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * EventBus subscriber for Bitmap posts, active once the head row has registered this activity.
	 * A null bitmap is ignored. The next getData may replace the picture with the server's image
	 * if Image is non-empty.
	 */
	public	void	onEvent(Bitmap bit) {
		if (bit != null) {
			mUserHeadImageView.setImageBitmap(bit);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered for the head picture; a finished screen takes no more posts.
		EventBus.getDefault().unregister(this);
		// Keys are nickName, sex and sign; sex is posted as the displayed text 男 or 女, not as the
		// "1"/"0" code.
		Map<String,String> map = new HashMap<>();
		map.put("nickName",mNickNameTextView.getText().toString());
		map.put("sex",mUserSexTextView.getText().toString());
		map.put("sign",mUserDesTextView.getText().toString());
		EventBus.getDefault().post(map);
	}
	/**
	 * Reads "admin" and "session" from "config" and relies on LogineduserDao.find returning a user
	 * for that admin value to get uid.
	 */
	public void getRequestParams(){
		sp = getSharedPreferences("config", MODE_PRIVATE);
		String admin = sp.getString("admin", null);
		token = sp.getString("session", null);
		LogineduserDao logineduserDao = new LogineduserDao(this);
		LoginedUser loginedUser = logineduserDao.find(admin);
		uid = loginedUser.getUid();
		callback = new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("test1", result);
				try {
					JSONObject object = new JSONObject(result);
					String ErrCode = object.getString("ErrCode");
					// On "0" the profile is fetched again so the sex text matches the server, then
					// the dialog closes.
					if ("0".equals(ErrCode)) {
					getData();
					sexDialog.dismiss();
					} else if ("24".equals(ErrCode)) {
						AdminFailure.getInstance().runOut(EditInformationActivity.this,sp);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("test2", "失败");
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start as well, so a second lookInfo follows the one from onCreate.
		getData();
	}
}
