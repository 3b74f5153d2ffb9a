/*
 * Robolectric tests of a host going live: preparing the room, broadcasting, handling viewers, and
 * ending. Encoders are registered through ShadowMediaCodec, and ShadowFlvRtmpSenderNative records
 * the stream URL and counts frames by type. prepare() logs the host in and opens
 * ReadyToSendActivity from the home screen. goLive() starts SendLiveActivity, waits for its room
 * id, then fires the preview surface callbacks. tearDown() destroys those surfaces so worker
 * threads stop. WorkerSleepClock makes background threads sleep in real time while main-thread
 * sleeps advance the paused clock. Viewers are ChatPeer connections, gifts and follows go through
 * HTTP calls, and results are checked in views, chatList and the server's user fields.
 */
package it.cloud.dami.viewpage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.ypy.eventbus.EventBus;

import it.cloud.dami.AppTestSupport;
import it.cloud.dami.AppTestSupport.ChatPeer;
import it.cloud.dami.HomeActivity;
import it.cloud.dami.services.LocationService;
import it.cloud.dami.tools.SelectPicPopupWindow;
import replacement.ApiServer;
import replacement.ShadowFlvRtmpSenderNative;

import static it.cloud.dami.AppTestSupport.call;
import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.type;
import static it.cloud.dami.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoingLiveTest.WorkerSleepClock.class)
public class GoingLiveTest extends AppTestSupport {
    /** On the phone the encoder and preview threads really sleep between polls; so here too. */
    @Implements(SystemClock.class)
    public static class WorkerSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // On the main thread the paused clock advances virtual time instead of blocking. Any
            // other thread really sleeps, so the polling loops of encoder and preview threads do
            // not spin.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(millis);
            } else {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared, so the
                    // calling thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Incremented before each use, giving every host and viewer in the class a distinct account.
     */
    static long phone = 13855550000L;
    ApiServer server;
    ApiServer.User host;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        host = server.addUser("" + ++phone, "pw");
        // A fixed nickname lets the share text and the chat lines be matched against it.
        host.nickName = "主播";
        // The phone's encoders: each frame comes out as one short H.264 or AAC unit.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 64,
                (in, out) -> out.put(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3})));
        // Audio input buffers hold 8192 bytes, and each one yields the 3-byte unit.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 64,
                (in, out) -> out.put(new byte[]{0x21, 0x10, 0x05})));
    }

    /** The live screens this test opened. */
    List<SendLiveActivity> lives = new ArrayList<SendLiveActivity>();

    /** Their surfaces go when the test ends, which stops the preview threads and the stream. */
    @After
    public void tearDown() {
        // Calls surfaceDestroyed on every callback registered on each screen's preview holder.
        for (SendLiveActivity live : lives) {
            SurfaceView preview = (SurfaceView) live.findViewById(R.id.surfaceview);
            SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The go-live button of the home screen, as the host taps it. */
    ActivityController<ReadyToSendActivity> prepare() throws Exception {
        AppTestSupport.logIn(host.account, "pw");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_home_sendlive).performClick();
        Intent ready = shadowOf(home).getNextStartedActivity();
        // Returns the controller rather than the activity so a test can later drive its lifecycle
        // down to destroy.
        return Robolectric.buildActivity(ReadyToSendActivity.class, ready).setup();
    }

    /** Goes live from the prepare screen; the camera's surface is ready. */
    SendLiveActivity goLive(ReadyToSendActivity ready) throws Exception {
        ready.findViewById(R.id.btn_action_now).performClick();
        Intent live = shadowOf(ready).getNextStartedActivity();
        // Goes through the full setup, so the activity starts creating its room.
        ActivityController<SendLiveActivity> controller = Robolectric.buildActivity(SendLiveActivity.class, live).setup();
        SendLiveActivity activity = controller.get();
        lives.add(activity);
        // The room id must exist before the surface callbacks start the preview and stream.
        waitFor(() -> activity.roomId != null);
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.surfaceview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each callback is told the surface was created and then sized 480 by 640, the order a
        // real surface follows.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        return activity;
    }

    /** What the object holds in the field (the phone's camera, its geocoder). */
    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static Camera camera(SendLiveActivity live) throws Exception {
        return (Camera) field(live, "cam");
    }

    /** The camera films until the stream has a frame of the type (0 video, 1 audio). */
    static void film(SendLiveActivity live, int type) throws Exception {
        Camera camera = camera(live);
        // Feeds at most 100 blank preview frames, 80 ms apart, about eight seconds in all,
        // stopping as soon as one frame of the type has been counted.
        for (int i = 0; i < 100 && ShadowFlvRtmpSenderNative.frames(type) == 0; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            Thread.sleep(80);
        }
        // Fails if no frame of the type arrived within all tries.
        assertTrue(ShadowFlvRtmpSenderNative.frames(type) > 0);
    }

    @Test
    public void prepareWithTitleCoverAndShare() throws Exception {
        ActivityController<ReadyToSendActivity> controller = prepare();
        ReadyToSendActivity ready = controller.get();
        type(ready, R.id.et_action_title, "今晚聊天");

        ready.findViewById(R.id.iv_action_share).performClick();
        Intent share = shadowOf(ready).getNextStartedActivity();
        // Sharing opens a chooser, and the text of the wrapped Intent must carry the host's name.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("主播正在直播"));

        // The cover: picked from the gallery, which writes the cropped picture where asked.
        ready.findViewById(R.id.upload_page).performClick();
        // The picker is built from the Intent that the cover tap started.
        SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class,
                shadowOf(ready).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.btn_selectPicture).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff43a047);
        // Writes a 40x40 PNG to the path of the "output" Uri the gallery request carries, as the
        // gallery would write the cropped picture.
        try (FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra("output")).getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reports RESULT_OK for that request with no data Intent.
        shadowOf(picker).receiveResult(pick, android.app.Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        // The upload runs in the background, so the test waits until the server has recorded a
        // cover for the host.
        waitFor(() -> host.cover != null);

        goLive(ready);
        Map<?, ?> room = null;
        // Searches the room list for the entry whose room_id is the host's uid as text; room stays
        // null if there is none.
        for (Object item : (Iterable<?>) call("/list_room").get("RoomList")) {
            if (("" + host.uid).equals(((Map<?, ?>) item).get("room_id"))) {
                room = (Map<?, ?>) item;
            }
        }
        assertEquals("今晚聊天", room.get("room_name"));
        assertEquals(host.cover, room.get("cover"));
        // The cover is a URL under the server's /files/ path.
        assertTrue(host.cover.startsWith(server.getUrl() + "/files/"));

        // Gone, the prepare screen takes no more pictures.
        controller.pause().stop().destroy();
        // Once destroyed, the prepare screen is no longer registered with EventBus.
        assertFalse(EventBus.getDefault().isRegistered(ready));
    }

    @Test
    public void locationOnWritesTheCity() throws Exception {
        ReadyToSendActivity ready = prepare().get();
        ready.findViewById(R.id.iv_action_location).performClick();
        // Turning location on starts LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(ready).getNextStartedService().getComponent().getClassName());

        // Granted before the service is created, so the location request is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Address address = new Address(Locale.CHINA);
        address.setLocality("深圳");
        // The service's own geocoder is made to answer with a single address whose locality is
        // set.
        shadowOf((Geocoder) field(service, "geocoder")).setFromLocation(Collections.singletonList(address));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.5);
        location.setLongitude(114.1);
        LocationManager locations = (LocationManager) service.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(location);
        // Running the main looper delivers the simulated fix to the service, which then writes the
        // city.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("深圳", service.getSharedPreferences("config", 0).getString("location", null));

        // The second tap turns location off and writes the default place name into the same key.
        ready.findViewById(R.id.iv_action_location).performClick();
        assertEquals("地球", ready.getSharedPreferences("config", 0).getString("location", null));
    }

    @Test
    public void broadcastSendsFramesAndTheRoomReachesTheHost() throws Exception {
        ApiServer.User viewer = server.addUser("" + ++phone, "pw");
        // Names with a quote, as any name may have.
        viewer.nickName = "观众'小王";
        host.nickName = "主播'阿明";
        // The diamond figure set here is what the end summary is expected to show.
        viewer.diamond = 511;
        viewer.signature = "每晚都来";
        ChatPeer peer = new ChatPeer("" + host.uid, viewer.token);
        // A keyframe bigger than 256 KiB, as at a high bitrate.
        byte[] keyframe = new byte[300 * 1024];
        keyframe[3] = 1;
        keyframe[4] = 0x65;
        // Registers video/avc again with an output capacity of keyframe.length, so each encoded
        // frame is the whole array.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, keyframe.length,
                (in, out) -> out.put(keyframe)));
        SendLiveActivity live = goLive(prepare().get());
        assertEquals("rtmp://127.0.0.1/live/" + host.uid, ShadowFlvRtmpSenderNative.url());

        // Camera frames reach the stream.
        film(live, 0);

        // A viewer's line, like and gift.
        peer.send("{\"mtype\":1,\"msg\":\"主播好\"}");
        ListView chat = (ListView) live.findViewById(R.id.ls);
        // Waits for at least three chat entries and takes the last one as the viewer's line; its
        // index is reused below.
        waitFor(() -> live.chatList.size() >= 3);
        int viewerLine = live.chatList.size() - 1;
        View line = chat.getAdapter().getView(viewerLine, null, chat);
        // A chat line shows the sender's name, " : ", then the message, with the quote kept.
        assertEquals("观众'小王 : 主播好", text(line, R.id.video_ls_item_tv));
        type(live, R.id.et, "欢迎");
        live.findViewById(R.id.send).performClick();
        // The host's own line comes back under the host's nickname.
        waitFor(() -> "主播'阿明".equals(live.chatList.get(live.chatList.size() - 1).getName()));

        // A message of type 3 must make at least one child of re_star visible.
        peer.send("{\"mtype\":3}");
        ViewGroup stars = (ViewGroup) live.findViewById(R.id.re_star);
        waitFor(() -> {
            for (int i = 0; i < stars.getChildCount(); i++) {
                if (stars.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
            return false;
        });

        call("/gift/send_gift?giftid=4&num=1&revid=" + host.uid + "&token=" + viewer.token);
        waitFor(() -> {
            // Each poll also runs three seconds of main-looper time so gift animations progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return live.findViewById(R.id.left_gift).getVisibility() == View.VISIBLE;
        });
        assertEquals("观众'小王送出了1个巧克力", live.chatList.get(live.chatList.size() - 1).getMsg());
        // The next gift plays alone, not with the last one's animators.
        call("/gift/send_gift?giftid=1&num=1&revid=" + host.uid + "&token=" + viewer.token);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return live.chatList.get(live.chatList.size() - 1).getMsg().endsWith("1个玫瑰");
        });
        // The rose's animator set holds exactly three child animations, so nothing from the
        // chocolate's animations was added to it.
        assertEquals(3, live.giftleftam.getChildAnimations().size());

        // A top gift crosses the screen, then its banner goes.
        call("/gift/send_gift?giftid=9&num=1&revid=" + host.uid + "&token=" + viewer.token);
        TextView title = (TextView) live.findViewById(R.id.present_title);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Success needs both the title naming the plane and the banner being INVISIBLE again
            // once the crossing is over.
            return title.getText().toString().contains("送出了飞机")
                    && live.findViewById(R.id.high_present).getVisibility() == View.INVISIBLE;
        });

        // The viewer's name in the chat opens a popup with the viewer's signature.
        TextView said = (TextView) chat.getAdapter().getView(viewerLine, null, chat).findViewById(R.id.video_ls_item_tv);
        ((Spanned) said.getText()).getSpans(0, 2, ClickableSpan.class)[0].onClick(said);
        waitFor(() -> "每晚都来".equals(text(live.user_dia, R.id.dialog_des)));
        live.user_dia.findViewById(R.id.dialog_finish).performClick();

        // The audience popup still mutes: the viewer's next line reaches no one.
        ViewGroup audience = (ViewGroup) ((ViewGroup) live.findViewById(R.id.hs)).getChildAt(0);
        waitFor(() -> audience.getChildCount() == 1);
        audience.getChildAt(0).findViewById(R.id.user_head).performClick();
        assertEquals(View.VISIBLE, live.user_dia.findViewById(R.id.silence).getVisibility());
        live.user_dia.findViewById(R.id.silence).performClick();
        waitFor(() -> "禁言成功".equals(text(live.user_dia, R.id.silence)));
        // A second peer with the token "none" sends after the muted viewer's message.
        ChatPeer guest = new ChatPeer("" + host.uid, "none");
        peer.send("{\"mtype\":1,\"msg\":\"禁言后\"}");
        // Waiting first lets the muted line arrive before the guest's, so once the guest's line is
        // last, the muted one would already have appeared had it got through.
        Thread.sleep(300);
        guest.send("{\"mtype\":1,\"msg\":\"路过\"}");
        waitFor(() -> "路过".equals(live.chatList.get(live.chatList.size() - 1).getMsg()));
        assertTrue(live.chatList.stream().noneMatch(message -> "禁言后".equals(message.getMsg())));
        guest.close();

        // The audience popup follows the viewer.
        audience.getChildAt(0).findViewById(R.id.user_head).performClick();
        // The popup must offer to follow before the tap.
        waitFor(() -> "关注".equals(text(live.user_dia, R.id.dialog_focus)));
        live.user_dia.findViewById(R.id.dialog_focus).performClick();
        // The server records the follow on the host's list.
        waitFor(() -> host.follows.contains(viewer.uid));

        // End: the summary shows the server's figures.
        live.findViewById(R.id.iv_finish).performClick();
        waitFor(() -> live.isFinishing());
        Intent end = shadowOf(live).getNextStartedActivity();
        SendLiveEndActivity summary = Robolectric.buildActivity(SendLiveEndActivity.class, end).setup().get();
        // The rice and count extras come from the server, and 511 is the figure set on
        // viewer.diamond above.
        assertEquals("511", end.getStringExtra("rice"));
        assertEquals("1", end.getStringExtra("count"));
        assertTrue(text(summary, R.id.end_rice).contains("511"));
        peer.close();
    }

    @Test
    public void micCameraAndTorch() throws Exception {
        // Threads that existed before this test are left out of the count below.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        SendLiveActivity live = goLive(prepare().get());
        live.findViewById(R.id.live_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(live).getParameters().getFlashMode());
        live.findViewById(R.id.live_camera).performClick();
        // Switching the camera opens camera 0 and turns the torch off.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(live).getParameters().getFlashMode());
        // Switched back: one preview thread is left.
        live.findViewById(R.id.live_camera).performClick();
        // After switching back, exactly one preview thread started by this test is still alive, so
        // the earlier ones have ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(thread -> !earlier.contains(thread)
                && thread instanceof SendLiveActivity.VideoPrettyedDisplayThread).count() == 1);

        // Off long enough for every encoder input to come round, then on: the sound goes out again.
        film(live, 1);
        live.findViewById(R.id.live_voice).performClick();
        assertFalse(live.isVoice);
        // A second of silence lets inputs already queued in the encoder drain; no audio frame may
        // be sent in the 300 ms after that.
        Thread.sleep(1000);
        int sent = ShadowFlvRtmpSenderNative.frames(1);
        Thread.sleep(300);
        assertEquals(sent, ShadowFlvRtmpSenderNative.frames(1));
        live.findViewById(R.id.live_voice).performClick();
        // Turning the voice back on must send more than ten further audio frames.
        waitFor(() -> ShadowFlvRtmpSenderNative.frames(1) > sent + 10);
    }

    @Test
    public void endingWhileTheServerIsDownStillShowsTheSummary() throws Exception {
        SendLiveActivity live = goLive(prepare().get());
        server.down = true;
        try {
            live.findViewById(R.id.iv_finish).performClick();
            waitFor(() -> live.isFinishing());
        } finally {
            // try/finally puts the server back up even if the wait fails.
            server.down = false;
        }
        Intent end = shadowOf(live).getNextStartedActivity();
        // With the server down, the summary still opens, and rice and time both read "0".
        assertEquals("0", end.getStringExtra("rice"));
        assertEquals("0", end.getStringExtra("time"));
    }

    @Test
    public void invalidSessionAsksForANewLogin() throws Exception {
        ReadyToSendActivity ready = prepare().get();
        // A stale session makes the server refuse the room when going live.
        ready.getSharedPreferences("config", 0).edit().putString("session", "stale").commit();
        ready.findViewById(R.id.btn_action_now).performClick();
        SendLiveActivity live = Robolectric.buildActivity(SendLiveActivity.class, shadowOf(ready).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the negative button leads back to the login screen and clears the login flag.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertFalse(live.getSharedPreferences("config", 0).getBoolean("isLogin", true));
    }
}
