/*
 * Shows a one-to-one message thread between the logged-in user and a peer whose id, avatar and
 * nickname arrive as intent extras. onCreate binds the views and looks up the logged-in user from
 * LogineduserDao through the stored "admin" key. initData then collapses the settings drawer and
 * requests the thread from DMHttpManager. Replies arrive in xUtils callbacks and are parsed with
 * Gson into PrivateChatMsgBean or ErrorCodeBean, and only an ErrCode of 0 changes the screen.
 * chatList, adapter, layoutParams and drawerHeight are shared by every handler: sending appends to
 * chatList, clearing empties it, and the drawer is hidden with height 0 and shown again by
 * restoring drawerHeight.
 */
package it.cloud.dami.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;

public class PrivateChatActivity extends Activity implements View.OnClickListener {
    /**
     * chatList is the list the adapter reads and the one send() appends to. It is replaced only
     * when history loads and is emptied in place when the thread is cleared.
     */
    List<LetterItem> chatList;
    ListView chat_ls;
    MyAdapter adapter;
    EditText et;
    SharedPreferences sp;
    LoginedUser loginedUser;
    String other;
    String leftImage;
    TextView chat_name;
    LogineduserDao userDao;

    LinearLayout private_finish;

    TextView private_setting;

    SlidingDrawer private_chat_sl;
    Button private_clear, private_addblacklist, private_cancle;

    ViewGroup.LayoutParams layoutParams;
    /**
     * Holds the drawer's layout height as read in initData; it stays 0 until then.
     */
    int drawerHeight = 0;

