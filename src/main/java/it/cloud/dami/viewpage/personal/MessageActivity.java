/*
 * Lists the logged-in user's private-message conversations and lets the user open one, delete one,
 * or delete all. getRequestParams stores token and uid in fields and builds a callback that only
 * logs deletion replies. initView hands MyAdapter the same mList object the activity fills. Each
 * onResume clears mList, and getData fetches the conversations through letterList, turning every
 * "letter" entry into a map of six string keys that the adapter renders. A tap opens
 * PrivateChatActivity for that row; a long press confirms and deletes one row.
 * MessageSettingActivity, started with request code 0, can return a value that sends a deletion
 * for every listed conversation.
 */
package it.cloud.dami.viewpage.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MyApplication;
import com.cloud.it.damiapatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cloud.dami.custom.CircleImageView;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;
import it.cloud.dami.tools.LoginedUser;
import it.cloud.dami.tools.PrivateChatActivity;
import it.cloud.dami.viewpage.personal.message.MessageSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;

/**
 * 私信界面
 *
 */
public class MessageActivity extends Activity {
    private LinearLayout backLayout;
    private TextView titleName;
    private TextView operation;
    private	ListView	listView;
    private	MyAdapter	adapter;
    private TextView	noMessageTip;
    /**
     * Shared by reference with MyAdapter, so changing it and then calling notifyDataSetChanged
     * updates the list view. Each map holds nick_name, message_body, image, record_time, unread
     * and uid as strings.
     */
    private List<Map<String, String>> mList = new ArrayList<>();
    /**
     * Used for every deletePchat call; its onSuccess and onError only log.
     */
    private	Callback.CommonCallback<String> callback;
    /**
     * token and uid are set once in getRequestParams and used by the deletion calls; getData reads
     * its own local copies.
     */
    private	String	token;
    private	int	uid;
    private	SharedPreferences	sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_message);
        getRequestParams();
        initView();
        setListener();
    }

    private void setListener() {
        operation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this,MessageSettingActivity.class);
                // Request code 0 is the value onActivityResult checks before acting on the result.
                startActivityForResult(intent,0);
            }
        });
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,View view, final int position, long id) {
                View contentView = LayoutInflater.from(MessageActivity.this).inflate(R.layout.dele_message_layout,	null);
                final Dialog dialog = new Dialog(MessageActivity.this, R.style.SampleThemeLight);//创建对话框
                dialog.setContentView(contentView);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                Window dialogWindow = dialog.getWindow();
                // The dialog window is centred and sized to its content.
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialogWindow.setAttributes(lp);
                dialog.show();//显示对话框
                TextView yes = (TextView) contentView.findViewById(R.id.tv_message_yes);
                TextView no = (TextView) contentView.findViewById(R.id.tv_message_no);
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's "uid" string must parse as an integer, or Integer.valueOf
                        // throws. The row leaves the list at once.
                        DMHttpManager.getManager().deletePchat(token,uid, Integer.valueOf(mList.get(position).get("uid")), callback);
                        // position was captured when the long press happened. The row is removed
                        // locally right after the request is sent, whatever the server answers.
                        mList.remove(position);
                        dialog.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MessageActivity.this,PrivateChatActivity.class);
                // Extras passed to the chat screen: "nickname", "other" (the other party's uid
                // string) and "image".
                intent.putExtra("nickname",mList.get(position).get("nick_name"));
                intent.putExtra("other",mList.get(position).get("uid"));
                intent.putExtra("image",mList.get(position).get("image"));
                startActivity(intent);
            }
        });
    }


    private void initView() {
        titleName = (TextView) findViewById(R.id.tv_title_name);
        operation = (TextView)findViewById(R.id.tv_title_operation);
        backLayout = (LinearLayout)findViewById(R.id.tv_information_back);
        listView = (ListView)findViewById(R.id.lv_message_list);
        noMessageTip = (TextView)findViewById(R.id.tv_message_tip);
        titleName.setText("消息中心");
        operation.setVisibility(View.VISIBLE);
        operation.setText("设置");
        adapter = new MyAdapter(this,mList);
        listView.setAdapter(adapter);
    }

    /**
     * Reads token and uid again into locals that shadow the fields. It then calls letterList with
     * 0 as the third argument and lets the callback fill mList.
     */
    private void getData() {
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String token = sp.getString("session", null);
        String admin = sp.getString("admin", null);
        LogineduserDao logineduserDao = new LogineduserDao(this);
        LoginedUser loginedUser = logineduserDao.find(admin);
        int uid = loginedUser.getUid();
        Callback.CommonCallback<String> letterListCallback = new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("123",result);
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing "letter" array throws JSONException, which is printed, and the
                    // list stays as onResume cleared it. Entries are gathered in mCacheList and
                    // added only after the loop ends. If any entry lacks one of the six keys, the
                    // whole batch is dropped rather than just that row.
                    JSONArray letter = object.getJSONArray("letter");
                    List<Map<String, String>> mCacheList = new ArrayList<>();
                    for(int i=0;i<letter.length();i++){
                        Map<String,String> map = new HashMap<>();
                        JSONObject object2 = letter.getJSONObject(i);
                        String nick_name = object2.getString("nick_name");
                        String message_body = object2.getString("message_body");
                        String image = object2.getString("image");
                        String record_time = object2.getString("record_time");
                        String unread = object2.getString("unread");
                        String uid = object2.getString("uid");
                        map.put("nick_name",nick_name);
                        map.put("message_body",message_body);
                        map.put("image",image);
                        map.put("record_time",record_time);
                        map.put("unread",unread);
                        map.put("uid",uid);
                        mCacheList.add(map);
                    }
                    // Rows are appended, not replaced; the clear in onResume is what keeps the
                    // list from growing on each return.
                    mList.addAll(mCacheList);
                    // An empty result hides the list and shows the no-message tip; rows bring the
                    // list back.
                    if (mList.size() == 0){
                        listView.setVisibility(View.GONE);
                        noMessageTip.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        noMessageTip.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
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
        // onError does nothing, so a failed request leaves the cleared list and the current
        // visibility of the list and the tip unchanged.
        DMHttpManager.getManager().letterList(token,uid,0,letterListCallback);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // getData appends, so clearing here stops rows from doubling on every return to this
        // screen; the list is told at once.
        mList.clear();
        adapter.notifyDataSetChanged();
        getData();
    }

    /**
     * Acts only when data is non-null, requestCode is 0 and the "UUID" extra equals "001";
     * resultCode is not checked. It sends one deletePchat per row, using that row's uid, but does
     * not clear mList. The rows disappear when onResume, which runs after this method, clears the
     * list and fetches it again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == 0) {
                if ("001".equals(data.getStringExtra("UUID"))) {
                    for (int i = 0; i < mList.size(); i++) {
                        DMHttpManager.getManager().deletePchat(token, uid, Integer.valueOf(mList.get(i).get("uid")), callback);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Renders the list it was given; item ids are the row positions.
     */
    public class MyAdapter extends BaseAdapter {

        Context context;
        List<Map<String, String>> mList;

        public MyAdapter(Context context ,
                         List<Map<String, String>> mList){
            this.context = context;
            this.mList = mList;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position) ;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is offered and keeps the holder in the view's
            // tag. Every call rebinds all five views, so a recycled row never keeps the previous
            // row's text or picture.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.letter_list_layout, null);
                viewHolder.message = (TextView) convertView.findViewById(R.id.tv_letter_message);
                viewHolder.time = (TextView) convertView.findViewById(R.id.tv_letter_time);
                viewHolder.unread = (TextView) convertView.findViewById(R.id.tv_letter_unread);
                viewHolder.nickname = (TextView) convertView.findViewById(R.id.tv_letter_nickname);
                viewHolder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_letter_userHead);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.message.setText(mList.get(position).get("message_body"));
            viewHolder.time.setText(mList.get(position).get("record_time"));
            viewHolder.nickname.setText(mList.get(position).get("nick_name"));
            ImageLoader.getInstance().displayImage(mList.get(position).get("image"), viewHolder.userHead, MyApplication.options);
            // The unread badge is hidden for "0", shows "99+" above 99 and shows the number
            // otherwise. For example, "150" gives "99+" and "7" gives "7". Any value other than
            // "0" goes through Integer.valueOf, so it must be numeric.
            if ("0".equals(mList.get(position).get("unread"))) {
                viewHolder.unread.setVisibility(View.GONE);
            } else if (Integer.valueOf(mList.get(position).get("unread")) > 99) {
                viewHolder.unread.setText("99+");
                viewHolder.unread.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unread.setVisibility(View.VISIBLE);
                viewHolder.unread.setText(mList.get(position).get("unread"));
            }

            return convertView;
        }
        class ViewHolder{
            public TextView message;
            public TextView time;
            public TextView nickname;
            public	TextView	unread;
            public CircleImageView userHead;
        }
    }
    /**
     * Fills the token, uid and callback fields that the deletion paths need. It relies on
     * LogineduserDao.find returning a user for the stored "admin" value.
     */
    public	void	getRequestParams() {
        sp = getSharedPreferences("config", MODE_PRIVATE);
        String admin = sp.getString("admin", null);
        token = sp.getString("session",null);
        LogineduserDao logineduserDao = new LogineduserDao(this);
        LoginedUser loginedUser = logineduserDao.find(admin);
        uid = loginedUser.getUid();
        callback = new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("123",result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("test2","??");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

    }
}
