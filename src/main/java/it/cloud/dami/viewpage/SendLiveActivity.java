/*
 * Runs the broadcaster's side of a live show. It asks the server to create a stream, pushes camera
 * frames to an RTMP sender, then starts a room, joins its WebSocket chat and shows chat, gifts,
 * likes and the audience. Startup is a chain of callbacks: createSendLive, then initLiveStream,
 * then startSendLive, then getInternetMes, and roomId, chatList and the chat client exist only
 * once that chain has succeeded. Socket messages are parsed by processChatData and reach the views
 * through mHandler, whose message 4 also drives a repeating 2.5 second tick that plays queued
 * gifts and refreshes the audience. Ending the live and the re-login dialog stop the stream and
 * clear mHandler, which also ends the tick; surface teardown only stops the stream and the camera.
 */
package it.cloud.dami.viewpage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelsarix.beard.jni.DamiPrettyNative;
import cn.pelsarix.beard.video.FlvRtmpSender;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ypy.eventbus.EventBus;

import it.cloud.dami.custom.SurfaceViewByLei;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.http.DMUrlConfig;
import it.cloud.dami.services.LocationService;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.CreateLiveBean;
import it.cloud.dami.tools.EndSendBean;
import it.cloud.dami.tools.ErrorCodeBean;
import it.cloud.dami.tools.GiftConfigBean;
import it.cloud.dami.tools.GiftSendBean;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.LoginedUserBean;
import it.cloud.dami.tools.MessageBean;
import it.cloud.dami.tools.PrivateChatActivity;
import it.cloud.dami.tools.RoomuserBean;
import it.cloud.dami.tools.StartLiveBean;
import it.sephiroth.android.library.widget.HListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

/**
 * Implements Camera.PreviewCallback so that onPreviewFrame receives each camera frame, and serves
 * as the one click listener for the controls, so onClick dispatches on the view id.
 */
public class SendLiveActivity extends Activity implements View.OnClickListener, Camera.PreviewCallback {
    EditText et;
    ListView lv;
    RelativeLayout re_rice;
    RelativeLayout re_star;
    LinearLayout ll_bt;
    TextView tv_finish;
    TextView video_crowd_number;
    HListView hs;
    SharedPreferences sp;
    InstantClient instantClient;
    ArrayList<MessageBean> chatList;
    MyAdapter adapter;
    LogineduserDao userDao;
    LinearLayout left_gift, high_present;             //礼物布局
    RelativeLayout iv_star;                       //评论点赞
    /**
     * Recreated by each playGift or playTopgift call. mHandler reads tasl to tell whether a normal
     * gift is still sliding in, so tasl stays null until the first normal gift plays.
     */
    ObjectAnimator tasl, tasg, tasn, tastopy, tastopx;   //属性
    AnimatorSet giftleftam, gifttopset;                      //礼物动画
    ImageView right_gift_num;                             //礼物数量
    ImageView right_gift_rose;                                //礼物本身
    ImageView sender_gift_head;                          //送礼物的人的头像
    TextView sender_gift_name;                       //送礼物人的名字
    TextView gift_name;                               //礼物名字
    TextView present_title, hostrice;                        //赠送高级礼物标题//主播收益
    ImageView present_img;                                     //赠送高级礼物图片
    View user_dia;
    RelativeLayout.LayoutParams paras;                        //布局属性
    DisplayImageOptions options;                                     //图片显示本地
    float screenHeight, screenWidth;                                  //屏幕宽高
    String title;
    TextView re_add;
    String pull_url;
    private Button send;
    List<GiftSendBean> sendGiftList, sendTopGiftList;                       //赠送礼物和高级礼物的列表
    List<GiftConfigBean.GiftBean> giftBeanList;                             //礼物列表
    RoomuserBean roomuserbean;
    /**
     * isFocus is one flag shared by every user popup; isFocus() and the follow callbacks overwrite
     * it, so it holds the answer for the last user queried, not a per-user state.
     */
    boolean isVoice = true, isFocus = false;
    private byte[] buf;
    ArrayList<RoomuserBean> userList;
    Context mContext;
    /**
     * inPreview stops a second surfaceChanged from starting the preview again; isFrontCam drives
     * the live_camera toggle and is separate from currentCameraFacing.
     */
    boolean isFrontCam = true, inPreview = false, isFlash = false, enabledPretty = true;
    String roomId;
    /**
     * tempTime counts mHandler ticks toward the audience refresh; index is passed unchanged as the
     * second argument of the audience request.
     */
    int tempTime = 0, index = 0, lock = 0, topLock = 0;
    ExecutorService executorService;
    TextView dialog_fi;
    LinearLayout re_head;
    RelativeLayout re_video_all;
    ImageView head, headLevel;
    PopupWindow pp;
    /**
     * Must equal the mHandler case that appends chat rows, which is case 1.
     */
    int CHAT_MS = 1;
    private Camera.Parameters parameters;
    // camera, size and preview related init
    private Camera cam = null;
    /**
     * The sensor preview is 640x480 landscape. Because the display is rotated 90 degrees, the
     * views and bitmaps use camHeight as the width, giving 480 wide by 640 high.
     */
    private int camWidth = 640, camHeight = 480;
    private SurfaceViewByLei camPreview = null;
    TextView live_camera, live_flash, live_voice;
    ImageView mImageView;
    private SurfaceHolder previewHolder = null;
    private final String TAG = "RtmpSender";
    private FlvRtmpSender flv_rtmp_sender = null;
    String pagerUser_live_Id;
    /**
     * Latest converted frame. VideoPrettyedDisplayThread writes it and mHandler case 5 draws it on
     * the main thread.
     */
    Bitmap videoPrettyedBitmap = null;
    private VideoPrettyedDisplayThread videoPrettyedDisplayThread = null;
    /**
     * Handed to flv_rtmp_sender.initLiveStream and polled by the display thread. A
     * LinkedBlockingDeque is a thread-safe queue, so adding and polling from different threads
     * needs no extra locking.
     */
    private Queue<byte[]> videoPrettyedFrameList = new LinkedBlockingDeque<byte[]>();
    /**
     * Runs on the main thread. Message 1 comes from the display thread after a long run of empty
     * polls; it hides the processed image view with a notice, and nothing in this class shows that
     * view again. Any other code draws the latest bitmap.
     */
    public Handler videoPrettyedHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // The visibility check means the notice appears once; later empty runs find
                    // the view already invisible.
                    if (mImageView.getVisibility() == View.VISIBLE) {

                        Toast.makeText(mImageView.getContext(), "您的手机配置较低，已自动停用美颜功能！", Toast.LENGTH_SHORT).show();

                        mImageView.setVisibility(View.INVISIBLE);
                    }

                    break;

