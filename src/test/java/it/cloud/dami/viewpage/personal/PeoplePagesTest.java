/*
 * Robolectric tests for the personal pages: private chat, the message list, message settings, the
 * blacklist, the followed list and the fans list, all run against the ApiServer that
 * AppTestSupport supplies. Each test first seeds users, letters and follows through call() with a
 * user's token, then logs one user in with logIn, which decides whose data the activities built
 * afterwards load. Loading is asynchronous, so the tests poll with waitFor before checking rows,
 * toasts or the server's own records (follows, blacks, letter_list). setUp runs before every test
 * and makes me (小红) and other (小蓝).
 */
package it.cloud.dami.viewpage.personal;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import it.cloud.dami.AppTestSupport;
import it.cloud.dami.custom.PullToRefreshSwipeMenuListView;
import it.cloud.dami.custom.pulltorefresh.PullToRefreshListFooter;
import it.cloud.dami.tools.PrivateChatActivity;
import it.cloud.dami.viewpage.personal.message.BlackListActivity;
import it.cloud.dami.viewpage.personal.message.MessageSettingActivity;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.type;
import static it.cloud.dami.AppTestSupport.toEnd;
import static it.cloud.dami.AppTestSupport.call;
import static it.cloud.dami.AppTestSupport.pull;
import static it.cloud.dami.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeoplePagesTest extends AppTestSupport {
    /**
     * Static and pre-incremented, so the first account is 13844440001 and every user added in this
     * class gets a new number, even across tests.
     */
    static long phone = 13844440000L;
    ApiServer server;
    ApiServer.User me;
    ApiServer.User other;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        me = user("小红");
        other = user("小蓝");
    }

    /**
     * The account is the next phone number and the password is always "pw", which matches the
     * logIn calls. The nickname is set on the server's User object after it is added.
     */
    ApiServer.User user(String nickName) {
        ApiServer.User user = server.addUser("" + ++phone, "pw");
        user.nickName = nickName;
        return user;
    }

    /**
     * Gives the chat the same three extras the message list puts on its intent (the uid as a
     * string under "other"). setup() takes the activity through create, start and resume, so its
     * views are ready on return.
     */
    PrivateChatActivity chatWith(ApiServer.User peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class);
        intent.putExtra("other", "" + peer.uid);
        intent.putExtra("nickname", peer.nickName);
        intent.putExtra("image", peer.image);
        return Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
    }

    @Test
    public void letterSentInPrivateChatReachesTheOtherSide() throws Exception {
        AppTestSupport.logIn(me.account, "pw");
        PrivateChatActivity chat = chatWith(other);
        type(chat, R.id.et, "在吗");
        chat.findViewById(R.id.private_chat_send).performClick();
        ListView sent = (ListView) chat.findViewById(R.id.private_chat_list);
        // The sent letter appears only once the send request returns, so the test polls instead of
        // asserting at once.
        waitFor(() -> sent.getAdapter() != null && sent.getCount() == 1);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // Logging in as the other user changes the stored session, so the MessageActivity built
        // next lists the other user's conversations.
        AppTestSupport.logIn(other.account, "pw");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.lv_message_list);
        waitFor(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小红", text(row, R.id.tv_letter_nickname));
        assertEquals("在吗", text(row, R.id.tv_letter_message));
        // One letter has arrived and none has been opened, so the unread badge reads 1.
        assertEquals("1", text(row, R.id.tv_letter_unread));

        list.performItemClick(row, 0, 0);
        // Opening a conversation must carry the sender's uid as a string, the same form chatWith
        // uses.
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("" + me.uid, open.getStringExtra("other"));
        PrivateChatActivity history = Robolectric.buildActivity(PrivateChatActivity.class, open).setup().get();
        ListView letters = (ListView) history.findViewById(R.id.private_chat_list);
        waitFor(() -> letters.getAdapter() != null && letters.getCount() == 1);
        View letter = letters.getAdapter().getView(0, null, letters);
        assertEquals("在吗", text(letter, R.id.chat_left_msg));
        // The letter came from the peer, so only the left bubble shows and the right side is gone.
        assertEquals(View.GONE, letter.findViewById(R.id.chat_right).getVisibility());

        // Back on the list, the conversation is read.
        controller.pause().resume();
        // pause().resume() makes the list load again. Opening the history marked the letter read,
        // so the unread badge must now be gone.
        waitFor(() -> list.getAdapter().getCount() == 1
                && list.getAdapter().getView(0, null, list).findViewById(R.id.tv_letter_unread).getVisibility() == View.GONE);

        // Clearing the conversation removes it from the list.
        history.findViewById(R.id.tv_title_operation).performClick();
        // The clear item is in the menu that the title button opened on the line above.
        history.findViewById(R.id.clear_msg).performClick();
        waitFor(() -> "聊天删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server's numbers come back as doubles, hence ErrCode=0.0. An empty letter array
        // proves the conversation is gone on the server, not just on screen.
        assertEquals("{ErrCode=0.0, letter=[]}", call("/letter/letter_list?token=" + other.token).toString());
    }

    /**
     * Two peers write to me, one after the other. A long press deletes the newest conversation,
     * and the clear button in message settings removes the rest.
     */
    @Test
    public void deleteOneConversationThenAll() throws Exception {
        ApiServer.User third = user("小绿");
        call("/letter/write_letter?oid=" + me.uid + "&msg=hi&token=" + other.token);
        call("/letter/write_letter?oid=" + me.uid + "&msg=yo&token=" + third.token);
        AppTestSupport.logIn(me.account, "pw");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity messages = controller.get();
        ListView list = (ListView) messages.findViewById(R.id.lv_message_list);
        waitFor(() -> list.getCount() == 2);

        // The latest conversation is first: a long press on it deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_message_yes).performClick();
        // The row leaves the adapter at once, before the server answers, so the next line polls
        // the server separately.
        assertEquals(1, list.getAdapter().getCount());
        waitFor(() -> !call("/letter/letter_list?token=" + me.token).toString().contains("小绿"));
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("小蓝", text(list.getAdapter().getView(0, null, list), R.id.tv_letter_nickname));

        messages.findViewById(R.id.tv_title_operation).performClick();
        Intent settings = shadowOf(messages).getNextStartedActivityForResult().intent;
        MessageSettingActivity setting = Robolectric.buildActivity(MessageSettingActivity.class, settings).setup().get();
        setting.findViewById(R.id.btn_message_clearList).performClick();
        assertTrue(setting.isFinishing());
        // Delivers the settings' result code and intent to MessageActivity as onActivityResult
        // would. That is what starts the clear-all request.
        shadowOf(messages).receiveResult(settings, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        // "[" + "]" is simply "[]", an empty letter list on the server.
        waitFor(() -> call("/letter/letter_list?token=" + me.token).get("letter").toString().equals("[" + "]"));
        controller.pause().resume();
        // With no conversations left, the reload shows the empty-list tip.
        waitFor(() -> messages.findViewById(R.id.tv_message_tip).getVisibility() == View.VISIBLE);
    }

    /**
     * Me blocks the other user from the chat menu and the server then refuses that user's letters.
     * Me then unblocks the user from the blacklist page.
     */
    @Test
    public void blockThenUnblockFromTheBlackList() throws Exception {
        AppTestSupport.logIn(me.account, "pw");
        PrivateChatActivity chat = chatWith(other);
        chat.findViewById(R.id.tv_title_operation).performClick();
        chat.findViewById(R.id.add_blacklist).performClick();
        waitFor(() -> "对方已加入黑名单".equals(ShadowToast.getTextOfLatestToast()));
        // A nonzero ErrCode shows the server now refuses the blocked user's letter.
        assertNotEquals(0.0, call("/letter/write_letter?oid=" + me.uid + "&msg=hi&token=" + other.token).get("ErrCode"));

        MessageSettingActivity setting = Robolectric.buildActivity(MessageSettingActivity.class).setup().get();
        setting.findViewById(R.id.btn_message_blackList).performClick();
        Intent open = shadowOf(setting).getNextStartedActivity();
        BlackListActivity black = Robolectric.buildActivity(BlackListActivity.class, open).setup().get();
        // The view found by id is the pull-to-refresh wrapper. Its inner ListView keeps a header
        // row at position 0, so a count of 2 means one blocked user, who sits at position 1.
        ListView list = (ListView) ((PullToRefreshBase<?>) black.findViewById(R.id.lv_black_list)).getRefreshableView();
        waitFor(() -> list.getCount() == 2);
        assertEquals("小蓝", text(list.getAdapter().getView(1, null, list), R.id.tv_attention_nickName));
        // A pull down that fails keeps the rows.
        server.down = true;
        try {
            // A positive offset of 200 is the pull down that asks for a refresh.
            pull(black.findViewById(R.id.lv_black_list), 200);
            waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.down = false;
        }
        // The failed refresh keeps the header and the one row.
        assertEquals(2, list.getCount());

        // The first edit click enters edit mode so the row's check box can be ticked.
        black.findViewById(R.id.tv_blacklist_edit).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_attention_check).performClick();
        black.findViewById(R.id.tv_blacklist_edit_del).performClick();
        // Delete empties the list at once, leaving only the header.
        assertEquals(1, list.getCount());
        black.findViewById(R.id.tv_blacklist_edit).performClick();
        // The server's blacklist empties only after the second edit click, so the test polls it. A
        // letter from the other user then succeeds again.
        waitFor(() -> me.blacks.isEmpty());
        assertEquals(0.0, call("/letter/write_letter?oid=" + me.uid + "&msg=hi&token=" + other.token).get("ErrCode"));
    }

    /**
     * Me follows two users, ticks the first row in edit mode and deletes it. The server then keeps
     * only the follow of 小绿.
     */
    @Test
    public void unfollowFromTheFollowedList() throws Exception {
        ApiServer.User third = user("小绿");
        call("/focus/focus_other?oid=" + other.uid + "&token=" + me.token);
        call("/focus/focus_other?oid=" + third.uid + "&token=" + me.token);
        AppTestSupport.logIn(me.account, "pw");
        MyAttentionActivity attention = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
        ListView list = (ListView) attention.findViewById(R.id.smlv_attention_list);
        // The header, two rows and the footer.
        waitFor(() -> list.getCount() == 4);

        attention.findViewById(R.id.tv_attention_edit).performClick();
        // Position 1 is the first row after the header. The assertion below shows it was 小蓝.
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_attention_check).performClick();
        attention.findViewById(R.id.tv_attention_edit_del).performClick();
        attention.findViewById(R.id.tv_attention_edit).performClick();
        // As with the blacklist, the removal reaches the server after edit mode is left.
        waitFor(() -> me.follows.size() == 1);
        assertTrue(me.follows.contains(third.uid));
    }

    /**
     * Me follows twelve users, so the list needs paging. A left swipe on a row shows its menu,
     * which opens a chat, and pulls at the end load the next page and then the end of the list.
     */
    @Test
    public void swipeMenuOpensAPrivateChatAndMorePagesLoad() throws Exception {
        for (int i = 0; i < 12; i++) {
            call("/focus/focus_other?oid=" + user("主播" + i).uid + "&token=" + me.token);
        }
        AppTestSupport.logIn(me.account, "pw");
        MyAttentionActivity attention = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
        PullToRefreshSwipeMenuListView list = (PullToRefreshSwipeMenuListView) attention.findViewById(R.id.smlv_attention_list);
        // A count of 12 is the header, the first page of ten rows and the footer. getChildCount()
        // > 2 makes sure rows are laid out, so child 1 is a real row.
        waitFor(() -> list.getCount() == 12 && list.getChildCount() > 2);

        // Swiping the first row to the left shows 发私信.
        View row = list.getChildAt(1);
        // Down at x=250 and up at x=50 on the same height, 100 ms apart, is a 200-pixel swipe to
        // the left across the row's middle.
        int y = row.getTop() + row.getHeight() / 2;
        long t = android.os.SystemClock.uptimeMillis();
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 250, y, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 50, y, 0));
        // The row's second child is the swipe menu, and its first child is the 发私信 item.
        TextView letter = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, ((View) letter.getParent()).getVisibility());
        assertEquals("发私信", letter.getText().toString());
        letter.performClick();
        Intent chat = shadowOf(attention).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // The swiped row is the first followed user, 主播0, and its nickname rides on the chat
        // intent.
        assertEquals("主播0", chat.getStringExtra("nickname"));

        // Two pulls at the end: the second page, then the end of the list.
        for (int page = 1; page <= 2; page++) {
            toEnd(list);
            pull(list, -200);
            // After the first pull the count is 14: header, twelve rows and footer. The second
            // pull finds nothing more, so the count stays 14.
            waitFor(() -> list.getCount() == 14);
        }
        // The footer's hint view is read through a static field, which only shows the end-of-list
        // text after the last, empty page.
        waitFor(() -> "没有更多数据了".equals(PullToRefreshListFooter.mHintView.getText().toString()));
    }

    /**
     * A stale session stored in prefs makes the reload fail, and the app asks for a new login.
     */
    @Test
    public void invalidSessionAsksForANewLogin() throws Exception {
        AppTestSupport.logIn(me.account, "pw");
        MyAttentionActivity attention = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
        attention.getSharedPreferences("config", 0).edit().putString("session", "stale").commit();
        // recreate() rebuilds the activity so its requests go out with the stale session.
        attention.recreate();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的账号登陆失效，请重新登陆", text(dialog.findViewById(R.id.tv_no_login_tip_title).getRootView(), R.id.tv_no_login_tip_title));
        dialog.findViewById(R.id.tv_no_login_tip_gologin).performClick();
        // The default of true means the assertion passes only if the app really wrote
        // isLogin=false.
        assertFalse(attention.getSharedPreferences("config", 0).getBoolean("isLogin", true));
        assertEquals(MainActivity.class.getName(), shadowOf(attention).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two users follow me and me follows 小绿 back. A fourth fan then arrives through a refresh, and
     * ticking that fan's box follows them back.
     */
    @Test
    public void followBackAFanAndTheBoxKeepsThatFansStateAfterARefresh() throws Exception {
        ApiServer.User third = user("小绿");
        call("/focus/focus_other?oid=" + me.uid + "&token=" + other.token);
        call("/focus/focus_other?oid=" + me.uid + "&token=" + third.token);
        call("/focus/focus_other?oid=" + third.uid + "&token=" + me.token);
        AppTestSupport.logIn(me.account, "pw");
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class).setup().get();
        PullToRefreshBase<?> pullList = (PullToRefreshBase<?>) fans.findViewById(R.id.smlv_myFan_list);
        ListView list = (ListView) pullList.getRefreshableView();
        // Three is the header plus two fans.
        waitFor(() -> list.getCount() == 3);
        // Newest first: 小绿, followed back, then 小蓝.
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_fans_attention)).isChecked());
        assertFalse(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_fans_attention)).isChecked());

        ApiServer.User fourth = user("小紫");
        call("/focus/focus_other?oid=" + me.uid + "&token=" + fourth.token);
        // Moves the main looper's clock forward two seconds before the pull down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull(pullList, 200);
        // The new fan appears after the refresh, which makes four with the header.
        waitFor(() -> list.getCount() == 4);
        View newest = list.getAdapter().getView(1, null, list);
        assertEquals("小紫", text(newest, R.id.tv_fans_nickName));
        CheckBox box = (CheckBox) newest.findViewById(R.id.tv_fans_attention);
        // The new fan's box starts unticked, although the box at this position was ticked before
        // the refresh.
        assertFalse(box.isChecked());
        box.performClick();
        // Ticking the box sends a follow that the server records, and the toast names the fan.
        waitFor(() -> me.follows.contains(fourth.uid));
        assertEquals("关注了小紫", ShadowToast.getTextOfLatestToast());
    }
}
