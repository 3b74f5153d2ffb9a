package it.cloud.dami;

import android.os.Looper;

import java.io.IOException;

import replacement.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement server once, points the app at it and waits for replies. */
public class AppTestSupport {
    private static ApiServer server;

    public static synchronized ApiServer server() throws IOException {
        if (server == null) {
            server = new ApiServer(0);
            // Read by DMUrlConfig when it loads, so the app talks to this machine only.
            System.setProperty("dami.zhuji", server.getUrl());
            System.setProperty("dami.chat_info", server.getUrl() + "/chat_info");
            System.setProperty("dami.channel", "ws://127.0.0.1:" + server.getPort() + "/channel/");
        }
        return server;
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
