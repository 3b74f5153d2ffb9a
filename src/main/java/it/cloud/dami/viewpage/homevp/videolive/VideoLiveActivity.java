/*
 * Plays a live room's stream and runs its chat, likes and gift sending. onCreate reads the room
 * from the intent, starts the VideoView, seeds the chat with a notice, opens the room's WebSocket
 * on a background thread and loads the gift list. Socket messages are posted to the UI thread,
 * parsed by processChatData and appended through addChat. Outgoing likes and text go through
 * sendToRoom, which refuses while the socket isn't open. When the stream completes or fails,
 * liveEnd opens the end screen and closes this one; onDestroy closes the socket and stops
 * playback.
 */
package it.cloud.dami.viewpage.homevp.videolive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.xutils.common.Callback.CommonCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.http.DMUrlConfig;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.GiftAfterBean;
import it.cloud.dami.tools.GiftConfigBean;
import it.cloud.dami.tools.GiftSendBean;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.MessageBean;
import it.cloud.dami.tools.ToastUtils;
import it.cloud.dami.viewpage.personal.RechargeActivity;

/**
 * 观看直播：播放直播流，房间聊天，点赞，送礼物
 */
public class VideoLiveActivity extends Activity implements View.OnClickListener {
    // 选中的礼物编号，从1开始，0为没有选
    static int transId;
    /**
     * Room data copied from the launching intent in onCreate; any extra absent from the intent
     * stays null.
     */
    String live_url;
    String image;
    String room_name;
    String location;
    String nick_name;
    /**
     * The anchor's id as a string, handed to sendOutGift with each gift.
     */
    String uid;
    /**
     * Forms the chat socket path: CHATUSERURL + room_id + "/ws?token=" + session.
     */
    String room_id;
    VideoView video_view;
    ListView video_ls;
    EditText video_et;
    LinearLayout video_gift_panel;
    ViewPager video_gift_vp;
    SharedPreferences sp;
    /**
     * Backs ChatAdapter. It is only touched on the UI thread, because socket messages are posted
     * there before addChat.
     */
    List<MessageBean> chatList = new ArrayList<MessageBean>();
    ChatAdapter adapter;
    /**
     * Assigned on the background thread in onCreate, so it can still be null when the user taps;
     * sendToRoom and onDestroy check for that.
     */
    ChatClient chatClient;
    /**
     * Null until getGiftConfig succeeds. processChatData then names gifts by indexing this list at
     * id - 1.
     */
    List<GiftConfigBean.GiftBean> giftBeanList;

