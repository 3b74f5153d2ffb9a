/*
 * Shows the signed-in user's profile page inside the home screen and keeps it in step with profile
 * edits. initData inflates the layout and calls initButton, which finds the views and loads the
 * "config" preferences. It then calls setListener and, if "isLogin" is set, getData, which fetches
 * the profile through DMHttpManager.lookInfo. The avatar URL is shown in the round image and
 * blurred into the header background by MyTask and bitmapBlur. Taps open feature screens when
 * signed in, or a login prompt dialog otherwise. Dragging the scroll view stretches the header and
 * avatar, and EventBus events deliver a newly picked avatar or edited profile fields.
 */
package it.cloud.dami.viewpage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelsarix.beard.video.FlvRtmpSender;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ypy.eventbus.EventBus;

import it.cloud.dami.HomeActivity;
import it.cloud.dami.base.BaseView;
import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.custom.CustomScrollView;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.BlurImageview;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.SelectPicPopupWindow;
import it.cloud.dami.tools.UploadQiNiuBean;
import it.cloud.dami.tools.UploadQiNiuFile;
import it.cloud.dami.viewpage.personal.EditInformationActivity;
import it.cloud.dami.viewpage.personal.MessageActivity;
import it.cloud.dami.viewpage.personal.MyAttentionActivity;
import it.cloud.dami.viewpage.personal.MyFansActivity;
import it.cloud.dami.viewpage.personal.RankingListActivity;
import it.cloud.dami.viewpage.personal.RechargeActivity;
import it.cloud.dami.viewpage.personal.SettingActivity;
import it.cloud.dami.viewpage.personal.income.IncomeActivity;

import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

public class UserMain extends BaseView implements OnClickListener {
    private CustomScrollView mScrollView;
    /**
     * Raw screen Y of the last touch point handled; each move event measures its delta from here
     * and then moves this anchor to the current point.
     */
    private float y;
    private float currentY;
    /**
     * True after ACTION_UP, so the next ACTION_MOVE re-anchors y before computing a delta. This
     * covers a drag whose ACTION_DOWN never reached the listener.
     */
    public  boolean isUp = true;
    /**
     * Natural header height measured once in initButton. The drag handler lets the header grow up
     * to this value and shrink to 85% of it.
     */
    private int height;
    /**
     * Avatar height measured in initButton, alongside the header height.
     */
    private int imageViewHeight;
    private Button mFocusButton;
    private Button mFansButton;
    private Button mRechargeButton;
    private Button mIncomeButton;
    private Button mSettingButton;
    private ImageView mMessageImageView;
    private View user_view;
    private RelativeLayout mRelativeLayout;
    private CircleImageView mUserHeadImageView;
    private ImageView mNoticeImageView;
    private ImageView mClickHeadImageView;
    private ImageView mModificationImageView;
    private SharedPreferences sp;
    private TextView mNickNameTextView;
    private TextView mDecTextView;
    private LogineduserDao logineduserDao;
    private TextView mLogOffButton;
    private ImageView mSexImageView;
    private ImageView mChatsImageView;
    /**
     * Latest blurred header drawable, written on a worker thread in bitmapBlur and passed to the
     * UI thread in a Message.
     */
    private Drawable blurredBackground;
    public UserMain(Context context) {
        super(context);
    }