    String nickname;

    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag lets the layout extend under the system status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.private_chat_activity);
        private_setting = (TextView) findViewById(R.id.tv_title_operation);
        private_setting.setVisibility(View.VISIBLE);
        private_setting.setText("设置");
        userDao = new LogineduserDao(this);
        chatList = new ArrayList<>();
        chat_ls = (ListView) findViewById(R.id.private_chat_list);
        et = (EditText) findViewById(R.id.et);
        chat_name = (TextView) findViewById(R.id.tv_title_name);
        private_finish = (LinearLayout) findViewById(R.id.tv_information_back);
        private_chat_sl = (SlidingDrawer) findViewById(R.id.private_chat_sl);
        private_clear = (Button) findViewById(R.id.clear_msg);
        private_addblacklist = (Button) findViewById(R.id.add_blacklist);
        private_cancle = (Button) findViewById(R.id.bt_cancle);
        // Every button, the drawer, and the back and settings views share this activity as
        // listener; onClick tells them apart by view id.
        private_clear.setOnClickListener(this);
        private_addblacklist.setOnClickListener(this);
        private_cancle.setOnClickListener(this);
        private_chat_sl.setOnClickListener(this);
        private_finish.setOnClickListener(this);
        private_setting.setOnClickListener(this);
        // The "config" preferences supply the "admin" key used to find the logged-in user and the
        // "session" string passed to every request.
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        // other is the peer id as text. It is passed unchanged to the history, send and blacklist
        // calls, but parsed with Integer.valueOf for deletePchat, so clearing needs it to be a
        // decimal integer.
        other = intent.getStringExtra("other");
        leftImage = intent.getStringExtra("image");
        Log.e("sendP", "--------" + other);
        nickname = intent.getStringExtra("nickname");
        chat_name.setText(nickname);
        String admin = sp.getString("admin", null);
        // loginedUser must be found here, before initData, because the history request inside
        // initData already reads its uid.
        loginedUser = userDao.find(admin);
        initData();
        chat_ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any message row collapses the settings drawer the same way the cancel
                // button does.
                layoutParams.height = 0;
                private_chat_sl.setLayoutParams(layoutParams);
                private_chat_sl.close();
            }
        });
        // Both avatars in getView use these options, and the default head image appears while
        // loading, on an empty URI or on failure. The options are assigned before onCreate
        // returns, so they are set by the time list rows are drawn.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.head)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.head)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.mipmap.head)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(300))//是否设置为圆角，弧度为多少
                .build();

    }

    /**
     * The drawer height must be read before it is set to 0. If the order were reversed,
     * drawerHeight would hold 0 and the drawer could never reopen.
     */
    private void initData() {
        layoutParams = private_chat_sl.getLayoutParams();
        drawerHeight = layoutParams.height;
        Log.e("private", "" + drawerHeight);
        // Every close path in this activity sets the height back to 0, and only the settings
        // toggle restores drawerHeight.
        layoutParams.height = 0;
        private_chat_sl.setLayoutParams(layoutParams);

        Callback.CommonCallback<String> getPChatMsgCallBack = new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                PrivateChatMsgBean privateChatMsgBean = gson.fromJson(result, PrivateChatMsgBean.class);
                int errCode = privateChatMsgBean.getErrCode();
                // The list is taken only when ErrCode is 0 and letter is non-null and non-empty.
                // Otherwise chatList stays the empty ArrayList from onCreate and no adapter is
                // attached, and send() creates one on the first confirmed message.
                if (errCode == 0 && privateChatMsgBean.getLetter() != null && !privateChatMsgBean.getLetter().isEmpty()) {
                    // Gson builds an ArrayList for a List field, so send() can later append to
                    // this list and the clear handler can empty it.
                    chatList = privateChatMsgBean.getLetter();
                    adapter = new MyAdapter();
                    chat_ls.setAdapter(adapter);
                    // Scrolls to the newest entry: with 3 letters, adapter.getCount() - 1 selects
                    // index 2. The count is at least 1 here because of the check above.
                    chat_ls.setSelection(adapter.getCount() - 1);
                    Log.e("sendP", "聊天记录" + chatList.get(0).getMessageBody());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(PrivateChatActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

        // Asks for the thread between the logged-in uid and other; the callback above handles the
        // reply.
        DMHttpManager.getManager().getPChatMsg(sp.getString("session", null), "" + loginedUser.getUid(), other, "0", getPChatMsgCallBack);

    }

    public void send(View view) {
        // The text is trimmed and the field cleared before the check, so input of only spaces
        // becomes "" and is rejected with a toast. The field is also already empty if the send
        // later fails.
        final String msg = et.getText().toString().trim();
        et.setText("");
        if (TextUtils.isEmpty(msg)) {
            Toast.makeText(this, "所发送消息为空", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Callback.CommonCallback<String> sendPChatMsgCallBack = new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.e("sendP", "成功" + result + loginedUser.getUid() + "-----" + other);
                    Gson gson = new Gson();
                    ErrorCodeBean errorCodeBean = gson.fromJson(result, ErrorCodeBean.class);
                    int errCode = errorCodeBean.getErrCode();
                    // The message is shown only after the server returns ErrCode 0. On error it is
                    // only logged, and since the field was cleared, the text is not kept.
                    if (errCode == 0) {
                        Toast.makeText(PrivateChatActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                        LetterItem item = new LetterItem();
                        // isSend true makes getView place this row on the right with the logged-in
                        // user's nickname.
                        item.setIsSend(true);
                        item.setMessageBody(msg);
                        // adapter is null when history came back empty or after the thread was
                        // cleared, so it is created here over the current chatList.
                        if (adapter == null) {
                            adapter = new MyAdapter();
                            chat_ls.setAdapter(adapter);
                        }
                        // MyAdapter reads the chatList field directly, so adding to it and then
                        // calling notifyDataSetChanged is enough to show the new row.
                        chatList.add(item);
                        adapter.notifyDataSetChanged();
                        chat_ls.setSelection(adapter.getCount()-1);
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.e("sendP", ex.toString());
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    Log.e("sendP", cex.toString());
                }

                @Override
                public void onFinished() {
                    Log.e("sendP", "finish");
                }
            };
            DMHttpManager.getManager().sendPChatMsg(sp.getString("session", null), "" + loginedUser.getUid(), other, msg, sendPChatMsgCallBack);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //清除消息
            case R.id.clear_msg:
                Callback.CommonCallback<String> deletePchatCallback = new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        ErrorCodeBean errorCodeBean = gson.fromJson(result, ErrorCodeBean.class);
                        int errCode = errorCodeBean.getErrCode();
                        if (errCode == 0) {
                            // chatList is emptied in place and the adapter detached, so the list
                            // shows nothing. The next confirmed send builds a fresh adapter over
                            // this same, now empty, list.
                            chatList.clear();
                            adapter = null;
                            chat_ls.setAdapter(adapter);

                            layoutParams.height = 0;
                            private_chat_sl.setLayoutParams(layoutParams);
                            private_chat_sl.close();
                            Toast.makeText(PrivateChatActivity.this, "聊天删除成功", Toast.LENGTH_SHORT).show();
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
                // Unlike the other calls, deletePchat takes both ids as ints, which is why other
                // is parsed here.
                DMHttpManager.getManager().deletePchat(sp.getString("session", null), loginedUser.getUid(), Integer.valueOf(other), deletePchatCallback);
                break;
            //添加黑名单
            case R.id.add_blacklist:
                Callback.CommonCallback<String> addBlacklistCallBack = new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        ErrorCodeBean errorCodeBean = gson.fromJson(result, ErrorCodeBean.class);
                        int errCode = errorCodeBean.getErrCode();
                        if (errCode == 0) {

                            Toast.makeText(PrivateChatActivity.this, "对方已加入黑名单", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.e("sendP", ex.toString());
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        Log.e("sendP", cex.toString());
                    }

                    @Override
                    public void onFinished() {
                        Log.e("sendP", "finish");
                    }
                };
                // The blacklist request is sent and the drawer closes at once without waiting for
                // the reply; the confirmation toast appears only on ErrCode 0.
                DMHttpManager.getManager().addBlackList(sp.getString("session", null), "" + loginedUser.getUid(), other, addBlacklistCallBack);
                layoutParams.height = 0;
                private_chat_sl.setLayoutParams(layoutParams);
                private_chat_sl.close();
                break;

            case R.id.bt_cancle:
                layoutParams.height = 0;
                private_chat_sl.setLayoutParams(layoutParams);
                private_chat_sl.close();
                break;

            case R.id.tv_information_back:
                finish();
                break;

            case R.id.tv_title_operation:
                // Toggles the drawer: when open, it collapses to height 0 and closes; when closed,
                // it gets back drawerHeight and opens.
                if (private_chat_sl.isOpened()) {
                    layoutParams.height = 0;
                    private_chat_sl.setLayoutParams(layoutParams);
                    private_chat_sl.close();
                } else {
                    layoutParams.height = drawerHeight;
                    private_chat_sl.setLayoutParams(layoutParams);
                    private_chat_sl.open();
                }
                break;

            default:
                break;
        }

    }


    /**
     * Reads the enclosing activity's chatList field rather than a copy, so replacing or mutating
     * that list shows up on the next setAdapter or notifyDataSetChanged.
     */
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


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Each row is inflated anew and contains both a left and a right bubble; the isSend
            // check below hides one of them.
            View view = View.inflate(PrivateChatActivity.this, R.layout.private_chat_list_item, null);

            RelativeLayout chat_left, chat_right;

            TextView chat_left_name, chat_right_name;
            TextView chat_left_msg, chat_right_msg;

            ImageView chat_left_head, chat_right_head;

            //左边
            chat_left = (RelativeLayout) view.findViewById(R.id.chat_left);
            chat_right = (RelativeLayout) view.findViewById(R.id.chat_right);

            //用户名
            chat_left_name = (TextView) view.findViewById(R.id.chat_left_name);
            chat_right_name = (TextView) view.findViewById(R.id.chat_right_name);

            //消息
            chat_left_msg = (TextView) view.findViewById(R.id.chat_left_msg);
            chat_right_msg = (TextView) view.findViewById(R.id.chat_right_msg);

            //头像
            chat_left_head = (ImageView) view.findViewById(R.id.chat_left_head);
            chat_right_head = (ImageView) view.findViewById(R.id.chat_right_head);

            ImageLoader.getInstance().displayImage(leftImage, chat_left_head, options);
            // The right avatar is looked up again from the DAO for each row, while the right-side
            // name comes from the loginedUser found in onCreate.
            ImageLoader.getInstance().displayImage(userDao.find(sp.getString("admin", null)).getImage(), chat_right_head, options);



            // A sent message (isSend true) shows on the right with the user's own nickname, and a
            // received one shows on the left with the nickname from the intent.
            boolean send = chatList.get(position).isSend();
            if (send) {
                chat_right.setVisibility(View.VISIBLE);
                chat_left.setVisibility(View.GONE);
                chat_right_name.setText(loginedUser.getNickName());
                chat_right_msg.setText(chatList.get(position).getMessageBody());
            } else {
                chat_left.setVisibility(View.VISIBLE);
                chat_right.setVisibility(View.GONE);
                chat_left_name.setText(nickname);
                chat_left_msg.setText(chatList.get(position).getMessageBody());
            }


            return view;
        }
    }
}