    /**
     * transId is static, so a selection is shared across instances; onCreate resets it to 0 so a
     * new room starts with none picked.
     */
    public static void setTransId(int id) {
        transId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("config", MODE_PRIVATE);
        // The followed list passes no image and no room_name.
        Intent intent = getIntent();
        live_url = intent.getStringExtra("live_url");
        image = intent.getStringExtra("image");
        room_name = intent.getStringExtra("room_name");
        location = intent.getStringExtra("location");
        nick_name = intent.getStringExtra("nick_name");
        uid = intent.getStringExtra("uid");
        room_id = intent.getStringExtra("room_id");
        // Reset because the static transId would otherwise keep the previous room's selection.
        transId = 0;
        setContentView(R.layout.activity_video_live);
        ((TextView) findViewById(R.id.video_nick_name)).setText(nick_name);
        ((TextView) findViewById(R.id.video_room_name)).setText(room_name);
        ((TextView) findViewById(R.id.video_location)).setText(location);
        ImageLoader.getInstance().displayImage(image, (ImageView) findViewById(R.id.video_head), MyApplication.options);
        video_ls = (ListView) findViewById(R.id.video_ls);
        video_et = (EditText) findViewById(R.id.video_et);
        video_gift_panel = (LinearLayout) findViewById(R.id.video_gift_panel);
        video_gift_vp = (ViewPager) findViewById(R.id.video_gift_vp);
        findViewById(R.id.video_send).setOnClickListener(this);
        findViewById(R.id.video_gift).setOnClickListener(this);
        findViewById(R.id.video_gift_send).setOnClickListener(this);

        video_view = (VideoView) findViewById(R.id.video_view);
        video_view.setOnClickListener(this);
        // The stream has ended when the player finishes or fails.
        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                liveEnd();
            }
        });
        video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                liveEnd();
                // Returning true marks the error handled, so the player does not also call
                // onCompletion, and liveEnd runs once.
                return true;
            }
        });
        video_view.setVideoURI(Uri.parse(live_url));
        video_view.start();

        // The notice gets uid 0, so ChatAdapter treats it as a system line and hides its level
        // badge.
        MessageBean notice = new MessageBean();
        notice.setUid(0);
        notice.setName("系统消息");
        notice.setMsg("我们提倡绿色直播，封面和直播内容含吸烟·低俗·引诱·暴露等都将被屏蔽热门或封停账号，网警24小时全天候巡查哦！");
        chatList.add(notice);
        adapter = new ChatAdapter();
        video_ls.setAdapter(adapter);
        // connectBlocking waits for the handshake, so it runs off the UI thread. A failure is only
        // printed, leaving chatClient null (bad URI) or set but not open.
        new Thread() {
            public void run() {
                try {
                    // The session rides in the query string; if no session is stored, the literal
                    // text "null" is appended.
                    chatClient = new ChatClient(new URI(DMUrlConfig.CHATUSERURL + room_id + "/ws?token=" + sp.getString("session", null)));
                    chatClient.connectBlocking();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Runs while the socket may still be connecting; gift lines that arrive before this reply
        // print with an empty gift name.
        getGiftConfig();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_view:
                //点赞
                sendToRoom("{\"mtype\":3}");
                break;
            case R.id.video_send:
                String text = video_et.getText().toString().trim();
                // Gson.toJson quotes and escapes the text, so quotes or backslashes in it keep the
                // JSON valid. The line is echoed locally only if the send went out.
                if (!TextUtils.isEmpty(text) && sendToRoom("{\"mtype\":1,\"msg\":" + new Gson().toJson(text) + "}")) {
                    video_et.setText("");
                    // The local echo takes the uid and nickname from the stored record of the
                    // "admin" account, not from a server reply.
                    LoginedUser loginedUser = new LogineduserDao(this).find(sp.getString("admin", null));
                    MessageBean mine = new MessageBean();
                    mine.setUid(loginedUser.getUid());
                    mine.setName(loginedUser.getNickName());
                    mine.setMsg(text);
                    addChat(mine);
                }
                break;
            case R.id.video_gift:
                // Toggles the gift panel between shown and gone on each tap.
                video_gift_panel.setVisibility(video_gift_panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.video_gift_send:
                if (transId == 0) {
                    ToastUtils.showToast(this, "请先选择礼物");
                } else {
                    sendGift();
                }
                break;
        }
    }

    /**
     * Returns whether the message was handed to the socket; on false, the user has already been
     * told by a toast.
     */
    boolean sendToRoom(String message) {
        if (chatClient == null || !chatClient.isOpen()) {
            ToastUtils.showToast(this, "聊天室未连接");
            return false;
        }
        chatClient.send(message);
        return true;
    }

    public void getGiftConfig() {
        DMHttpManager.getManager().getGiftConfig(new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                giftBeanList = new Gson().fromJson(result, GiftConfigBean.class).getGift();
                final List<View> pages = new ArrayList<View>();
                // 每页五种礼物
                for (int p = 0; p + 5 <= giftBeanList.size(); p += 5) {
                    // Passes the five-gift sublist and p / 5, the page's index (0 for gifts 1 to
                    // 5, 1 for gifts 6 to 10).
                    GiftPage page = new GiftPage(VideoLiveActivity.this, giftBeanList.subList(p, p + 5), p / 5);
                    //充值
                    page.ll_rech.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(VideoLiveActivity.this, RechargeActivity.class));
                        }
                    });
                    pages.add(page.getRootView());
                }
                // The pages are built once, so the adapter only attaches and detaches the same
                // views. isViewFromObject works because instantiateItem returns the view itself.
                video_gift_vp.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return pages.size();
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        container.addView(pages.get(position));
                        return pages.get(position);
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {}

            @Override
            public void onCancelled(CancelledException cex) {}

            @Override
            public void onFinished() {}
        });
    }

    void sendGift() {
        // Sends the session, the selected gift id as a string, a fixed "1" and the anchor uid.
        DMHttpManager.getManager().sendOutGift(sp.getString("session", null), "" + transId, "1", uid, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                GiftAfterBean giftAfterBean = new Gson().fromJson(result, GiftAfterBean.class);
                // ErrCode 0 stores the returned diamond balance locally; 24 means not logged in;
                // any other code is reported as too few diamonds.
                if (giftAfterBean.getErrCode() == 0) {
                    new LogineduserDao(VideoLiveActivity.this).update("diamond", "" + giftAfterBean.getDiamond());
                    ToastUtils.showToast(VideoLiveActivity.this, "赠送成功");
                } else if (giftAfterBean.getErrCode() == 24) {
                    ToastUtils.showToast(VideoLiveActivity.this, "请先登录");
                } else {
                    ToastUtils.showToast(VideoLiveActivity.this, "钻石不足，请先充值");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {}

            @Override
            public void onCancelled(CancelledException cex) {}

            @Override
            public void onFinished() {}
        });
    }

    /**
     * Gson reads every JSON number in an untyped map as a Double, hence the cast and the 1.0/2.0
     * checks. A message must carry mtype, since a null Double fails on unboxing in the comparison.
     */
    public void processChatData(String message) {
        Gson gson = new Gson();
        Map<String, Object> fields = gson.fromJson(message, new TypeToken<Map<String, Object>>() {
        }.getType());
        Double type = (Double) fields.get("mtype");
        // Types other than 1 and 2, such as the mtype 3 likes, add no line.
        if (1.0 == type) {
            addChat(gson.fromJson(message, MessageBean.class));
        } else if (2.0 == type) {
            GiftSendBean giftSendBean = gson.fromJson(message, GiftSendBean.class);
            MessageBean giftLine = new MessageBean();
            giftLine.setUid(giftSendBean.getSend_id());
            giftLine.setName(giftSendBean.getSend_name());
            // Gift ids count from 1, so gift 3 is giftBeanList.get(2). Before the list loads, the
            // name is empty.
            String giftName = giftBeanList == null ? "" : giftBeanList.get(giftSendBean.getGift_id() - 1).getName();
            giftLine.setMsg("送出了" + giftSendBean.getGift_num() + "个" + giftName);
            addChat(giftLine);
        }
    }

    /**
     * Appends the line, refreshes the list and scrolls to the new last row. Every caller here runs
     * on the UI thread, as the adapter requires.
     */
    void addChat(MessageBean line) {
        chatList.add(line);
        adapter.notifyDataSetChanged();
        video_ls.setSelection(chatList.size() - 1);
    }

    /**
     * Only the cover image is passed to the end screen; finish() removes this screen so Back does
     * not return to it.
     */
    void liveEnd() {
        Intent intent = new Intent(this, VideoLiveEnd.class);
        intent.putExtra("image", image);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // chatClient may be null if the connect thread failed or has not assigned it yet.
        if (chatClient != null) {
            chatClient.close();
        }
        video_view.stopPlayback();
        super.onDestroy();
    }

    /**
     * Socket callbacks arrive on the library's own thread, so onMessage hands each message to the
     * UI thread before any view is touched.
     */
    class ChatClient extends WebSocketClient {
        public ChatClient(URI uri) {
            super(uri, new Draft_17());
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // Reuses the message path to show a connected notice as a uid-0 system line; Gson's
            // default lenient parsing accepts the single-quoted JSON.
            onMessage("{'mtype':1,'uid':0,'name':'系统信息','msg':'websocket已连接'}");
        }

        @Override
        public void onMessage(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processChatData(message);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {}

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }
    }

    //聊天
    class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object getItem(int position) {
            return chatList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no earlier row's
            // level text or hidden badge carries over.
            View view = View.inflate(VideoLiveActivity.this, R.layout.video_live_ls_item, null);
            RelativeLayout level_icon = (RelativeLayout) view.findViewById(R.id.level_icon);
            TextView tv = (TextView) view.findViewById(R.id.video_ls_item_tv);
            TextView userLe = (TextView) view.findViewById(R.id.level);
            MessageBean line = chatList.get(position);
            // uid 0 marks a system line, whose badge is hidden. A nonzero level fills the badge
            // text, while level 0 leaves the layout's default.
            if (line.getUid() == 0) {
                level_icon.setVisibility(View.GONE);
            } else if (line.getUser_level() != 0) {
                userLe.setText("" + line.getUser_level());
            }
            tv.setText(line.getName() + " : " + line.getMsg());
            return view;
        }
    }
}
