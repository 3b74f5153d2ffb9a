/*
 * Robolectric tests of the home screen's room grids and followed list, run against an ApiServer
 * reached through AppTestSupport. anchor() registers a user under a fresh phone number and creates
 * a room for it, closing the room again when asked. Each test then builds HomeActivity and waits
 * for an adapter to fill. pagesOf drives paging on a pull-to-refresh grid: a pull-up that fails
 * while the server is down, a retry, then a pull-down reload and another pull-up. Each click is
 * checked through the Intent that the application shadow reports as the next started activity.
 */
package it.cloud.dami;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cloud.it.damiapatch.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.cloud.dami.AppTestSupport.ChatPeer;
import it.cloud.dami.viewpage.homevp.videolive.VideoLiveActivity;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.toEnd;
import static org.junit.Assert.assertEquals;
import static it.cloud.dami.AppTestSupport.pull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {
    /**
     * Incremented before each use, so the first user gets 13833330001 and each later user gets the
     * next number, across every test in the class because the field is static.
     */
    static long phone = 13833330000L;
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Fetched before each test; anchor() and pagesOf use it to add users and to switch its
        // down flag.
        server = AppTestSupport.server();
    }

    /**
     * Creates a room named "room" plus the uid at location "sz" with the new user's own token; the
     * uid also serves as the room id for close_room. With live false the room is closed at once,
     * leaving an anchor whose room is not open.
     */
    ApiServer.User anchor(boolean live) throws Exception {
        // The empty string in front turns the incremented long into the account text.
        ApiServer.User anchor = server.addUser("" + ++phone, "pw");
        AppTestSupport.call("/room/create_room?room_name=room" + anchor.uid + "&location=sz&token=" + anchor.token);
        if (!live) {
            AppTestSupport.call("/room/close_room?roomid=" + anchor.uid + "&token=" + anchor.token);
        }
        return anchor;
    }

    HomeActivity home() {
        // setup() runs the activity through create, start and resume, so its lists start loading
        // before the test reads them.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Asks the adapter for a new view, with a null convertView, instead of reading on-screen
     * children, so positions scrolled out of view can still be read; the description text holds
     * the room name.
     */
    static String roomAt(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return text(cell, R.id.news_page_item_des);
    }

    /** Pulls the list of the given id up at its end and down at its start, as a user pages. */
    void pagesOf(HomeActivity home, int id, List<ApiServer.User> newestFirst) throws Exception {
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) home.findViewById(id);
        GridView grid = (GridView) pull.getRefreshableView();
        // The first page holds exactly ten rooms; with twelve anchors this also proves paging is
        // in effect.
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getCount() == 10);
        assertEquals("room" + newestFirst.get(0).uid, roomAt(grid, 0));

        // A pull up that fails skips no page.
        toEnd(grid);
        // The server fails only for the pull-up; try/finally resets the flag even if the wait
        // times out, so the retry and later tests reach a working server.
        server.down = true;
        try {
            pull(pull, -200);
            // A log entry under the tag "test" is taken as the sign that the failed request has
            // been handled.
            AppTestSupport.waitFor(() -> !ShadowLog.getLogsForTag("test").isEmpty());
        } finally {
            server.down = false;
        }
        // Runs the main-looper work due in the next two seconds, so the failed refresh finishes
        // before the grid is pulled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull(pull, -200);
        AppTestSupport.waitFor(() -> grid.getCount() > 10);
        // Position 10 is the eleventh-newest room. Seeing it after the retry shows the failed pull
        // did not skip to a later page; the two rooms left are the whole second page.
        assertEquals("room" + newestFirst.get(10).uid, roomAt(grid, 10));

        // A pull down only reloads from the top, so the grid is scrolled back to position 0 and
        // the test waits for that before pulling.
        grid.setSelection(0);
        AppTestSupport.waitFor(() -> grid.getFirstVisiblePosition() == 0);
        pull(pull, 200);
        // The reload replaces the list with the first page, bringing the count back from 12 to 10.
        AppTestSupport.waitFor(() -> grid.getCount() == 10);
        // The next page after a reload is the second page again.
        toEnd(grid);
        pull(pull, -200);
        AppTestSupport.waitFor(() -> grid.getCount() > 10);
        assertEquals("room" + newestFirst.get(10).uid, roomAt(grid, 10));
    }

    @Test
    public void newestRoomsPageAndOpenTheViewer() throws Exception {
        List<ApiServer.User> anchors = new ArrayList<ApiServer.User>();
        for (int i = 0; i < 12; i++) {
            // Each new anchor is inserted at the front, so the list ends up newest first, matching
            // the order the grid shows.
            anchors.add(0, anchor(true));
        }
        HomeActivity home = home();
        // Switches to the tab that holds the newest-rooms grid before paging it.
        home.findViewById(R.id.home_main_page1).performClick();
        pagesOf(home, R.id.news_gv, anchors);

        GridView grid = (GridView) ((PullToRefreshBase<?>) home.findViewById(R.id.news_gv)).getRefreshableView();
        grid.setSelection(0);
        AppTestSupport.waitFor(() -> grid.getFirstVisiblePosition() == 0);
        // Position 1 is the second-newest room, so its extras must belong to anchors.get(1).
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // getNextStartedActivity removes the Intent it returns, so each click is checked against a
        // fresh one.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoLiveActivity.class.getName(), viewer.getComponent().getClassName());
        ApiServer.User anchor = anchors.get(1);
        assertEquals("" + anchor.uid, viewer.getStringExtra("room_id"));
        assertEquals("" + anchor.uid, viewer.getStringExtra("uid"));
        assertEquals("room" + anchor.uid, viewer.getStringExtra("room_name"));
        assertEquals(anchor.nickName, viewer.getStringExtra("nick_name"));
        // The stream address is built from the loopback RTMP host and the anchor's uid.
        assertEquals("rtmp://127.0.0.1/live/" + anchor.uid, viewer.getStringExtra("live_url"));
    }

    @Test
    public void recommendedRoomsPutTheMostWatchedFirst() throws Exception {
        List<ApiServer.User> anchors = new ArrayList<ApiServer.User>();
        for (int i = 0; i < 12; i++) {
            // Appended in creation order, so the last three anchors are the ones given viewers
            // below.
            anchors.add(anchor(true));
        }
        // Watched by three, two and one; the rest by none.
        List<ChatPeer> peers = new ArrayList<ChatPeer>();
        // For i = 0, 1, 2 the inner loop adds i + 1 peers to anchor 9 + i. That is one viewer for
        // anchor 9, two for anchor 10 and three for anchor 11, six peers in all, each joining with
        // a null token.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j <= i; j++) {
                peers.add(new ChatPeer("" + anchors.get(i + 9).uid, null));
            }
        }
        HomeActivity home = home();
        GridView grid = (GridView) ((PullToRefreshBase<?>) home.findViewById(R.id.recommend_gv)).getRefreshableView();
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getCount() == 10);
        // The expected order 11, 10, 9 follows the viewer counts 3, 2, 1, not the order the rooms
        // were created in.
        assertEquals("room" + anchors.get(11).uid, roomAt(grid, 0));
        assertEquals("room" + anchors.get(10).uid, roomAt(grid, 1));
        assertEquals("room" + anchors.get(9).uid, roomAt(grid, 2));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("" + anchors.get(11).uid, viewer.getStringExtra("room_id"));
        // Closes every viewer connection so none stays open after the test.
        for (ChatPeer peer : peers) {
            peer.close();
        }
    }

    @Test
    public void followedListOpensOnlyLiveAnchors() throws Exception {
        ApiServer.User live = anchor(true);
        ApiServer.User resting = anchor(false);
        // The fan follows one anchor with an open room and one whose room was closed, then logs in
        // so the home screen loads the fan's follows.
        ApiServer.User fan = server.addUser("" + ++phone, "pw");
        AppTestSupport.call("/focus/focus_other?oid=" + live.uid + "&token=" + fan.token);
        AppTestSupport.call("/focus/focus_other?oid=" + resting.uid + "&token=" + fan.token);
        AppTestSupport.logIn(fan.account, "pw");

        HomeActivity home = home();
        // Opens the tab that holds the followed list.
        home.findViewById(R.id.home_main_page3).performClick();
        ListView list = (ListView) ((PullToRefreshBase<?>) home.findViewById(R.id.focus_listView)).getRefreshableView();
        // Two follows give a count of three, so position 0 holds some other row and the anchors
        // sit at positions 1 and 2.
        AppTestSupport.waitFor(() -> list.getCount() == 3);
        View liveRow = list.getAdapter().getView(1, null, list);
        assertEquals(live.nickName, text(liveRow, R.id.tv_focus_userName));
        assertEquals("直播中", text(liveRow, R.id.tv_focus_userOnLineState));

        // The click passes a null view; only the position is used to pick the row.
        list.performItemClick(null, 1, 0);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoLiveActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("" + live.uid, viewer.getStringExtra("room_id"));

        // The anchor whose room is closed shows a toast, and no activity is started.
        list.performItemClick(null, 2, 0);
        assertEquals("主播未上线", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void followedListShowsTheTipWhenNobodyIsFollowed() throws Exception {
        ApiServer.User anchor = anchor(true);
        ApiServer.User fan = server.addUser("" + ++phone, "pw");
        AppTestSupport.call("/focus/focus_other?oid=" + anchor.uid + "&token=" + fan.token);
        AppTestSupport.logIn(fan.account, "pw");
        HomeActivity home = home();
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) home.findViewById(R.id.focus_listView);
        ListView list = (ListView) pull.getRefreshableView();
        // One follow plus the extra row gives a count of two.
        AppTestSupport.waitFor(() -> list.getCount() == 2);

        // A pull up finds no more; after the unfollow a pull down finds nobody.
        pull(pull, -200);
        // Lets the pull-up's refresh settle before the follow is removed on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.call("/focus/cancel_focus?oid=" + anchor.uid + "&token=" + fan.token);
        pull(pull, 200);
        View tip = home.findViewById(R.id.rl_fous_tip);
        AppTestSupport.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        // After the reload only the extra row is left, and the tip is shown in place of the list.
        assertEquals(1, list.getCount());
    }
}