    @Override
    public void initData() {
        getRechargeConfig();
        // Hides the shared title bar in the base view's root, since this page draws its own
        // header.
        LinearLayout mLinearLayout = (LinearLayout) rootView.findViewById(R.id.menu_title);
        mLinearLayout.setVisibility(View.GONE);
        // Clears whatever page the shared frame held before the profile layout is added at the end
        // of initData.
        frame.removeAllViews();
        ((HomeActivity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        user_view = View.inflate(mContext,R.layout.user_layout,null);
        // Must run before setListener and before the login check below, because it assigns both
        // the view fields and sp.
        initButton();
        setListener();
        // Signed-out users see placeholder text: the name becomes a login prompt, sex and
        // signature are hidden, and the log-off control is relabelled as a login button.
        if (sp.getBoolean("isLogin",false)){
            getData();
        }else {
            mNickNameTextView.setText("点击登录");
            mSexImageView.setVisibility(View.GONE);
            mDecTextView.setVisibility(View.GONE);
            mLogOffButton.setText("立即登录");
        }
        frame.addView(user_view);
    }

    /**
     * Server user id, read from the local logged-in user record in getData. It is later sent as a
     * string when requesting and performing the avatar upload.
     */
    private int uid;

    /**
     * Session token from the "session" preference, used by the avatar upload in onEvent(Bitmap).
     */
    private String token;
    private void getRechargeConfig(){
        CommonCallback<String> lookInfoCallback = new CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
     * Looks up the stored account under "admin", finds its local record to get the uid, then
     * requests the profile. It assumes the DAO finds a record for that account; a null result
     * would fail at getUid.
     */
    private void getData() {
        String account = sp.getString("admin", null);
        token = sp.getString("session", null);
        logineduserDao = new LogineduserDao(mContext);
        LoginedUser loginedUser = logineduserDao.find(account);
        uid = loginedUser.getUid();
        CommonCallback<String> lookInfoCallback = new CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String ErrCode = object.getString("ErrCode");
                    // ErrCode "0" marks success. Any other code leaves the placeholder views as
                    // laid out, and parse errors are only printed.
                    if ("0".equals(ErrCode)){
                        JSONObject user = object.getJSONObject("user");
                        final String image = user.getString("Image");
                        String NickName = user.getString("NickName");
                        String Sex = user.getString("Sex");
                        String Signature = user.getString("Signature");
                        mNickNameTextView.setText(NickName);
                        mDecTextView.setText(Signature);
                        // An empty Image string means there is no avatar. Otherwise MyTask
                        // downloads the same URL to blur it into the header, while ImageLoader
                        // fills the round avatar view directly.
                        if (!"".equals(image)){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MyTask task = new MyTask();
                                    task.execute(image);
                                }
                            }).start();
                            ImageLoader.getInstance().displayImage(image,mUserHeadImageView);
                            // Stores the avatar URL in the local logged-in user record.
                            logineduserDao.update("image",image);
                        }
                        // Only "1" switches to the male icon; any other value keeps whatever sex
                        // icon the layout sets.
                        if ("1".equals(Sex)){
                            mSexImageView.setImageResource(R.mipmap.user_sex_male);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test2", "失败");
            }
            @Override
            public void onCancelled(CancelledException cex) {}
            @Override
            public void onFinished() {}
        };
        // The callback runs when the response arrives, so the name, signature and avatar fill in
        // after initData has already added the view.
        DMHttpManager.getManager().lookInfo(uid, lookInfoCallback);
    }

    private void initButton() {
        //获取通过view来获取组件即可
        mFocusButton = (Button) user_view.findViewById(R.id.btn_user_focus);
        mFansButton = (Button) user_view.findViewById(R.id.btn_user_fans);
        mRechargeButton = (Button) user_view.findViewById(R.id.btn_user_recharge);
        mIncomeButton = (Button) user_view.findViewById(R.id.btn_user_income);
        mSettingButton = (Button) user_view.findViewById(R.id.btn_user_setting);
        mLogOffButton = (TextView) user_view.findViewById(R.id.btn_user_logOff);
        mScrollView = (CustomScrollView) user_view.findViewById(R.id.sv_user_scrollView);
        mUserHeadImageView = (CircleImageView) user_view.findViewById(R.id.iv_user_userHead);
        mRelativeLayout = (RelativeLayout) user_view.findViewById(R.id.rl_user_relativeLayout);
        mModificationImageView = (ImageView) user_view.findViewById(R.id.iv_user_modification);
        mMessageImageView = (ImageView) user_view.findViewById(R.id.iv_user_message);
        mNoticeImageView = (ImageView) user_view.findViewById(R.id.iv_user_notice);
        mClickHeadImageView = (ImageView) user_view.findViewById(R.id.iv_user_userHeadClick);
        mChatsImageView = (ImageView) user_view.findViewById(R.id.iv_user_chats);
        mNickNameTextView = (TextView) user_view.findViewById(R.id.tv_user_userName);
        mDecTextView = (TextView) user_view.findViewById(R.id.tv_user_userDec);
        mSexImageView = (ImageView) user_view.findViewById(R.id.iv_user_sex);
        sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Measuring with UNSPECIFIED specs gives the natural size before any layout pass, when
        // getHeight would still be 0. The header's measured height becomes the stretch ceiling.
        mRelativeLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = mRelativeLayout.getMeasuredHeight();
        mUserHeadImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        imageViewHeight = mUserHeadImageView.getMeasuredHeight();
    }

