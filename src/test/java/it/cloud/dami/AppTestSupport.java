package it.cloud.dami;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.EditText;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;
import com.google.gson.Gson;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import replacement.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server once, points the app at it and waits for replies; the tests
 * extend it, so each closes its windows when it ends.
 */
public class AppTestSupport {
    private static ApiServer server;

    public static synchronized ApiServer server() throws IOException {
        if (server == null) {
            server = new ApiServer(0);
            // Read by DMUrlConfig when it loads, so the app talks to this machine only.
            System.setProperty("dami.zhuji", server.getUrl());
            System.setProperty("dami.chat_info", server.getUrl() + "/chat_info");
            System.setProperty("dami.channel", server.getChannelUrl());
            // The Qiniu SDK's uploads go to its own hosts: the server takes them as their proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getPort());
        }
        return server;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Closes the windows the test opened. Work the app's threads finish after the test then
     * touches no screen, so the next test's start lays nothing out.
     */
    @After
    public void closeWindows() {
        WindowManagerGlobal.getInstance().closeAll(null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the view of the given id shows. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Types the text into the field, as a user does. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Scrolls the list until its last row shows. */
    public static void toEnd(AbsListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        waitFor(() -> {
            if (list.getLastVisiblePosition() == list.getCount() - 1) {
                return true;
            }
            list.scrollListBy(2000);
            return false;
        });
    }

    /** A finger drawn down (positive) or up (negative) across the view. */
    public static void pull(View view, int by) {
        long t = SystemClock.uptimeMillis();
        int y = by > 0 ? 50 : 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y + by, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y + by, 0));
    }

    /** Logs in through the login screen, as a user does. */
    public static void logIn(String account, String pwd) throws Exception {
        // Whoever was logged in logs out first.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("isLogin", false).commit();
        final Activity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.et_login_account, account);
        type(login, R.id.et_login_pwd, pwd);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Calls the replacement server as another phone would, e.g. "/room/create_room?token=..". */
    public static Map<?, ?> call(String pathAndQuery) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(server().getUrl() + pathAndQuery).openConnection();
        http.setRequestMethod("POST");
        try (InputStream in = http.getInputStream()) {
            return new Gson().fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Map.class);
        }
    }

    /** Another phone in a room's chat; it keeps what the room sends. */
    public static class ChatPeer extends WebSocketClient {
        public final LinkedBlockingQueue<Map<?, ?>> received = new LinkedBlockingQueue<Map<?, ?>>();

        public ChatPeer(String room, String token) throws Exception {
            super(new URI(server().getChannelUrl() + room + "/ws?token=" + token), new Draft_17());
            connectBlocking();
        }

        /** The next message of the given mtype, skipping others. */
        public Map<?, ?> next(int mtype) throws Exception {
            while (true) {
                Map<?, ?> message = received.poll(10, TimeUnit.SECONDS);
                assertNotNull(message);
                if (((Number) message.get("mtype")).intValue() == mtype) {
                    return message;
                }
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(new Gson().fromJson(message, Map.class));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