                default:
                    if (videoPrettyedBitmap != null) {

                        mImageView.setImageBitmap(videoPrettyedBitmap);
                    }
                    break;
            }

        }
    };
    /**
     * Main-thread dispatcher. The socket, animation and worker threads post here so that views
     * change only on the UI thread. Codes: 1 appends a chat row, 2 hides the normal gift, 4 is the
     * tick, 5 draws a frame and 6 hides the top-gift banner.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    MessageBean chatLiveBean = (MessageBean) msg.obj;
                    // chatList and adapter are first created in getInternetMes, and this case
                    // relies on that having run.
                    chatList.add(chatLiveBean);
                    adapter.notifyDataSetChanged();
                    // Scrolls the list to the newest row.
                    lv.setSelection(adapter.getCount() - 1);
                    break;
                case 2:
                    // Hides the gift only once its slide-in has finished. playGift set tasl, and
                    // its end listener posted this message 2 seconds after the set ended.
                    if (!tasl.isRunning()){
                        left_gift.setVisibility(View.INVISIBLE);
                        right_gift_rose.setVisibility(View.INVISIBLE);
                        right_gift_num.setVisibility(View.INVISIBLE);
                        tasl.end();
                        tasg.end();
                        tasn.end();
                        giftleftam.end();
                    }
                    break;
                // The tick reposts itself before anything else, so the loop stays alive even when
                // this pass returns early below. It runs every 2.5 s until
                // removeCallbacksAndMessages(null) clears it.
                case 4:
                    mHandler.postDelayed(new MyRunnable(), 2500);

                    // While either gift animation runs, nothing is dequeued and gifts wait in
                    // their lists for a later tick. tasl is null before the first normal gift,
                    // which the null check covers.
                    if ((tasl!=null&&tasl.isRunning())||gifttopset!=null&&gifttopset.isRunning()){
                        return;
                    }
                    Log.e("gifttime","aaaaaaaaaaaaaaaaaaa");
                    if (sendGiftList.size() != 0) {
                        if (lock == 0) {
                            lock = lock + 1;
                            // tempGiftList is the same synchronized list, not a copy. Index 0 is
                            // the oldest queued gift, so gifts play in arrival order.
                            List<GiftSendBean> tempGiftList = sendGiftList;
                            Log.e("gift",  "playgift"+tempGiftList.get(0).getSend_name() + tempGiftList.get(0).getSend_Image() + tempGiftList.get(0).getGift_id() + tempGiftList.get(0).getGift_num());
                            playGift((tempGiftList.get(0).getSend_name()), tempGiftList.get(0).getSend_Image(), tempGiftList.get(0).getGift_id(), tempGiftList.get(0).getGift_num());
                            // Announces the gift as a system chat row. gift_id is 1-based, so id 3
                            // names giftBeanList entry 2. Gson.toJson quotes the text, so names
                            // containing quotes keep the message valid, and Gson's lenient parse
                            // in processChatData accepts the single-quoted form.
                            processChatData("{'mtype':1,'uid':0,'name':'系统信息','msg':" + new Gson().toJson("" + tempGiftList.get(0).getSend_name() + "送出了" + tempGiftList.get(0).getGift_num() +
                                    "个" + giftBeanList.get(tempGiftList.get(0).getGift_id() - 1).getName()) + "}");
                            // The gift is removed after it plays, so each gift is shown once.
                            // remove(Object) deletes the first equal element, and the search
                            // starts at index 0, the one just played.
                            sendGiftList.remove(tempGiftList.get(0));
                            lock = lock - 1;
                        }
                    }
                    // Top gifts are checked in the same tick, so one normal gift and one top gift
                    // can start together.
                    if (sendTopGiftList.size() != 0) {
                        if (topLock == 0) {
                            topLock = topLock + 1;
                            List<GiftSendBean> tempTopgiftList = sendTopGiftList;
                            playTopgift((tempTopgiftList.get(0).getSend_name()), tempTopgiftList.get(0).getGift_id());
                            processChatData("{'mtype':1,'uid':0,'name':'系统信息','msg':" + new Gson().toJson("" + tempTopgiftList.get(0).getSend_name() + "送出了" + tempTopgiftList.get(0).getGift_num() +
                                    "个" + giftBeanList.get(tempTopgiftList.get(0).getGift_id() - 1).getName()) + "}");
                            Log.e("gift", "Topgift"+tempTopgiftList.get(0).getSend_name() + tempTopgiftList.get(0).getGift_id());
                            sendTopGiftList.remove(tempTopgiftList.get(0));
                            topLock = topLock - 1;
                        }
                    }
                    // Every sixth tick, about every 15 s at 2.5 s per tick, the audience list and
                    // count are refreshed and the chat scrolls to the end.
                    tempTime++;
                    if (tempTime >= 6) {
                        tempTime = 0;
                        getAudienceMes(DMUrlConfig.CHATUSERURL);
                        lv.setSelection(adapter.getCount() - 1);
                    }
                    break;
                case 5:
                    if (videoPrettyedBitmap != null) {
                        mImageView.setImageBitmap(videoPrettyedBitmap);
                    }
                    break;
                case 6:
                    // Same pattern as case 2, for the top-gift banner; gifttopset's end listener
                    // posts this message.
                    if (!gifttopset.isRunning()){
                        high_present.setVisibility(View.INVISIBLE);
                        gifttopset.end();
                    }
                    break;
                default:
                    break;


            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String sHeight = intent.getStringExtra("screenHeight");
        String sWidth = intent.getStringExtra("screenWidth");
        title = intent.getStringExtra("livetitle");
        // The intent must carry screenHeight and screenWidth as integer strings; Integer.parseInt
        // throws on null or non-digit text, which stops the activity here.
        screenHeight = Integer.parseInt(sHeight);
        screenWidth = Integer.parseInt(sWidth);

        mContext = this;
        Log.e("lifeturn", "oncreate");
        // On KitKat and later the status and navigation bars become translucent over the preview;
        // older versions fall back to full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Keeps the display awake for the whole broadcast.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.live_page);
        et = (EditText) findViewById(R.id.et);
        lv = (ListView) findViewById(R.id.ls);
        re_rice = (RelativeLayout) findViewById(R.id.re_rice);
        tv_finish = (TextView) findViewById(R.id.iv_finish);
        re_star = (RelativeLayout) findViewById(R.id.re_star);
        iv_star = (RelativeLayout) findViewById(R.id.iv_star);
        re_head = (LinearLayout) findViewById(R.id.re_head);

        video_crowd_number = (TextView) findViewById(R.id.video_crowd_number);
        head = (ImageView) findViewById(R.id.head);
        hs = (HListView) findViewById(R.id.hs);
        re_add = (TextView) findViewById(R.id.re_add);
        hostrice = (TextView) findViewById(R.id.hostrice);
        camPreview = (SurfaceViewByLei) this.findViewById(R.id.surfaceview);
        live_voice = (TextView) findViewById(R.id.live_voice);
        // The values are swapped on purpose: the sensor delivers 640x480, but the preview is
        // rotated 90 degrees, so the view is sized 480 wide by 640 high.
        camPreview.setVideoSize(camHeight, camWidth);
        previewHolder = camPreview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // One shared sender instance. initInternet, initializePreview, switchCamera and every end
        // path act on it.
        flv_rtmp_sender = FlvRtmpSender.getInstance();

        live_camera = (TextView) findViewById(R.id.live_camera);
        live_flash = (TextView) findViewById(R.id.live_flash);
        mImageView = (ImageView) findViewById(R.id.imageview);
        headLevel = (ImageView) findViewById(R.id.head_level);

        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        flv_rtmp_sender.setPrettyParam(enabledPretty, 1);

        //上面几个是平常界面
        high_present = (LinearLayout) findViewById(R.id.high_present);                    //赠送高级礼物的布局
        present_title = (TextView) findViewById(R.id.present_title);
        present_img = (ImageView) findViewById(R.id.present_image);
        send = (Button) findViewById(R.id.send);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);    //获取配置

        ll_bt = (LinearLayout) findViewById(R.id.ll_bt);
        re_video_all = (RelativeLayout) findViewById(R.id.re_video_all);
        sender_gift_head = (ImageView) findViewById(R.id.sender_gift_head);
        userDao = new LogineduserDao(this);                                    //实例化用户

        hs.setOverScrollMode(HListView.OVER_SCROLL_NEVER);
        re_rice.setOnClickListener(this);
        re_star.setOnClickListener(this);
        tv_finish.setOnClickListener(this);

        camPreview.setOnClickListener(this);
        live_camera.setOnClickListener(this);
        live_voice.setOnClickListener(this);
        live_flash.setOnClickListener(this);
        send.setOnClickListener(this);
        left_gift = (LinearLayout) findViewById(R.id.left_gift);
        right_gift_rose = (ImageView) findViewById(R.id.right_gift_rose);
        right_gift_num = (ImageView) findViewById(R.id.right_gift_num);
        sender_gift_name = (TextView) findViewById(R.id.sender_gift_name);
        gift_name = (TextView) findViewById(R.id.gift_name);
        //上面是普通礼物
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.head)
                .showImageOnFail(R.mipmap.head)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)    //缓存
                .showImageOnLoading(R.mipmap.defaulthead)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(300))    //圆角弧度
                .build();
        // Filled on the chat thread, played and removed on this one.
        sendGiftList = Collections.synchronizedList(new ArrayList<GiftSendBean>());
        sendTopGiftList = Collections.synchronizedList(new ArrayList<GiftSendBean>());
        // Every star view that getImageView adds shares this one LayoutParams object, and
        // LikeRunnable resets a star to it when the star's animation ends.
        paras = (RelativeLayout.LayoutParams) iv_star.getLayoutParams();
        // Eight workers run like messages; each LikeRunnable only posts its work back to the UI
        // thread.
        executorService = Executors.newFixedThreadPool(8);
        // initInternet only sends a request, so the rest of onCreate runs before the live is
        // created. The animator sets below are assigned before any gift can play, since gifts
        // arrive only after the network callbacks.
        initInternet();
        // Must run after paras is read, because each star takes paras as its layout.
        getImageView();
        initHead();
    getGiftConfig();


        // playGift and playTopgift call isRunning on these before replacing them, so they must
        // never be null.
        giftleftam = new AnimatorSet();
        gifttopset = new AnimatorSet();

    }


    /**
     * 第一次连接
     */
    public void initInternet() {
        // Handles the createSendLive response. ErrCode 24 is treated as an expired session and
        // opens the login prompt. Otherwise the returned push URL starts the stream, and a result
        // of 0 goes on to start the room.
        CommonCallback<String> createCallback = new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                // The response is first parsed as a generic Map, in which Gson turns every JSON
                // number into a Double. The cast unboxes ErrCode and throws if the field is
                // missing.
                Map<String, Object> fields=gson.fromJson(result, new TypeToken<Map<String, Object>>(){}.getType());
                double b = (double) fields.get("ErrCode");
                if (24==b){
                    reLogin();
                }else {

                CreateLiveBean createLiveBean = gson.fromJson(result, CreateLiveBean.class);
                pull_url = createLiveBean.getUrl();
                Log.e("ssaadd", pull_url);
                // initializePreview passes the same queue again, so the display thread reads one
                // queue whichever path started the stream.
                int responseCode = flv_rtmp_sender.initLiveStream(pull_url, videoPrettyedFrameList);    //创建推流
                // Used only in the failure log of startLive.
                pagerUser_live_Id = createLiveBean.getLiveid();
                if (responseCode == 0) {
                    Log.e("test3", "直播创建成功  +" + responseCode);
                    startLive();
                } else {
                    Toast.makeText(SendLiveActivity.this, "网络或信息配置有误" + responseCode, Toast.LENGTH_SHORT).show();
                    // Any nonzero code closes the activity, so the room is never started.
                    finish();
                    Log.e("test3", "直播创建失败" + responseCode);
                }
            }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test3", ex.toString());
                // Any transport error is also treated as a login problem.
                reLogin();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.e("test3", "cancelled");
            }

            @Override
            public void onFinished() {

            }
        };
        String token = sp.getString("session", null);
        DMHttpManager.getManager().createSendLive(token, createCallback);

    }

    /**
     * Modal prompt shown when the session fails. It cannot be cancelled with back, so it ends in a
     * choice: log in again, or cancel and leave. Both buttons end the stream and clear mHandler
     * before finishing.
     */
    public void reLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendLiveActivity.this);
        builder.setTitle("系统提示");
        builder.setIcon(R.mipmap.app_icon);
        // isLogin defaults to true here, so a missing key shows the expired-session text.
        if (sp.getBoolean("isLogin", true)) {
            builder.setMessage("您的账号登陆失效，请重新登陆");
        }else {
            builder.setMessage("您还未登陆，请登陆后再开始直播");
        }
        builder.setCancelable(false);
        builder.setNegativeButton("去登录", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor et = sp.edit();
                et.putBoolean("isLogin", false);
                et.commit();
                // Deletes the stored account row, so the next start needs a fresh login.
                String account = sp.getString("admin", null);
                userDao.delete(account);
                flv_rtmp_sender.exitLiveStream();
                mHandler.removeCallbacksAndMessages(null);
                // the chat connection only exists once the live room has started
                if (instantClient != null) {
                    instantClient.peer.close();
                    instantClient.close();
                    instantClient = null;
                }
                Intent intent = new Intent(SendLiveActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                flv_rtmp_sender.exitLiveStream();
                mHandler.removeCallbacksAndMessages(null);
                if (instantClient != null) {
                    instantClient.peer.close();
                }
                finish();
            }
        });
        builder.show();
    }
    /**
     * Shows the anchor's own avatar and level badge, and makes the avatar toggle a popup with the
     * anchor's follow and fan counts. Every lookup assumes userDao holds a row for the account
     * stored under admin.
     */
    public void initHead() {
        // user_dia is a single view shared by this popup and by both adapters' popups, so each
        // opener resets the fields it needs, such as the visibility of silence, every time it
        // opens.
        user_dia = View.inflate(SendLiveActivity.this, R.layout.user_dilog, null);
        ImageLoader.getInstance().displayImage(userDao.find(sp.getString("admin", null)).getImage(), head, options);
        int anchorLevel=userDao.find(sp.getString("admin", null)).getAnchorLevel();
        // Level badges are drawables named z followed by the level, so level 5 loads z5.
        // getIdentifier returns 0 when no such drawable exists.
        int id = getResources().getIdentifier("z"+anchorLevel, "mipmap", mContext.getPackageName());
        headLevel.setImageResource(id);
        Log.e("qqqqqqqqqqq", userDao.find(sp.getString("admin", null)).getImage());
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap closes the open popup instead of stacking another one.
                if (pp != null && pp.isShowing()) {
                    pp.dismiss();
                } else {
                    // The popup is a fixed 780 pixels wide; its height wraps the shared view.
                    pp = new PopupWindow(user_dia, 780, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    ImageView dialog_head = (ImageView) user_dia.findViewById(R.id.dialog_head);
                    TextView dialog_name = (TextView) user_dia.findViewById(R.id.dialog_name);
                    TextView dialog_location = (TextView) user_dia.findViewById(R.id.dialog_location);
                    final TextView silence = (TextView) user_dia.findViewById(R.id.silence);
                    TextView view = (TextView) user_dia.findViewById(R.id.dialog_finish);
                    final TextView dialog_fans = (TextView) user_dia.findViewById(R.id.dialog_fans);
                    final TextView focus_num = (TextView) user_dia.findViewById(R.id.focus_num);
                    silence.setVisibility(View.INVISIBLE);

                    LoginedUser loginedUser = userDao.find(sp.getString("admin", null));
                    dialog_name.setText(loginedUser.getNickName());
                    dialog_location.setText(sp.getString("location", null));
                    ImageLoader.getInstance().displayImage(userDao.find(sp.getString("admin", null)).getImage(), dialog_head, options);

                    pp.setTouchable(true);
                    // Setting a background drawable lets the popup close on a touch outside it.
                    pp.setBackgroundDrawable(new BitmapDrawable(null, ""));
                    pp.showAtLocation(camPreview, Gravity.CENTER, 0, 90);
                    CommonCallback<String> selfInfo = new CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Log.e("userinfo", result);
                            Gson gson = new Gson();
                            LoginedUserBean userInfoBean = gson.fromJson(result, LoginedUserBean.class);
                            focus_num.setText("关注：" + userInfoBean.getUser().getFocus());
                            dialog_fans.setText("粉丝：" + userInfoBean.getUser().getFans());
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            Log.e("userinfo", "onError");
                        }

                        @Override
                        public void onCancelled(CancelledException cex) {
                            Log.e("userinfo", "onCancelled");
                        }

                        @Override
                        public void onFinished() {
                            Log.e("userinfo", "onFinished-----" + userDao.find(sp.getString("admin", null)).getUid());
                        }
                    };
                    // The counts arrive asynchronously and overwrite texts left over from any
                    // earlier popup.
                    DMHttpManager.getManager().searchInfo(userDao.find(sp.getString("admin", null)).getUid(), selfInfo);
                }

            }
        });
        TextView view1 = (TextView) user_dia.findViewById(R.id.dialog_chat);
        dialog_fi = (TextView) user_dia.findViewById(R.id.dialog_finish);
        dialog_fi.setOnClickListener(this);

    }

    /**
     * Posts tick message 4. mHandler case 4 reposts a new MyRunnable each time, and that forms the
     * loop.
     */
    class MyRunnable implements Runnable {

        @Override
        public void run() {
            Message msg = mHandler.obtainMessage();
            msg.what = 4;
            msg.sendToTarget();
        }
    }

    /**
     * The display thread reads this to decide whether to mirror frames; switchCamera and onResume
     * keep it in step with the open camera.
     */
    int currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    @Override
    public void onResume() {
        Log.e("lifeturn", "onResume");
        // Reopens the front camera after surfaceDestroyed has released it, and surfaceChanged then
        // restarts the preview. The sender is also told the front camera is in use.
        if(cam==null) {
            currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            flv_rtmp_sender.setFrontCameraUsed(true);
            cam = Camera.open(currentCameraFacing);
        }
        super.onResume();
    }

    /**
     * 房间内聊天信息
     */
    public void getInternetMes() {
        try {

            // The outer client only holds state. instantConnect opens the real connection in peer,
            // with the session token in its query string.
            instantClient = new InstantClient(new URI(DMUrlConfig.CHATUSERURL + roomId + "/ws"), getApplicationContext());
            Log.e("test3", DMUrlConfig.CHATUSERURL + roomId + "/ws");
            // connectBlocking waits until the handshake succeeds or fails. Errors, including a
            // malformed URI, are only printed, so the room view is built anyway.
            instantClient.instantConnect(DMUrlConfig.CHATUSERURL + roomId + "/ws", sp.getString("session", null));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // While typing, the input widens and the controls row gives way to the send button. The
        // doubling and halving must alternate to return to the starting width, e.g. 300 to 600 and
        // back to 300.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ll_bt.setVisibility(View.INVISIBLE);
                    send.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams =et.getLayoutParams();
                    layoutParams.width=layoutParams.width*2;
                    et.setLayoutParams(layoutParams);
                } else {
                    ll_bt.setVisibility(View.VISIBLE);
                    send.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams layoutParams =et.getLayoutParams();
                    layoutParams.width=layoutParams.width/2;
                    et.setLayoutParams(layoutParams);
                }
            }
        });

        // Recreated here, so chat shows only after the room starts. The first row is a fixed
        // notice with uid 0, which the adapter draws without a level badge.
        chatList = new ArrayList<>();

        MessageBean notice = new MessageBean();
        notice.setUid(0);
        notice.setName("系统消息");
        notice.setMsg("我们提倡绿色直播，封面和直播内容含吸烟·低俗·引诱·暴露等都将被屏蔽热门或封停账号，网警24小时全天候巡查哦！");
        chatList.add(notice);
        adapter = new MyAdapter();
        lv.setAdapter(adapter);

        // Loads the audience at once. The tick starts 3 s later, and every sixth pass refreshes
        // the audience again.
        getAudienceMes(DMUrlConfig.LIVEROOMUSERURL);
        mHandler.postDelayed(new MyRunnable(), 3000);
    }
    /**
     * Loads the gift table once. Gift ids in messages are 1-based positions in this list. Until
     * the table arrives giftBeanList is null and processChatData drops every gift; failures are
     * silent, so gifts stay off.
     */
    public void getGiftConfig(){
       CommonCallback<String> getGiftCallback=new CommonCallback<String>() {
           @Override
           public void onSuccess(String result) {
               Gson gson = new Gson();
               GiftConfigBean giftConfigBean= gson.fromJson(result, GiftConfigBean.class);
               giftBeanList =giftConfigBean.getGift();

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
        DMHttpManager.getManager().getGiftConfig(getGiftCallback);

    }
    /**
     * Entry point for every chat payload, whether from the socket thread or from this class. mtype
     * 1 is a chat row, 2 a gift and 3 a like; other values are ignored. The payload must carry a
     * numeric mtype, because a missing one leaves type null and the comparison throws on unboxing.
     */
    public void processChatData(String message) {
        Gson gson = new Gson();
        Map<String, Object> fields = gson.fromJson(message, new TypeToken<Map<String, Object>>() {
        }.getType());
        // Gson reads the numbers in an Object map as Double, hence the Double type and the 1.0
        // comparisons.
        Double type = (Double) fields.get("mtype");
        Log.e("gift1",message+"--------"+type);
        if (1.0 == type) {
            MessageBean messageBean = gson.fromJson(message, MessageBean.class);
            Message msg = mHandler.obtainMessage();
            msg.what = CHAT_MS;
            msg.obj = messageBean;
            // Handed to the main thread, because this method may run on the socket's thread.
            mHandler.sendMessage(msg);
        } else if (2.0 == type) {
            GiftSendBean giftSendBean = gson.fromJson(message, GiftSendBean.class);
            // Example: gift_id 1 is index 0, while gift_id 0, or one past the list size, is
            // dropped by the check below.
            int giftIndex = giftSendBean.getGift_id() - 1;
            if (giftBeanList == null || giftIndex < 0 || giftIndex >= giftBeanList.size()) {
                return;
            }
            // Type 0 gifts use the side slide; any other type gets the top banner.
            if (giftBeanList.get(giftIndex).getType()==0){
                sendGiftList.add(giftSendBean);
            }else {
                sendTopGiftList.add(giftSendBean);
            }
        } else if (3.0 == type){
            executorService.execute(new LikeRunnable());

        }
    }


    /**
     * Sends one random star floating up and away for a like. The work is posted back to the UI
     * thread, since views must change there; the executor thread only passes it on.
     */
    class LikeRunnable implements Runnable {

        @Override
        public void run() {
            Log.e("excu", "执行了");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Offsets fall in -90 to 89, because nextInt(180) gives 0 to 179 and 90 is
                    // subtracted. Only offsets[0] sets the sideways drift.
                    int offsets[] = new int[20];
                    Random ran = new Random();
                    for (int i = 0; i < 20; i++) {
                        offsets[i] = ran.nextInt(180) - 90;
                    }
                    // getImageView adds 20 stars, 4 rounds of 5 colours, so an index of 0 to 19
                    // picks one. A star still in flight can be picked again.
                    int i1 = ran.nextInt(20);
                    final RelativeLayout ll_iv = (RelativeLayout) re_star.getChildAt(i1);
                    ll_iv.setVisibility(View.VISIBLE);
                    final ObjectAnimator tax = ObjectAnimator.ofFloat(ll_iv, "translationX", 0, offsets[0], offsets[0]);
                    tax.setDuration(5000);
                    // Over 5 s the star rises 600 px while it drifts sideways and fades to
                    // transparent.
                    final ObjectAnimator tay = ObjectAnimator.ofFloat(ll_iv, "translationY", 0, -150, -280, -400, -600);
                    tay.setDuration(5000);
                    final ObjectAnimator alf = ObjectAnimator.ofFloat(ll_iv, "alpha", 1, 0.6f, 0.5f, 0);
                    alf.setDuration(5000);
                    final AnimatorSet am = new AnimatorSet();
                    am.playTogether(alf, tax, tay);
                    am.start();

                    am.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Reapplies the shared paras. The next like starts its translation
                            // animators from 0, so the star begins again from its start position.
                            ll_iv.setLayoutParams(paras);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });


        }
    }

    /**
     * 观众列表信息
     */
    public void getAudienceMes(String url) {    //拿到观众的列表
        // ErrCode 0 refreshes the count, the income and the avatar strip; any other code shows a
        // failure toast. Transport errors are only logged.
        Callback.CommonCallback<String> audienceCallBack = new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                RoomuserBean userBean = gson.fromJson(result, RoomuserBean.class);
                if (userBean.getErrCode() == 0) {
                    Log.e("test3", "用户信息获取成功" + result);
                    initUserData(userBean);
                } else {
                    Log.e("test3", "用户信息获取失败" + result);
                    Toast.makeText(SendLiveActivity.this, "获取用户列表失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test3", "onError" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.e("test3", "cancelled");
            }

            @Override
            public void onFinished() {


            }
        };
        // The request uses roomId, so this must run after startLive has set it.
        DMHttpManager.getManager().getUserInfo(roomId, index, audienceCallBack);
    }


    /**
     * Rebuilds the avatar strip with a new adapter on each refresh. MyHsAdapter reads
     * roomuserbean, so it must be assigned first.
     */
    public void initUserData(RoomuserBean data) {
        roomuserbean = data;
            video_crowd_number.setText(roomuserbean.getCount() + "人");
        hostrice.setText(""+data.getRice());
        Log.e("ddddddd", ""+data.getRice());
        MyHsAdapter hsAdapter = new MyHsAdapter();
        hs.setAdapter(hsAdapter);
        hsAdapter.notifyDataSetChanged();
    }

    /**
     * Shared click handler. Every click stops LocationService before the switch on the view id.
     */
    public void onClick(View v) {
        Intent locationIntent = new Intent(SendLiveActivity.this, LocationService.class);
        stopService(locationIntent);
        switch (v.getId()) {

            // Tapping the star area closes any popup and hides the keyboard; as et loses focus,
            // its width halves back.
            case R.id.re_star:
                if (pp != null && pp.isShowing()) {
                    pp.dismiss();
                }
                if (et.isFocused()) {
                    et.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                }

                break;
            case R.id.iv_finish:                      //结束直播
                // Teardown runs in this order: stop pushing, stop the tick and pending messages,
                // close the chat socket, then tell the server. The summary screen opens from
                // onFinished, which runs after the request ends either way, so the activity closes
                // even when the request fails.
                flv_rtmp_sender.exitLiveStream();
                mHandler.removeCallbacksAndMessages(null);
                if (instantClient != null) {
                    instantClient.peer.close();
                    instantClient.close();
                    instantClient =null;
                }
                Log.e("test0","结束接口1");
                CommonCallback<String> endLiveCallback = new CommonCallback<String>() {

                    // Stays empty when the request fails, so the summary shows zeros.
                    EndSendBean endLiveBean = new EndSendBean();

                    @Override
                    public void onSuccess(String result) {
                        Log.e("test0","结束成功1111111111111111111111"+result);
                        Gson gson = new Gson();
                        endLiveBean = gson.fromJson(result, EndSendBean.class);
                        int request_end_Code = endLiveBean.getErrCode();
                        if (request_end_Code==0) {
                            Log.e("test0", "结束成功" + result);
                        } else {
                            Log.e("test0", "结束失败" + result);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.e("test0", ex.toString());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        Log.e("test0", "cancelled");
                    }

                    @Override
                    public void onFinished() {
                        Log.e("test0", "结束成功");
                        Intent intentEnd = new Intent(SendLiveActivity.this, SendLiveEndActivity.class);
                        intentEnd.putExtra("time",endLiveBean.getTime()+"");
                        intentEnd.putExtra("count",endLiveBean.getCount()+"");
                        intentEnd.putExtra("rice",endLiveBean.getRice()+"");
                        intentEnd.putExtra("image",userDao.find(sp.getString("admin", null)).getImage());
                        startActivity(intentEnd);
                        finish();
                    }
                };
                Log.e("test0","结束接口2");
                DMHttpManager.getManager().stopLive(sp.getString("session",null),roomId,endLiveCallback);
                Log.e("test0","结束接口3");
                break;
            case R.id.send:
                String text = et.getText().toString().trim();
                // Blank or whitespace-only input sends nothing. instantClient exists only after
                // the room has started, so sending assumes getInternetMes has run.
                if (!TextUtils.isEmpty(text)) {
                    // the typed text and names are encoded as JSON strings so quotes cannot break the message
                    instantClient.sendMessage("{\"mtype\":1,\"msg\":" + new Gson().toJson(text) + "}");
                    et.setText("");
                    String account = sp.getString("admin", null);
                    LoginedUser loginedUser = userDao.find(account);
                    // Local echo: the server's copy is not awaited. The anchor's own line goes
                    // through processChatData with the face, level, uid and name of the stored
                    // account.
                    processChatData("{'mtype':1,'face':'" + userDao.find(sp.getString("admin", null)).getImage() + "','user_level':" + userDao.find(sp.getString("admin", null)).getUserLevel() + ",'uid':" + loginedUser.getUid() + ",'name':" + new Gson().toJson(loginedUser.getNickName()) + ",'msg':" + new Gson().toJson(text) + "}");
                }
                break;

            case R.id.live_voice:
                // Toggles the sender's audio and the icon together; isVoice records the current
                // state.
                if (isVoice) {
                    flv_rtmp_sender.setEnabledAudioModule(false);
                    live_voice.setBackgroundResource(R.mipmap.voice_close);
                    isVoice = false;
                } else {
                    flv_rtmp_sender.setEnabledAudioModule(true);
                    live_voice.setBackgroundResource(R.mipmap.live_voice);
                    isVoice = true;
                }
                break;

            case R.id.live_camera:
                // switchCamera receives the camera being left: true means the front camera is
                // active, so it moves to the back camera.
                if (isFrontCam) {
                    switchCamera(isFrontCam);
                    isFrontCam = false;
                } else {
                    switchCamera(isFrontCam);
                    Toast.makeText(this, "前置摄像头不能打开闪光灯", Toast.LENGTH_SHORT).show();
                    isFrontCam = true;
                }
                // The new camera starts with the torch off, and isFlash is reset so that the next
                // flash tap turns the torch on.
                parameters = cam.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(parameters);
                isFlash = false;

                break;
            case R.id.live_flash:
                // Torch mode keeps the light on continuously for video. Each tap flips the mode
                // and isFlash together.
                parameters = cam.getParameters();
                if (isFlash) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    isFlash = false;
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    isFlash = true;
                }
                cam.setParameters(parameters);
                break;
            case R.id.iv_action_camera:
                Toast.makeText(this, "摄像头调试", Toast.LENGTH_SHORT).show();
                break;
            case R.id.dialog_finish:
                pp.dismiss();
                break;
            default:
                break;
        }
    }
    private void showShare() {
        ShareSDK.initSDK(SendLiveActivity.this);
        Log.e("sharesss","点击了");
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        LoginedUser loginedUser = userDao.find(sp.getString("admin", null));
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle("肥鼠直播");
        // text是分享文本，所有平台都需要这个字段
        oks.setText("你丑你先睡，我美我直播。"+loginedUser.getNickName()+"正在直播ing...");
        // 启动分享GUI
        oks.show(SendLiveActivity.this);
    }
    /**
     * Releases the current camera and display thread, then opens the other camera and restarts the
     * preview and the stream. The argument is the camera in use before the switch: true moves to
     * the back camera, false to the front.
     */
    public void switchCamera(boolean isFrontCamera) {
        int cameraId = 0;
        if (cam != null) {
            cam.stopPreview();
            cam.release();
            cam = null;
        }
        // The display thread stops before the camera reopens; startPreview starts a fresh one once
        // initializePreview has reinitialised the stream.
        if (videoPrettyedDisplayThread != null) {
            videoPrettyedDisplayThread.interrupt();
            videoPrettyedDisplayThread = null;
        }
        if(isFrontCamera) {
            // currentCameraFacing is what the display thread checks for mirroring, and the sender
            // is told the same thing.
            currentCameraFacing=Camera.CameraInfo.CAMERA_FACING_BACK;
            flv_rtmp_sender.setFrontCameraUsed(false);
        }else{
            currentCameraFacing=Camera.CameraInfo.CAMERA_FACING_FRONT;
            flv_rtmp_sender.setFrontCameraUsed(true);
        }

        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        cameraId = (isFrontCamera) ? 0 : 1;
        cam = Camera.open(cameraId);

        if (isFrontCamera) {
            Log.e("cameraId", cameraId + "");
        }

        initializePreview();
        startPreview();
    }

    /**
     * Adds 20 invisible star views, one of each of five colours per round over 4 rounds, all
     * sharing paras. LikeRunnable picks among them by child index.
     */
    public void getImageView() {

        for (int i = 0; i < 4; i++) {
            RelativeLayout iv = new RelativeLayout(this);
            iv.setBackgroundResource(R.mipmap.red_star);
            re_star.addView(iv);
            RelativeLayout iv2 = new RelativeLayout(this);
            iv2.setBackgroundResource(R.mipmap.blue_star);
            re_star.addView(iv2);
            RelativeLayout iv3 = new RelativeLayout(this);
            iv3.setBackgroundResource(R.mipmap.green_star);
            re_star.addView(iv3);
            RelativeLayout iv4 = new RelativeLayout(this);
            iv4.setBackgroundResource(R.mipmap.purpose_star);
            re_star.addView(iv4);
            RelativeLayout iv5 = new RelativeLayout(this);
            iv5.setBackgroundResource(R.mipmap.yellow_star);
            re_star.addView(iv5);
            iv.setLayoutParams(paras);
            iv.setVisibility(View.INVISIBLE);
            iv2.setLayoutParams(paras);
            iv2.setVisibility(View.INVISIBLE);
            iv3.setLayoutParams(paras);
            iv3.setVisibility(View.INVISIBLE);
            iv4.setLayoutParams(paras);
            iv4.setVisibility(View.INVISIBLE);
            iv5.setLayoutParams(paras);
            iv5.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 开始直播
     */
    public void startLive() {
        // Starts the room with the title from the intent. ErrCode 0 supplies roomId and opens the
        // chat; any other code closes the activity. Network errors are only logged.
        Log.e("test3","直播开始");
        CommonCallback<String> startCallBack = new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                StartLiveBean startLiveBean = gson.fromJson(result, StartLiveBean.class);
                Log.e("test3","直播开始2"+result);
                if (startLiveBean.getErrCode() == 0) {
                    roomId = startLiveBean.getRoomid();
                    Log.e("test3", "直播开始成功" + roomId);
                    getInternetMes();//连接聊天并获取观众列表
                } else {
                    Log.e("test3", "直播开始失败" + pagerUser_live_Id+"----"+result);
                    finish();//直播开始未成功
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test3",ex.toString()+ "-------直播开始失败onError----"+title+"--------"+sp.getString("location","火星.."));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.e("test3", "直播开始失败onCancelled"+cex.toString());
            }

            @Override
            public void onFinished() {
                Log.e("test3", "finishzzzzz");
            }
        };

        // Location falls back to a placeholder string when none is stored.
        DMHttpManager.getManager().startSendLive(sp.getString("session", null), title, sp.getString("location", "地球.."), startCallBack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued ticks and any gift or frame messages, so none reach the views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            Log.e("upLoad", "注册已被取消");
        }
    }
    /**
     * With setPreviewCallbackWithBuffer, the camera fills only the buffers it has been given;
     * handing buf back after each frame keeps frames coming. There is a single buffer, so data
     * here is buf itself.
     */
    @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        flv_rtmp_sender.sendVideoFrame(data);
        cam.addCallbackBuffer(buf);
    }

    /**
     * Sets the open camera to NV21 at 640x480, rotates the display 90 degrees for portrait, binds
     * the surface and reinitialises the stream. Does nothing without a camera or a surface.
     */
    private void initializePreview() {
        Log.d(TAG, "initializePreview");
        if (cam != null && previewHolder.getSurface() != null) {
            Camera.Parameters parameters = cam.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);// close the torch
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

            parameters.setPreviewFormat(ImageFormat.NV21);
            // setParameters throws if the device does not offer this preview size.
            parameters.setPreviewSize(camWidth, camHeight);


            cam.setDisplayOrientation(90);
            cam.setParameters(parameters);
            try {
                cam.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Log.e(TAG, "Exception in setPreviewDisplay()", t);
            }
            // init media send
            if(pull_url==null){
                // Until initInternet has a URL, a fixed fallback address is used with no frame
                // queue. Once pull_url is set, the real URL and the shared queue are used, as in
                // initInternet.
                flv_rtmp_sender.initLiveStream("rtmp://192.168.1.188/live/12345678", null);
            }else{
                flv_rtmp_sender.initLiveStream(pull_url,videoPrettyedFrameList);
            }
        }
    }

    /**
     * Starts frame delivery into the single reusable buffer, then starts a new display thread and
     * marks the preview as running.
     */
    private void startPreview() {
        Log.e("lifeturn", "startPreview");
        if (cam != null) {
            if (buf == null){
                // One NV21 frame is 640*480 luma bytes plus half as much chroma: 640*480*3/2 =
                // 460800 bytes. The buffer is allocated once and reused across camera switches.
                buf = new byte[camWidth * camHeight * 3 / 2];
            }
            cam.addCallbackBuffer(buf);
            cam.setPreviewCallbackWithBuffer(this);
            cam.startPreview();
            // start preview display thread
            videoPrettyedDisplayThread = new VideoPrettyedDisplayThread();
            videoPrettyedDisplayThread.start();
            // Resets the conversion timing average for the new preview.
            counter = 0;
            total_ns = 0;
            inPreview = true;
        }
    }
    /**
     * 播放高级礼物动画
     */
    public void playTopgift(String sender_name, int giftId) {
        // Skips the gift while the previous banner still runs; the caller has already removed it
        // from the queue, so it is not played later.
        if (!gifttopset.isRunning()) {
        String tempTitle;
        // Without a sender name, the banner shows the anchor's own nickname.
        if (TextUtils.isEmpty(sender_name)) {
            LoginedUser loginedUser = userDao.find(sp.getString("admin", null));
            tempTitle = loginedUser.getNickName();
        } else {
            tempTitle = sender_name;
        }
        ImageLoader.getInstance().displayImage(giftBeanList.get(giftId - 1).getPic(), present_img);
        // Names are HTML-escaped before they go into Html.fromHtml, so markup inside a name shows
        // as plain text.
        present_title.setText(Html.fromHtml("<font color='#ffc600'>"
                + TextUtils.htmlEncode(tempTitle)
                + "\t\t\t\t"
                + "</font>"
                + "<font color='#6A6AFF'>送出了"
                + TextUtils.htmlEncode(String.valueOf(giftBeanList.get(giftId - 1).getName()))
                + "</font>"));
        // The banner slides from the right edge until it is fully past the left edge, x from
        // screenWidth to minus its own width, while dropping 200 px. For example, y goes from 384
        // to 584 when screenHeight is 1920.
        tastopx = ObjectAnimator.ofFloat(high_present, "translationX", new float[]{screenWidth, -high_present.getWidth()});
        tastopx.setDuration(3000);
        tastopy = ObjectAnimator.ofFloat(high_present, "translationY", new float[]{screenHeight / 5, screenHeight / 5f + 200});
        tastopy.setDuration(3000);
        high_present.setVisibility(View.VISIBLE);


        // A new set each time, as in playGift. Its end listener posts 6 so that mHandler hides the
        // banner.
        gifttopset = new AnimatorSet();
        gifttopset.playTogether(tastopx, tastopy);
        gifttopset.start();
        gifttopset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Message msg = mHandler.obtainMessage();
                msg.what = 6;
                msg.sendToTarget();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}

    /**
     * Adapter for the audience avatar strip. Each row inflates a new view, and its avatar opens
     * the shared user_dia popup with mute, private chat and follow actions for that viewer.
     */
    class MyHsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // roomuserbean must be set before the adapter is attached; initUserData does both, in
            // that order.
            return roomuserbean.getInfo().size();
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
            View view = View.inflate(SendLiveActivity.this, R.layout.ll_item, null);
            ImageView user_head = (ImageView) view.findViewById(R.id.user_head);
            ImageView anchorlevel = (ImageView) view.findViewById(R.id.anchorlevel);
            // An empty image string leaves the layout's default picture; only a non-empty URL is
            // loaded.
            if (!"".equals(roomuserbean.getInfo().get(position).getImage())) {
                ImageLoader.getInstance().displayImage(roomuserbean.getInfo().get(position).getImage(), user_head, options);
            }
            Log.e("aaaaaaasaaa",""+roomuserbean.getInfo().get(position).getAnchorLevel());
            int id = getResources().getIdentifier("z"+roomuserbean.getInfo().get(position).getAnchorLevel(), "mipmap", mContext.getPackageName());
            anchorlevel.setImageResource(id);
            user_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pp != null && pp.isShowing()) {
                        pp.dismiss();
                    } else {
                        pp = new PopupWindow(user_dia, 780, WindowManager.LayoutParams.WRAP_CONTENT, true);
                        ImageView dialog_head = (ImageView) user_dia.findViewById(R.id.dialog_head);
                        TextView dialog_name = (TextView) user_dia.findViewById(R.id.dialog_name);
                        TextView dialog_location = (TextView) user_dia.findViewById(R.id.dialog_location);
                        TextView dialog_des = (TextView) user_dia.findViewById(R.id.dialog_des);
                        TextView dialog_ch = (TextView) user_dia.findViewById(R.id.dialog_chat);
                        final TextView focus_num = (TextView) user_dia.findViewById(R.id.focus_num);
                        final TextView dialog_fans = (TextView) user_dia.findViewById(R.id.dialog_fans);
                        final TextView silence = (TextView) user_dia.findViewById(R.id.silence);
                        // Mute is offered only here, for viewers; the anchor's own popup and the
                        // chat-name popup hide it.
                        silence.setVisibility(View.VISIBLE);
                        final TextView dialog_fo = (TextView) user_dia.findViewById(R.id.dialog_focus);
                        if (!"".equals(roomuserbean.getInfo().get(position).getImage())) {
                            ImageLoader.getInstance().displayImage(roomuserbean.getInfo().get(position).getImage(), dialog_head, options);
                        }
                        dialog_name.setText(roomuserbean.getInfo().get(position).getNickName());
                        dialog_location.setText(roomuserbean.getInfo().get(position).getLocation());
                        dialog_des.setText(roomuserbean.getInfo().get(position).getSignature());
                        pp.setTouchable(true);
                        pp.setBackgroundDrawable(new BitmapDrawable(null, ""));
                        pp.showAtLocation(camPreview, Gravity.CENTER, 0, -90);
                        CommonCallback<String> selfInfo = new CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                Log.e("userinfo", result);
                                Gson gson = new Gson();
                                LoginedUserBean userInfoBean = gson.fromJson(result, LoginedUserBean.class);
                                focus_num.setText("关注：" + userInfoBean.getUser().getFocus());
                                dialog_fans.setText("粉丝：" + userInfoBean.getUser().getFans());

                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                Log.e("userinfo", "onError");
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {
                                Log.e("userinfo", "onCancelled");
                            }

                            @Override
                            public void onFinished() {
                                Log.e("userinfo", "onFinished-----" + roomuserbean.getInfo().get(position).getUid());
                            }
                        };
                        DMHttpManager.getManager().searchInfo(roomuserbean.getInfo().get(position).getUid(), selfInfo);
                        dialog_ch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SendLiveActivity.this, PrivateChatActivity.class);
                                intent.putExtra("other", roomuserbean.getInfo().get(position).getUid() + "");
                                intent.putExtra("nickname", roomuserbean.getInfo().get(position).getNickName());
                                startActivity(intent);
                                pp.dismiss();
                            }
                        });
                        dialog_fo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonCallback<String> focusCallback = new CommonCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Gson gson = new Gson();
                                        Map<String, Object> fields = gson.fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());
                                        Double errorCode = (Double) fields.get("ErrCode");
                                        if (0 == errorCode) {
                                            dialog_fo.setText("已关注");
                                            Toast.makeText(SendLiveActivity.this, "已关注", Toast.LENGTH_SHORT).show();
                                            isFocus = true;
                                        } else {
                                            Toast.makeText(SendLiveActivity.this, "网络信息错误关注失败", Toast.LENGTH_SHORT).show();
                                        }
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
                                // Follow is requested only while the shared isFocus flag is false;
                                // the isFocus call at the end of this block refreshes the flag
                                // when its answer arrives.
                                if (!isFocus){
                                DMHttpManager.getManager().focusOther(sp.getString("session", null), roomuserbean.getInfo().get(position).getUid(), focusCallback);}
                                pp.dismiss();
                            }
                        });
                        silence.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pp.dismiss();
                                // Mute result: ErrCode 0 shows a toast and relabels the button;
                                // any other result, and any failure, is silent.
                                CommonCallback forceSilence = new CommonCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Gson gson = new Gson();
                                        ErrorCodeBean errorCodeBean= gson.fromJson(result, ErrorCodeBean.class);
                                        if(0==errorCodeBean.getErrCode()) {
                                            Toast.makeText(SendLiveActivity.this, "用户禁言成功", Toast.LENGTH_SHORT).show();
                                            silence.setText("禁言成功");
                                        }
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
                                DMHttpManager.getManager().forceSilence(sp.getString("session",null),roomuserbean.getInfo().get(position).getUid()+"",forceSilence);
                                pp.dismiss();
                        }});
                        // Sets the follow button text and the isFocus flag once the server
                        // answers.
                        isFocus(sp.getString("session", null), roomuserbean.getInfo().get(position).getUid(), dialog_fo);
                    }
                }
            });

            // Rebinds the close button of the shared popup to this activity's onClick on every row
            // build.
            dialog_fi = (TextView) user_dia.findViewById(R.id.dialog_finish);
            dialog_fi.setOnClickListener(SendLiveActivity.this);
            return view;
        }
    }


    /**
     * counter and total_ns give the running average conversion time; the empty count measures how
     * long the frame queue has stayed empty.
     */
    private int counter=0;
    private int detectVideoPrettyedFrameListEmptyTimes=0;
    private long total_ns=0;

    /**
     * Consumer thread for processed frames. Each frame is converted natively to ARGB, mirrored for
     * the front camera, wrapped in a new bitmap and handed to mHandler to draw. The loop checks
     * the interrupt flag on every pass and ends once interrupted.
     */
    class VideoPrettyedDisplayThread extends Thread {

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {
                if (!videoPrettyedFrameList.isEmpty()) {
                    long t1;
                    detectVideoPrettyedFrameListEmptyTimes=0;
                    byte[] prettyedFrame = videoPrettyedFrameList.poll();
                    t1 = System.nanoTime();
                    // Width and height are passed in portrait order, 480 by 640, matching the
                    // bitmap below.
                    byte[] rgba = DamiPrettyNative.NV12ToARGBV2(prettyedFrame, 0, 0, 0, camHeight, camWidth);

                    if (currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rgba = DamiPrettyNative.argbMirror(rgba, camHeight, camWidth);
                    }
                    // ARGB_8888 takes 4 bytes per pixel, so 480*640*4 = 1228800 bytes, and
                    // copyPixelsFromBuffer throws if rgba is shorter. A new bitmap per frame means
                    // the one mImageView already holds is never written again.
                    videoPrettyedBitmap = Bitmap.createBitmap(camHeight, camWidth, Bitmap.Config.ARGB_8888);
                    videoPrettyedBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
                    counter++;
                    total_ns += System.nanoTime() - t1;
                    Log.e("RtmpSender", "DamiPrettyNative.NV12ToARGB current frame costed time: " + (System.nanoTime() - t1) +
                            "ns, agv: " + (total_ns/counter)+" ns");

                    Message msg=mHandler.obtainMessage();
                    msg.what=5;
                    mHandler.sendMessage(msg);
                } else {

                    detectVideoPrettyedFrameListEmptyTimes++;
                    // 100 empty polls with 5 ms sleeps is at least half a second without a
                    // processed frame, and that hides the processed view. The count then restarts,
                    // so the check repeats after every further 100.
                    if (detectVideoPrettyedFrameListEmptyTimes>=100){
                        if (mImageView.getVisibility() == View.VISIBLE) {
                            videoPrettyedHandler.sendEmptyMessage(1);
                        }
                        detectVideoPrettyedFrameListEmptyTimes=0;
                    }

                    Log.e("RtmpSender", "detectVideoPrettyedFrameListEmptyTimes value is - "+detectVideoPrettyedFrameListEmptyTimes);

                    // The short sleep keeps an empty queue from spinning the CPU.
                    SystemClock.sleep(5);

                }
            }
            Log.d("RtmpSender", "videoPrettyedFrameList size is "+videoPrettyedFrameList.size());
        }
    }
    /**
     * Starts the camera when the surface first gets a size, and tears everything down when the
     * surface goes away.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.e("lifeturn", "surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.d(TAG, "surfaceChanged");
            if (!inPreview) {
                initializePreview();
                startPreview();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e("lifeturn", "surfaceDestroyed");
            Log.d(TAG, "surfaceDestroyed");

            // Losing the surface also ends the push stream; when surfaceChanged starts the preview
            // again, initializePreview reinitialises the stream.
            flv_rtmp_sender.exitLiveStream();

            if (inPreview)
                cam.stopPreview();
            // Releasing and nulling cam lets onResume open a fresh camera later.
            cam.setPreviewCallback(null);
            cam.release();
            cam = null;
            if ((videoPrettyedDisplayThread != null)) {
                videoPrettyedDisplayThread.interrupt();
                videoPrettyedDisplayThread = null;
            }
            inPreview = false;
        }
    };

    //聊天
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Chat row builder, which inflates a fresh view per row. The sender's name is a yellow
         * clickable span that opens the shared popup for that user; system rows with uid 0 open
         * nothing.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = View.inflate(SendLiveActivity.this, R.layout.video_live_ls_item, null);
            RelativeLayout level_icon = (RelativeLayout) view.findViewById(R.id.level_icon);
            TextView tv = (TextView) view.findViewById(R.id.video_ls_item_tv);
            ImageView user_icon = (ImageView) view.findViewById(R.id.user_icon);
            TextView userLe = (TextView) view.findViewById(R.id.level);
            // uid 0 marks system rows, such as the notice, gift announcements and socket status,
            // and these get no level badge.
            if (chatList.get(position).getUid() == 0) {
                level_icon.setVisibility(View.GONE);
            }
            int userlevel = chatList.get(position).getUser_level();
            if (chatList.get(position).getUser_level() != 0) {
                userLe.setText("" + userlevel);
            }
            Log.e("sssss", "" + userlevel);
            final CharSequence str = chatList.get(position).getName() + " : " + chatList.get(position).getMsg();
            SpannableString spannableString1 = new SpannableString(str);
            spannableString1.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.YELLOW);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    if (pp != null && pp.isShowing()) {
                        pp.dismiss();
                    } else if (chatList.get(position).getUid() != 0) {
                        // Only real users get a popup, filled from the chat row and then from the
                        // server's profile answer.
                        pp = new PopupWindow(user_dia, 780, WindowManager.LayoutParams.WRAP_CONTENT, true);
                        final TextView silence=(TextView) user_dia.findViewById(R.id.silence);
                        silence.setVisibility(View.INVISIBLE);
                        ImageView dialog_head = (ImageView) user_dia.findViewById(R.id.dialog_head);
                        TextView dialog_name = (TextView) user_dia.findViewById(R.id.dialog_name);
                        TextView dialog_location = (TextView) user_dia.findViewById(R.id.dialog_location);
                        final TextView dialog_des = (TextView) user_dia.findViewById(R.id.dialog_des);
                        TextView dialog_finish = (TextView) user_dia.findViewById(R.id.dialog_finish);
                        final TextView dialog_fans = (TextView) user_dia.findViewById(R.id.dialog_fans);
                        final TextView focus_num = (TextView) user_dia.findViewById(R.id.focus_num);
                        final TextView dialog_fos = (TextView) user_dia.findViewById(R.id.dialog_focus);
                        TextView dialog_ch = (TextView) user_dia.findViewById(R.id.dialog_chat);
                        ImageLoader.getInstance().displayImage(chatList.get(position).getFace(), dialog_head, options);
                        dialog_ch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SendLiveActivity.this, PrivateChatActivity.class);
                                intent.putExtra("other", "" + chatList.get(position).getUid());
                                intent.putExtra("nickname", chatList.get(position).getName());
                                intent.putExtra("image", chatList.get(position).getFace());
                                startActivity(intent);
                                pp.dismiss();
                            }
                        });

                        dialog_name.setText(chatList.get(position).getName());
                        dialog_location.setText(chatList.get(position).getLocation());
                        CommonCallback<String> selfInfo = new CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                Log.e("userinfo", result);
                                Gson gson = new Gson();
                                LoginedUserBean userInfoBean = gson.fromJson(result, LoginedUserBean.class);
                                focus_num.setText("关注：" + userInfoBean.getUser().getFocus());
                                dialog_fans.setText("粉丝：" + userInfoBean.getUser().getFans());
                                dialog_des.setText(userInfoBean.getUser().getSignature());
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                Log.e("userinfo", "onError");
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {
                                Log.e("userinfo", "onCancelled");
                            }

                            @Override
                            public void onFinished() {
                                Log.e("userinfo", "onFinished-----" + chatList.get(position).getUid());
                            }
                        };
                        Log.e("userinfo","zzzzzzzzzzzz"+chatList.size()+"----"+position);
                        DMHttpManager.getManager().searchInfo(chatList.get(position).getUid(), selfInfo);
                        isFocus(sp.getString("session", null), chatList.get(position).getUid(), dialog_fos);
                        dialog_fos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // isLogin defaults to false here, so without a stored flag the
                                // follow tap goes to the login prompt.
                                if (!sp.getBoolean("isLogin", false)) {
                                    reLogin();
                                } else {
                                    CommonCallback<String> focusCallback = new CommonCallback<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Gson gson = new Gson();
                                            Map<String, Object> fields = gson.fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());
                                            Double errorCode = (Double) fields.get("ErrCode");
                                            if (0 == errorCode) {
                                                dialog_fos.setText("已关注");
                                                Toast.makeText(SendLiveActivity.this, "已关注主播", Toast.LENGTH_SHORT).show();
                                                re_head.setBackgroundResource(R.mipmap.num_bg_short);
                                                re_add.setVisibility(View.GONE);
                                                isFocus = true;
                                            } else if (24 == errorCode) {
                                                // ErrCode 24 is treated as an expired session, as in
                                                // initInternet.
                                                reLogin();
                                            } else {
                                                Toast.makeText(SendLiveActivity.this, "网络信息错误关注失败", Toast.LENGTH_SHORT).show();
                                            }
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
                                    DMHttpManager.getManager().focusOther(sp.getString("session", null), chatList.get(position).getUid(), focusCallback);
                                    pp.dismiss();
                                }
                            }
                        });
                        dialog_finish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pp.dismiss();
                            }
                        });
                        pp.setTouchable(true);
                        pp.setBackgroundDrawable(new BitmapDrawable(null, ""));
                        pp.showAtLocation(camPreview, Gravity.CENTER, 0, -90);
                    }
                }
            }, 0, chatList.get(position).getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The span covers only the name, characters 0 up to the name's length, so the message
            // text is not clickable.
            tv.setText(spannableString1);
            // LinkMovementMethod is what lets the ClickableSpan receive taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            View dilog_view = View.inflate(SendLiveActivity.this, R.layout.user_dilog, null);
            // Level badges go by band: 0 to 20 gets y1, 21 to 40 y2, 41 to 60 y3 and 61 to 72 y4,
            // so level 45 gets y3. Levels outside 0 to 72 keep the layout's default icon.
            if (userlevel >= 0 && userlevel <= 20) {
                user_icon.setImageResource(R.mipmap.y1);
            } else if (21 <= userlevel && userlevel <= 40) {
                user_icon.setImageResource(R.mipmap.y2);
            } else if (41 <= userlevel && userlevel <= 60) {
                user_icon.setImageResource(R.mipmap.y3);
            } else if (61 <= userlevel && userlevel <= 72) {
                user_icon.setImageResource(R.mipmap.y4);
            }
            return view;
        }
    }

    /**
     * WebSocket client for the room chat. The instance built in getInternetMes is not connected
     * itself; instantConnect creates peer, a second InstantClient with the token in its URI, and
     * that connection's callbacks feed processChatData from the socket thread.
     */
    public class InstantClient extends WebSocketClient {

        String token;
        String uri;
        int corp = 9;
        InstantClient peer;

        public InstantClient(URI serverUri, Draft draft) {
            super(serverUri, draft);
        }

        public InstantClient(URI serverURI, Context context) {
            super(serverURI);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.e("socket1", "opened connection");
            // A status row shown in the chat once the socket opens; it goes through
            // processChatData so that it reaches the UI thread.
            processChatData("{'mtype':1,'uid':0,'name':'系统信息','msg':'websocket已连接'}");
        }

        @Override
        public void onMessage(String message) {
            Log.e("socket1", message);
            // mContext is the activity set in onCreate, and messages go through its
            // processChatData.
            if (mContext==null){
                Log.e("socket1","kongkong");
            }else{
                Log.e("socket1","不为空");
            }
            ((SendLiveActivity) mContext).processChatData(message);
        }

        @Override
        public void onFragment(Framedata fragment) {

            if (fragment.getOpcode() == Framedata.Opcode.PING) peer.onWebsocketPing(this, fragment);
            else if (fragment.getOpcode() == Framedata.Opcode.PONG) peer.onWebsocketPong(this, fragment);
            Log.e("socket1", "received fragment: " + new String(fragment.getPayloadData().array()));

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.e("socket1", "Connection closed by " + (remote ? "remote peer" : "us"));

        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }

        public void instantConnect(String uri, String token) {
            this.uri = uri;
            this.token = token;
            try {
                // The token goes in the query string of the connection that is actually opened.
                peer = new InstantClient(new URI(uri + "?token=" + token), new Draft_17());
                peer.connectBlocking();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends through peer; when peer is null, one is first built from the stored uri and token.
         */
        public void sendMessage(String message) {
            if (peer == null)
                try {
                    peer = new InstantClient(new URI(uri + "?" + token), new Draft_17());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            peer.send(message);
        }
    }

    /**
     * Asks whether the session user follows uid, then updates tv and the shared isFocus flag.
     * ErrCode 0 means followed and 6 means not followed; any other code leaves both unchanged.
     */
    public void isFocus(String token, int uid, final TextView tv) {
        CommonCallback<String> searchfocusCallback = new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                ErrorCodeBean errorCodeBean = gson.fromJson(result, ErrorCodeBean.class);
                if (0 == (errorCodeBean.getErrCode())) {
                    Log.e("focous", "确实关注了");
                    tv.setText("已关注");
                    isFocus=true;
                } else if (6 == errorCodeBean.getErrCode()) {
                    Log.e("focous", "确实没有关注");
                    tv.setText("关注");
                    isFocus=false;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("focous", "onError");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.e("focous", "onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e("focous", "onFinished");
            }
        };
        DMHttpManager.getManager().searchFocusInfo(token, uid + "", searchfocusCallback);
    }

    /**
     * 礼物动画
     *  sender_name-礼物发送者姓名  imageUrl-头像 giftId-礼物id  num-礼物计数
     */
    public void playGift(String sender_name, String imageUrl, int giftId, int num) {
        // Shows the side gift: sender name and head, then the gift icon and count sliding in.
        // Skipped while the previous set runs. Two seconds after the set ends, a thread posts
        // message 2 and mHandler hides the gift.
        if (!giftleftam.isRunning()){
        if (TextUtils.isEmpty(sender_name)) {
            // Without a name, the stored account id is shown.
            sender_gift_name.setText(sp.getString("admin", null));
        } else {
            sender_gift_name.setText(sender_name);
        }

        if (TextUtils.isEmpty(imageUrl)) {// 为空 给他默认一个
            // With an empty URL, the anchor's own image is loaded into the head view.
            String account = sp.getString("admin", null);
            String image = userDao.find(account).getImage();
            if (image != null) {
                ImageLoader.getInstance().displayImage(image,sender_gift_head,options);
            }
        }
        // 普通礼物
        ImageLoader.getInstance().displayImage(DMUrlConfig.ZHUJI + giftBeanList.get(giftId - 1).getIcon(), right_gift_rose);

        // The gift icon is loaded from its relative path joined to DMUrlConfig.ZHUJI, and its name
        // comes from the same 1-based giftBeanList entry.
        gift_name.setText("送出了"+giftBeanList.get(giftId - 1).getName());
        // Counts 1 and 10 share the 10 image; counts without a case keep the previous background.
        switch (num){
            case 1:
                right_gift_num.setBackgroundResource(R.mipmap.gift_playnumber10);
                break;
            case 10:
                right_gift_num.setBackgroundResource(R.mipmap.gift_playnumber10);
                break;
            case 66:
                right_gift_num.setBackgroundResource(R.mipmap.gift_playnumber66);
                break;
            case 188:
                right_gift_num.setBackgroundResource(R.mipmap.gift_playnumber188);
                break;
            case 520:
                right_gift_num.setBackgroundResource(R.mipmap.gift_playnumber520);
                break;
        }

        // The left panel slides in through -500 to 77 and settles at 37 over 1.2 s. The icon and
        // count start at the right edge and stop 40 px either side of centre, e.g. 500 and 580 on
        // a 1080 px screen.
        tasl = ObjectAnimator.ofFloat(left_gift, "translationX", new float[]{-500, -370, -250, -120, 77, 37});  //左边布局滑动
        tasl.setDuration(1200);
        tasg= ObjectAnimator.ofFloat(right_gift_rose, "translationX", new float[]{screenWidth,screenWidth/2-40});
        tasg.setDuration(1200);
        tasn= ObjectAnimator.ofFloat(right_gift_num, "translationX", new float[]{screenWidth,screenWidth/2+40});
        tasn.setDuration(1200);


        left_gift.setVisibility(View.VISIBLE);
        right_gift_rose.setVisibility(View.VISIBLE);
        right_gift_num.setVisibility(View.VISIBLE);
        // A fresh set each time, so the last gift's animators and listener are not played again.
        giftleftam = new AnimatorSet();
        giftleftam.playTogether(tasl,tasg,tasn);
        giftleftam.start();
        giftleftam.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try{
                    // The wait runs off the main thread, so the gift stays visible for 2 s before
                    // message 2 hides it.
                    new Thread(){

                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(2000);
                                Message msg = mHandler.obtainMessage();
                                msg.what = 2;
                                msg.sendToTarget();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }.start();
                }catch (Exception e){
                    e.printStackTrace();
                }
                Log.e("test2","准备ani结束222222");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });}
    }
}