    /**
    *按钮添加监听

    */
    private void setListener() {
        mFocusButton.setOnClickListener(this);
        mFansButton.setOnClickListener(this);
        mRechargeButton.setOnClickListener(this);
        mIncomeButton.setOnClickListener(this);
        mSettingButton.setOnClickListener(this);
        mMessageImageView.setOnClickListener(this);
        mLogOffButton.setOnClickListener(this);
        mModificationImageView.setOnClickListener(this);
        mClickHeadImageView.setOnClickListener(this);
        mChatsImageView.setOnClickListener(this);
        mNickNameTextView.setOnClickListener(this);
        // The drag behaviour of the header is attached here together with the click listeners.
        setScrollViewListener();
    }

    @Override public void onClick(View v) {
        // One Intent is shared by every branch, including the dialog button listeners below, which
        // set its target only when pressed.
        final Intent intent = new Intent();
        // The login flag is read on each tap, so the same control either opens its screen or shows
        // the login prompt.
        if (sp.getBoolean("isLogin",false)){
            switch (v.getId()) {
                case R.id.btn_user_focus:
                    intent.setClass(mContext, MyAttentionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.btn_user_fans:
                    intent.setClass(mContext, MyFansActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.btn_user_recharge:
                    intent.setClass(mContext, RechargeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.btn_user_income:
                    intent.setClass(mContext, IncomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.btn_user_setting:
                    intent.setClass(mContext, SettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.btn_user_logOff:

                    // The confirm dialog reuses the not-logged-in tip layout, relabelling its two
                    // buttons as cancel and confirm and giving it a log-out title.
                    final View logOffView = LayoutInflater.from(mContext).inflate(R.layout.no_login_tip_layout,null);
                    TextView goLook = (TextView) logOffView.findViewById(R.id.tv_no_login_tip_golook);
                    TextView goLogin = (TextView) logOffView.findViewById(R.id.tv_no_login_tip_gologin);
                    TextView title = (TextView) logOffView.findViewById(R.id.tv_no_login_tip_title);
                    goLook.setText("取消");
                    goLogin.setText("确定");
                    title.setText("退出登录");
                    final Dialog dialog = new Dialog(mContext,R.style.SampleThemeLight);
                    dialog.setContentView(logOffView);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    goLook.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    goLogin.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming log-out clears the login flags and session. commit writes
                            // synchronously, so the cleared values are saved before the activity
                            // is finished.
                            sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
                            SharedPreferences.Editor et = sp.edit();
                            et.putBoolean("isLogin", false);
                            et.putBoolean("thirdLogin", false);
                            et.putString("session", null);
                            et.commit();
                            // The account key is kept in preferences and only used here to delete
                            // its local user record.
                            String admin = sp.getString("admin", null);
                            LogineduserDao logineduserDao = new LogineduserDao(mContext);
                            logineduserDao.delete(admin);
                            intent.setClass(mContext, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                            // This view may have registered with EventBus from the edit or avatar
                            // branches. It is unregistered before HomeActivity finishes so it
                            // receives no further events.
                            if (EventBus.getDefault().isRegistered(UserMain.this)) {
                                EventBus.getDefault().unregister(UserMain.this);
                            }
                            ((HomeActivity)mContext).finish();
                        }
                    });
                    dialog.show();
                    //需要退出登录
                    break;
                case R.id.iv_user_modification:

                    //修改资料并注册事件
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                    intent.setClass(mContext, EditInformationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.iv_user_message:
                    // Opening messages hides the notice badge.
                    mNoticeImageView.setVisibility(View.GONE);
                    intent.setClass(mContext, MessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);

                    break;
                case R.id.iv_user_chats:
                    //排行榜点击
                    intent.setClass(mContext, RankingListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    break;
                case R.id.iv_user_userHeadClick:
                    // Registers for the picked avatar, which arrives in onEvent(Bitmap). Unlike
                    // the other screens, this one is started with FLAG_ACTIVITY_NEW_TASK.
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                    intent.setClass(mContext, SelectPicPopupWindow.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    
                    break;
            }
        }else {
            switch (v.getId()) {
                // While signed out, tapping the nickname, which reads as a login prompt, opens
                // MainActivity at once and closes the home activity.
                case R.id.tv_user_userName:
                    intent.setClass(mContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    ((HomeActivity)mContext).finish();
                    break;
                case R.id.btn_user_focus:
                case R.id.btn_user_fans:
                case R.id.btn_user_recharge:
                case R.id.btn_user_income:
                case R.id.btn_user_setting:
                case R.id.iv_user_modification:
                case R.id.iv_user_message:
                case R.id.iv_user_chats:
                case R.id.iv_user_userHeadClick:
                case R.id.btn_user_logOff:

                    // Every other control shows the login prompt dialog. Its cancel button only
                    // dismisses it; its login button opens MainActivity and finishes HomeActivity.
                    View view = LayoutInflater.from(mContext).inflate(R.layout.no_login_tip_layout,null);
                    TextView goLook = (TextView) view.findViewById(R.id.tv_no_login_tip_golook);
                    TextView goLogin = (TextView) view.findViewById(R.id.tv_no_login_tip_gologin);
                    final Dialog dialog = new Dialog(mContext,R.style.SampleThemeLight);
                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    goLook.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    goLogin.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent.setClass(mContext, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                            ((HomeActivity)mContext).finish();
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    }
    /*
    *eventbus收到相应消息
    */

    public void onEvent(Bitmap bit){
        // A null bitmap is ignored. Otherwise the avatar and blurred header update at once, and
        // then the picture is saved and uploaded.
        if (bit != null){
            //拿到bitmap就可以通过七牛云及服务器的设置进行显示了
            mUserHeadImageView.setImageBitmap(bit);
            bitmapBlur(bit);
            try {
                // The JPEG is written at quality 100 and the stream is closed before the token
                // request. The upload in the callback reads this same external-storage path. An
                // IOException skips the request entirely.
                FileOutputStream head = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/HeadOfFS.jpeg");
                bit.compress(Bitmap.CompressFormat.JPEG, 100, head);
                head.close();
                sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
                CommonCallback<String> lookInfoCallback = new CommonCallback<String>(){
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            String ErrCode = object.getString("ErrCode");
                            // On ErrCode "0", Gson maps the whole response into UploadQiNiuBean,
                            // which UploadQiNiuFile.uploadFile uses along with the uid, session
                            // token and saved file path.
                            if ("0".equals(ErrCode)){
                                Gson gson = new Gson();
                                UploadQiNiuBean uploadQiNiuBean = gson.fromJson(result, UploadQiNiuBean.class);
                                UploadQiNiuFile.uploadFile(""+uid,token,Environment.getExternalStorageDirectory().getPath()+"/HeadOfFS.jpeg",uploadQiNiuBean);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.e("test2", "失败");
                    }
                    @Override
                    public void onCancelled(CancelledException cex) {}
                    @Override
                    public void onFinished() {
                    }
                };
                // Uses the uid and token that getData stored, so it relies on getData having run
                // in this session.
                DMHttpManager.getManager().getQiNiuToken(token,""+uid,1,lookInfoCallback);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
    *修改资料后 eventbus发出收到的信息
    */
    public void onEvent(HashMap<String,String> map){
        // Expects the keys "nickName", "sign" and "sex". "男" selects the male icon; any other
        // value, or a missing key, selects the female icon.
        mNickNameTextView.setText(map.get("nickName"));
        mDecTextView.setText(map.get("sign"));
        if ("男".equals(map.get("sex"))){
            mSexImageView.setImageResource(R.mipmap.user_sex_male);
        }else {
            mSexImageView.setImageResource(R.mipmap.user_sex_female);
        }
    }

    /**
    * scrollView的监听
    */
    private void setScrollViewListener() {
        //通过触摸事件来拖动屏幕进行操作
        mScrollView.setOnTouchListener(new OnTouchListener() {
        @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each move adds its delta to the header height. Upward drags are negative and
                // downward drags positive. Returning false lets the scroll view keep scrolling as
                // usual.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        //获取当前原始
                        y = event.getRawY();
                        isUp = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getAction() == MotionEvent.ACTION_MOVE ) {
                            mScrollView.requestDisallowInterceptTouchEvent(false);
                        } else {
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                        // If no ACTION_DOWN set the anchor, the first move only anchors, giving a
                        // delta of 0 and changing nothing.
                        if (isUp) {
                            y = event.getRawY();
                            isUp = false;
                        }
                        currentY = event.getRawY();
                        // The delta is per event because y moves to currentY each time. For
                        // example, raw Y going from 500 to 512 gives 12.
                        int deltaY = (int) (currentY - y);
                        if (deltaY > 0) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (mRelativeLayout.getHeight()+deltaY));
                            // Growth is refused past the natural height. With height 400 and a
                            // current height of 395, a delta of 10 would reach 405, so the anchor
                            // moves and the event is consumed without resizing.
                            if (mRelativeLayout.getHeight()+deltaY > height){
                                y = currentY;
                                return true;
                            }
                            // The header and the avatar change by the same delta, so they grow and
                            // shrink together.
                            mRelativeLayout.setLayoutParams(params);
                            scaleHead(deltaY);
                        } else if (deltaY < 0) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (mRelativeLayout.getHeight()+deltaY));
                            // Shrinking stops at 85% of the natural height. With height 400 the
                            // floor is 340, so a current height of 350 with a delta of -20 (giving
                            // 330) is refused and consumed.
                            if (mRelativeLayout.getHeight()+deltaY < (height*0.85)){
                                y = currentY;
                                return true;
                            }
                            mRelativeLayout.setLayoutParams(params);
                            scaleHead(deltaY);
                        }
                        y = currentY;
                        break;
                    // Marks the gesture as over, so the next drag re-anchors on its first move.
                    case MotionEvent.ACTION_UP:
                        isUp = true;
                        break;
                }
            return false;
            }
        });
    }
    /**
    *拖动时按deltaY缩放头像及头像点击区域

    */
    public void scaleHead(int deltaY) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mUserHeadImageView.getWidth() + deltaY, mUserHeadImageView.getWidth() + deltaY);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // The avatar keeps horizontal centring and a fixed 155-pixel top offset, because a new params
    // object replaces its old rules.
    params.topMargin = 155;
    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(mClickHeadImageView.getWidth() + deltaY, mClickHeadImageView.getWidth() + deltaY);
    // The tap area stays centred in its parent so it covers the resized avatar.
    params1.addRule(RelativeLayout.CENTER_IN_PARENT);
    mUserHeadImageView.setLayoutParams(params);
    mClickHeadImageView.setLayoutParams(params1);
    }

    /**
     * Downloads an image URL off the UI thread and hands the decoded bitmap to bitmapBlur on the
     * UI thread.
     */
    public class MyTask extends AsyncTask<String, Integer, Bitmap> {
        //1.后台处理执行后 加载结果展示到UI
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            //bitmap即为该任务的返回值，显示到ui
            super.onPostExecute(bitmap);
            if (bitmap!=null){
                bitmapBlur(bitmap);
            }
        }
        //2.后台任务主要逻辑，在子线程执行
        //参数为后台任务中传递的参数：String......，返回值：返回任务类的返回值类型：Bitmap
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm=null;
            try {
                // Only the first argument is used. Any failure, such as a bad URL, connection
                // error or undecodable data, is swallowed and yields null, which onPostExecute
                // skips.
                URL aURL=new URL(params[0]);//获取第一个参数传递的值
                HttpURLConnection conn=(HttpURLConnection)aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is=conn.getInputStream();
                bm= BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e){
            }
            return bm;
        }
    }
    /**
     * Blurs on a worker thread and sets the result as the header background on the thread that
     * created mHandler. Its callers, onPostExecute and onEvent, run on the UI thread.
     */
    public void bitmapBlur(final Bitmap bitmap){
        if (bitmap  != null){
            // A new Handler replaces the field on each call. The worker reads the field when it
            // sends, so its message goes to whichever handler is current then.
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1){
                        mRelativeLayout.setBackground((Drawable) msg.obj);
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final long t1 = System.nanoTime();
                    // Chooses the blur routine by bytes per row. A 100-pixel-wide bitmap with 4
                    // bytes per pixel has 400 row bytes and uses FlvRtmpSender.Blur. A
                    // one-byte-per-pixel bitmap of the same width has 100 row bytes and uses
                    // BlurImageview.
                    if (bitmap.getRowBytes()>bitmap.getWidth()){
                        blurredBackground = FlvRtmpSender.Blur(bitmap,20,3);
                    }else {
                        blurredBackground = BlurImageview.BlurImages(bitmap,mContext);
                    }
                    // Logs how long the blur took in nanoseconds, along with the bitmap size.
                    Log.e("11111111","111111111 - "+ (System.nanoTime()-t1)+", "+bitmap.getWidth()+"x"+bitmap.getHeight());
                    final Message message = Message.obtain();
                    message.obj = blurredBackground;
                    // what = 1 is the only code the handler acts on, setting the drawable in obj
                    // as the header background.
                    message.what = 1;
                    mHandler.sendMessage(message);
                }
            }).start();
        }
    }
    public int i;
    /**
     * Handler created in bitmapBlur that applies blurred backgrounds on the UI thread.
     */
    private Handler mHandler;
}
