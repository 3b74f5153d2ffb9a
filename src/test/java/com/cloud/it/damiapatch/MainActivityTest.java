/*
 * Drives the login screen under Robolectric against the replacement ApiServer. A good login stores
 * the session, account and login flag, saves the user record and opens the home screen. A wrong
 * password or unknown account shows the server's reason and stays on the screen. An empty field is
 * refused at once with a toast.
 */
package com.cloud.it.damiapatch;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.cloud.dami.AppTestSupport;
import it.cloud.dami.HomeActivity;
import it.cloud.dami.sqlite.LogineduserDao;
import replacement.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
    ApiServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        // setup() runs create, start and resume, so the form is ready for typing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fills both fields and taps login, as a user would. Replies arrive asynchronously, hence the
     * waitFor calls in the tests.
     */
    void type(String account, String pwd) {
        AppTestSupport.type(activity, R.id.et_login_account, account);
        AppTestSupport.type(activity, R.id.et_login_pwd, pwd);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginStoresTheSessionAndOpensHome() throws Exception {
        // Each test adds its own account with a distinct number, since the server is one static
        // instance shared by all tests.
        ApiServer.User user = server.addUser("13800000001", "secret");
        type("13800000001", "secret");
        AppTestSupport.waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = activity.getSharedPreferences("config", 0);
        assertEquals(user.token, sp.getString("session", null));
        assertEquals("13800000001", sp.getString("admin", null));
        assertTrue(sp.getBoolean("isLogin", false));
        // The account's record must also be in the local database, keyed by the account number.
        assertEquals(user.uid, new LogineduserDao(activity).find("13800000001").getUid());

        // Logged in, the launcher goes on to the home screen at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedLoginShowsWhyAndStays() throws Exception {
        server.addUser("13800000002", "secret");
        type("13800000002", "wrong");
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        // This attempt waits for the specific text, because the earlier toast already made the
        // latest toast non-null.
        type("13800000099", "secret");
        AppTestSupport.waitFor(() -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("config", 0).getBoolean("isLogin", false));
    }

    @Test
    public void emptyFieldIsNotSent() {
        type("13800000003", "");
        // No waitFor here: the empty-field check toasts synchronously on the click.
        assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
