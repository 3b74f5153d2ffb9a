/*
 * A Robolectric test of the ranking activity's three tabs: received, sent, and the one for
 * TyrantFragment. Users are seeded with diamonds and exchange gifts through call(). listOf waits
 * until a tab's fragment has a view and returns its inner ListView. The test checks the order on
 * each tab and that the pager and radio buttons stay in step. Finally it shows that a failed pull
 * up leaves the page index in place, so the retry loads the next page.
 */
package it.cloud.dami.viewpage.personal;

import android.support.v4.app.Fragment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.cloud.it.damiapatch.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import it.cloud.dami.AppTestSupport;
import it.cloud.dami.viewpage.personal.rankinglistfragment.ReceivingFragment;
import it.cloud.dami.viewpage.personal.rankinglistfragment.SendFragment;
import it.cloud.dami.viewpage.personal.rankinglistfragment.TyrantFragment;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.toEnd;
import static it.cloud.dami.AppTestSupport.call;
import static it.cloud.dami.AppTestSupport.pull;
import static it.cloud.dami.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RankingListActivityTest extends AppTestSupport {
    static long phone = 13877770000L;

    /**
     * Every user starts with 5000 diamonds, which is enough for the three 1000-diamond gifts any
     * one of them sends below.
     */
    ApiServer.User user(ApiServer server, String nickName, int sex) {
        ApiServer.User user = server.addUser("" + ++phone, "pw");
        user.nickName = nickName;
        user.sex = sex;
        user.diamond = 5000;
        return user;
    }

    /** Gifts of the dearest kind (1000 diamonds each). */
    static void give(ApiServer.User from, ApiServer.User to, int num) throws Exception {
        call("/gift/send_gift?giftid=10&num=" + num + "&revid=" + to.uid + "&token=" + from.token);
    }

    /**
     * Polls the fragment manager until a fragment of the tab's class has its view. The one-element
     * array lets the lambda store the result, and if several match, the last one wins. The view is
     * the pull-to-refresh wrapper, so its inner list is returned.
     */
    static ListView listOf(RankingListActivity activity, Class<? extends Fragment> tab) throws Exception {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return (ListView) ((PullToRefreshBase<?>) found[0].getView()).getRefreshableView();
    }

    @Test
    public void threeRankingsInOrderAndTheNextPageOnPullUp() throws Exception {
        ApiServer server = AppTestSupport.server();
        ApiServer.User a = user(server, "甲", 1);
        ApiServer.User b = user(server, "乙", 0);
        ApiServer.User c = user(server, "丙", 1);
        // 甲 gives 乙 3000, 乙 gives 丙 2000 and 丙 gives 甲 1000, so each of the three sends and
        // receives a different amount.
        give(a, b, 3);
        give(b, c, 2);
        give(c, a, 1);
        // Eleven more senders give 甲 one cheap gift each. With 甲, 乙 and 丙 that makes fourteen
        // senders, more than one page of ten.
        for (int i = 0; i < 11; i++) {
            call("/gift/send_gift?giftid=1&num=1&revid=" + a.uid + "&token=" + user(server, "路人" + i, 0).token);
        }
        AppTestSupport.logIn(a.account, "pw");
        RankingListActivity activity = Robolectric.buildActivity(RankingListActivity.class).setup().get();

        ListView received = listOf(activity, ReceivingFragment.class);
        waitFor(() -> received.getAdapter().getCount() > 3);
        // Position 0 is the header, so position 1 is rank one. It is drawn with the top layout and
        // shows the 3000 that 乙 received.
        View top = received.getAdapter().getView(1, null, received);
        assertEquals("乙", text(top, R.id.tv_top_nikName));
        assertEquals("已赠送3000金币", text(top, R.id.tv_top_signature));
        // Ranks two and three use the second layout.
        View second = received.getAdapter().getView(2, null, received);
        assertEquals("丙", text(second, R.id.tv_top_sec_nikName));
        assertEquals("第二名", text(second, R.id.tv_top_sec_ranking));
        assertEquals("甲", text(received.getAdapter().getView(3, null, received), R.id.tv_top_sec_nikName));

        activity.findViewById(R.id.rb_send).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.lv_ranking);
        // Clicking the sent button moves the pager to its second page.
        assertEquals(1, pager.getCurrentItem());
        ListView sent = listOf(activity, SendFragment.class);
        // Eleven is the header plus the first page of ten of the fourteen senders.
        waitFor(() -> sent.getAdapter().getCount() == 11);
        assertEquals("甲", text(sent.getAdapter().getView(1, null, sent), R.id.tv_top_nikName));
        assertEquals("乙", text(sent.getAdapter().getView(2, null, sent), R.id.tv_top_sec_nikName));
        View fourth = sent.getAdapter().getView(4, null, sent);
        // With the header at position 0, position n shows rank n, so position 4 shows 4.
        assertEquals("4", text(fourth, R.id.tv_rank_ranking));
        assertEquals(true, text(fourth, R.id.tv_rank_value).matches("已赠送[0-9]+金币"));

        // The pager swiped to the last tab checks its button.
        pager.setCurrentItem(2);
        // This checks the other direction: moving the pager checks the matching button.
        assertEquals(R.id.rb_tyrant, ((RadioGroup) activity.findViewById(R.id.rg_rankingList)).getCheckedRadioButtonId());
        ListView all = listOf(activity, TyrantFragment.class);
        waitFor(() -> all.getAdapter().getCount() == 11);
        assertEquals("甲", text(all.getAdapter().getView(1, null, all), R.id.tv_top_nikName));
        // A pull up that fails skips no page.
        toEnd(all);
        server.down = true;
        try {
            pull((View) all.getParent(), -200);
            // The failed request logs under the tag "test2", which is how the test knows it has
            // finished.
            waitFor(() -> !ShadowLog.getLogsForTag("test2").isEmpty());
        } finally {
            server.down = false;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull((View) all.getParent(), -200);
        // The retry must load the page the failed pull missed.
        waitFor(() -> all.getAdapter().getCount() > 11);
        // index=1 is the page after the first. Its first entry must be at position 11, rank
        // eleven, right after ranks one to ten, so the failed pull skipped no page.
        Map<?, ?> eleventh = (Map<?, ?>) ((List<?>) call("/all_rank?index=1&token=" + a.token).get("rank")).get(0);
        assertEquals(eleventh.get("nick_name"), text(all.getAdapter().getView(11, null, all), R.id.tv_rank_nikName));
    }
}
