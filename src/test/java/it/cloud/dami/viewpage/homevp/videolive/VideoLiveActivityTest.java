/*
 * Runs the live-video viewer screen under Robolectric against a local ApiServer. setUp creates an
 * anchor with a live stream and a room, joins that room as a ChatPeer with the anchor's token,
 * logs a viewer in and opens VideoLiveActivity with the extras its list screen passes. Tests then
 * act as the viewer and read what the room receives through the ChatPeer, or send through it and
 * read the chat list. tearDown closes the peer and destroys the activity after every test, so each
 * test starts with a new room and two new accounts.
 */
package it.cloud.dami.viewpage.homevp.videolive;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.cloud.it.damiapatch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import it.cloud.dami.AppTestSupport;
import it.cloud.dami.AppTestSupport.ChatPeer;
import it.cloud.dami.sqlite.LogineduserDao;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoLiveActivityTest extends AppTestSupport {
    /**
     * Pre-incremented twice per setUp, so the first test's anchor is 13822220001 and its viewer
     * 13822220002.
     */
    static long phone = 13822220000L;
    ApiServer server;
    ApiServer.User anchor;
    ApiServer.User viewer;
    String room;
    ChatPeer host;
    ActivityController<VideoLiveActivity> controller;
    VideoLiveActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        anchor = server.addUser("" + ++phone, "pw");
        viewer = server.addUser("" + ++phone, "pw");
        // 100 diamonds cover the first-page gift at 5, but not the gift refused in the second gift
        // test.
        viewer.diamond = 100;
        // The stream address comes from live_create and the room id from create_room, both made
        // with the anchor's token; the viewer logs in only after the ChatPeer has joined.
        String url = (String) AppTestSupport.call("/room/live_create?token=" + anchor.token).get("url");
        room = (String) AppTestSupport.call("/room/create_room?room_name=hello&location=sh&token=" + anchor.token).get("roomid");
        host = new ChatPeer(room, anchor.token);
        AppTestSupport.logIn(viewer.account, "pw");

        // The extras the newest list passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoLiveActivity.class);
        intent.putExtra("live_url", url);
        intent.putExtra("image", "");
        intent.putExtra("room_name", "hello");
        intent.putExtra("location", "sh");
        intent.putExtra("nick_name", anchor.nickName);
        intent.putExtra("sex", "1");
        intent.putExtra("uid", "" + anchor.uid);
        intent.putExtra("room_id", room);
        // Every extra here, screen sizes included, travels as a string.
        intent.putExtra("screenHeight", "640");
        intent.putExtra("screenWidth", "360");
        controller = Robolectric.buildActivity(VideoLiveActivity.class, intent).setup();
        activity = controller.get();
        ListView chat = (ListView) activity.findViewById(R.id.video_ls);
        // Two chat lines show once the viewer has joined; the chat test counts its new lines from
        // there.
        AppTestSupport.waitFor(() -> chat.getCount() == 2);
        // The video view plays the address returned by live_create.
        assertEquals(url, shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());
        assertEquals("hello", text(activity, R.id.video_room_name));
    }

    @After
    public void tearDown() {
        host.close();
        controller.pause().stop().destroy();
    }

    /** Opens the gift panel and taps the gift on the page. */
    void chooseGift(int page, int position) throws Exception {
        activity.findViewById(R.id.video_gift).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.video_gift_vp);
        AppTestSupport.waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(page);
        // Waits until the pager has a child at the page index and that page's grid shows its 5
        // gifts; pages are then looked up as pager children by that same index.
        AppTestSupport.waitFor(() -> pager.getChildCount() > page
                && ((GridView) ((ViewGroup) pager.getChildAt(page)).findViewById(R.id.gift_list)).getChildCount() == 5);
        GridView gifts = (GridView) ((ViewGroup) pager.getChildAt(page)).findViewById(R.id.gift_list);
        // The position is passed as both the item position and its id.
        gifts.performItemClick(gifts.getChildAt(position), position, position);
    }

    @Test
    public void giftChosenAndSentReachesTheRoom() throws Exception {
        // Page 0, position 2 arrives in the room as gift_id 3.
        chooseGift(0, 2);
        activity.findViewById(R.id.video_gift_send).performClick();
        // The gift message from the room comes as a map whose ids are JSON numbers, so they are
        // read through Number.
        Map<?, ?> gift = host.next(2);
        assertEquals(3, ((Number) gift.get("gift_id")).intValue());
        assertEquals(viewer.uid, ((Number) gift.get("send_id")).intValue());
        AppTestSupport.waitFor(() -> "赠送成功".equals(ShadowToast.getTextOfLatestToast()));
        // 啤酒 costs 5 diamonds.
        assertEquals(95, viewer.diamond);
        // The user record stored on the device is updated to the same balance.
        assertEquals(95, new LogineduserDao(activity).find(viewer.account).getDiamond());
    }

    @Test
    public void giftTheDiamondsDontCoverIsRefused() throws Exception {
        chooseGift(1, 4);
        activity.findViewById(R.id.video_gift_send).performClick();
        AppTestSupport.waitFor(() -> "钻石不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        // The refused gift leaves the server balance untouched.
        assertEquals(100, viewer.diamond);
    }

    @Test
    public void chatLineAndLikeReachTheRoomAndItsLinesShow() throws Exception {
        type(activity, R.id.video_et, "你好");
        activity.findViewById(R.id.video_send).performClick();
        Map<?, ?> line = host.next(1);
        assertEquals("你好", line.get("msg"));
        assertEquals(viewer.uid, ((Number) line.get("uid")).intValue());

        // Tapping the video view sends a like, which the room receives next.
        activity.findViewById(R.id.video_view).performClick();
        host.next(3);

        // A line from the anchor's side; the list grows to 4, and its last row prefixes the
        // anchor's nickname and " : ".
        host.send("{\"mtype\":1,\"msg\":\"欢迎\"}");
        ListView chat = (ListView) activity.findViewById(R.id.video_ls);
        AppTestSupport.waitFor(() -> chat.getCount() == 4);
        assertEquals(anchor.nickName + " : 欢迎", text(chat.getAdapter().getView(3, null, chat), R.id.video_ls_item_tv));
    }

    @Test
    public void endOfTheStreamOpensTheEndScreen() {
        VideoView video = (VideoView) activity.findViewById(R.id.video_view);
        // Calling the view's completion listener ends the stream: VideoLiveEnd starts with the
        // image extra passed on unchanged, and the viewer finishes.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoLiveEnd.class.getName(), end.getComponent().getClassName());
        assertEquals("", end.getStringExtra("image"));
        assertTrue(activity.isFinishing());
        VideoLiveEnd endScreen = Robolectric.buildActivity(VideoLiveEnd.class, end).setup().get();
        // back takes a View but is called with null here.
        endScreen.back(null);
        assertTrue(endScreen.isFinishing());
    }
}
