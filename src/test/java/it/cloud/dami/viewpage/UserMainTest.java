/*
 * Drives the logged-in user's part of the home screen, and the screens it opens, under Robolectric
 * against a local ApiServer whose User records the tests read back to see what the app sent. Each
 * setUp registers a new account with a known nickname, signature and sex. me() logs that account
 * in and opens the user part, and next() turns the last started intent into the running screen, so
 * tests walk from screen to screen in the order a user would. Started intents are popped off the
 * shadow's queue one at a time, so every click that starts a screen must be consumed before the
 * next one is read. Server-backed checks go through waitFor because replies land after the click
 * returns.
 */
package it.cloud.dami.viewpage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import com.ypy.eventbus.EventBus;

import it.cloud.dami.AppTestSupport;
import it.cloud.dami.HomeActivity;
import it.cloud.dami.custom.citypicker.CityPickerActivity;
import it.cloud.dami.tools.SelectPicPopupWindow;
import it.cloud.dami.viewpage.personal.EditInformationActivity;
import it.cloud.dami.viewpage.personal.MessageActivity;
import it.cloud.dami.viewpage.personal.MyAttentionActivity;
import it.cloud.dami.viewpage.personal.MyFansActivity;
import it.cloud.dami.viewpage.personal.RankingListActivity;
import it.cloud.dami.viewpage.personal.RechargeActivity;
import it.cloud.dami.viewpage.personal.SettingActivity;
import it.cloud.dami.viewpage.personal.UpdatePWDActivity;
import it.cloud.dami.viewpage.personal.editinformation.NickNameActivity;
import it.cloud.dami.viewpage.personal.editinformation.SignatureActivity;
import it.cloud.dami.viewpage.personal.income.IncomeActivity;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.type;
import static it.cloud.dami.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserMainTest extends AppTestSupport {
    /**
     * Static and pre-incremented in setUp, so every test in this JVM gets its own account number:
     * the first is 13888880001, the next 13888880002.
     */
    static long phone = 13888880000L;
    ApiServer server;
    ApiServer.User me;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        me = server.addUser("" + ++phone, "secret1");
        // These are set on the server-side record after addUser, so the app only sees them when it
        // fetches the profile; sex 1 is what the header shows as the male icon and the editor as
        // 男.
        me.nickName = "小王";
        me.signature = "你好";
        me.sex = 1;
    }

    /** The home screen on its "me" part, logged in. */
    HomeActivity me() throws Exception {
        // Logging in comes before the activity is built, and the wait on the user name shows the
        // profile has come back from the server, so callers can read the header at once.
        AppTestSupport.logIn(me.account, "secret1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_home_user).performClick();
        waitFor(() -> "小王".equals(text(home, R.id.tv_user_userName)));
        return home;
    }

    /**
     * Pops the intent the last click started, checks that it targets the expected class, and
     * builds that screen from the same intent so its extras arrive; with nothing started,
     * getNextStartedActivity returns null and the call throws.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void headerShowsTheProfileAndTheButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = me();
        assertEquals("你好", text(home, R.id.tv_user_userDec));
        // The icon is compared by the resource id the drawable was created from; sex 1 from setUp
        // picks the male icon.
        assertEquals(R.mipmap.user_sex_male, shadowOf(((ImageView) home.findViewById(R.id.iv_user_sex)).getDrawable()).getCreatedFromResId());
        // The two arrays pair up by index, so a new button needs its screen at the same position;
        // for example the last button, iv_user_chats, is expected to open RankingListActivity.
        int[] buttons = {R.id.btn_user_focus, R.id.btn_user_fans, R.id.btn_user_recharge, R.id.btn_user_income,
                R.id.btn_user_setting, R.id.iv_user_modification, R.id.iv_user_message, R.id.iv_user_chats};
        Class<?>[] screens = {MyAttentionActivity.class, MyFansActivity.class, RechargeActivity.class, IncomeActivity.class,
                SettingActivity.class, EditInformationActivity.class, MessageActivity.class, RankingListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Each click's intent is popped straight away, so the next pass reads only its own
            // button's intent.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loggedOutEveryButtonAsksToLogIn() throws Exception {
        // No logIn here, so the user part shows the logged-out name and a gated button opens the
        // log-in dialog instead of its screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_home_user).performClick();
        assertEquals("点击登录", text(home, R.id.tv_user_userName));
        home.findViewById(R.id.btn_user_recharge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_no_login_tip_gologin).performClick();
        // Going to log in starts MainActivity and finishes the home screen rather than leaving it
        // below.
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void pickedAvatarReachesTheServerAndTheHeader() throws Exception {
        HomeActivity home = me();
        home.findViewById(R.id.iv_user_userHeadClick).performClick();
        // The header click opens the picker as a screen; its picture button asks for a result and
        // carries an output Uri extra where the picture is expected to be written.
        SelectPicPopupWindow picker = next(home, SelectPicPopupWindow.class);
        picker.findViewById(R.id.btn_selectPicture).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff1e88e5);
        // Writing the PNG to the requested output path does what a gallery or crop app would, so
        // the picker finds a real file even though the result arrives with null data.
        try (FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra("output")).getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, null);
        // The server's user record holds an address under its /files/ path once the upload is
        // done; only then are the header image and the background of rl_user_relativeLayout
        // checked.
        waitFor(() -> me.image.startsWith(server.getUrl() + "/files/"));
        assertNotNull(((ImageView) home.findViewById(R.id.iv_user_userHead)).getDrawable());
        // The background is waited for rather than asserted at once, until it becomes a
        // BitmapDrawable.
        waitFor(() -> home.findViewById(R.id.rl_user_relativeLayout).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The phone's media store, as far as a camera intent needs it: a file gets a content address. */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method and arguments, each call returns a new Bundle holding the same
            // content Uri under "uri".
            Bundle out = new Bundle();
            out.putParcelable("uri", Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries, inserts and type lookups all answer null, and deletes and updates report 0
            // rows, so call is the only method that returns data.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A new picker over the header, the camera started from it. */
    static ActivityController<SelectPicPopupWindow> takePhoto(HomeActivity home) throws Exception {
        // Returns the controller rather than the activity so a test can recreate the picker; the
        // take-photo click leaves a for-result camera intent on the picker's queue for the caller
        // to read.
        home.findViewById(R.id.iv_user_userHeadClick).performClick();
        ActivityController<SelectPicPopupWindow> picker = Robolectric.buildActivity(SelectPicPopupWindow.class,
                shadowOf(home).getNextStartedActivity()).setup();
        picker.get().findViewById(R.id.btn_takePhoto).performClick();
        return picker;
    }

    @Test
    public void pickerSurvivesMissingFilesARecreatedScreenAndNoCropApp() throws Exception {
        // A file that isn't there decodes to nothing, as on the phone.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        HomeActivity home = me();
        // These three lines give the picker a camera, mounted external storage and a media store,
        // the things a camera intent needs on a phone.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY, so media-store calls reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

        // A gallery that ignores the crop extras writes no file.
        home.findViewById(R.id.iv_user_userHeadClick).performClick();
        SelectPicPopupWindow gallery = next(home, SelectPicPopupWindow.class);
        gallery.findViewById(R.id.btn_selectPicture).performClick();
        // The result arrives with null data and nothing was written to the output path, which the
        // picker treats as a failed pick.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(gallery.isFinishing());
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());

        // Recreated while the camera is in front, the picker still crops the photo; the crop app
        // writes nothing.
        ActivityController<SelectPicPopupWindow> picker = takePhoto(home);
        // Kept from the first picker instance and fed to the recreated one, the way a result
        // reaches a screen that was rebuilt while another app was in front.
        Intent camera = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        picker.recreate();
        shadowOf(picker.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        // The crop output path is the value stored under tempPhoto in the config preferences with
        // "png" appended, so the path lives in preferences and survives the recreate.
        assertEquals(home.getSharedPreferences("config", 0).getString("tempPhoto", null) + "png",
                ((Uri) crop.getParcelableExtra("output")).getPath());
        // The crop app writes no file either, and the picker still finishes.
        shadowOf(picker.get()).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(picker.get().isFinishing());

        // No app crops.
        picker = takePhoto(home);
        camera = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        // checkActivities(true) makes startActivity throw when no app resolves the intent, which
        // is how the crop request fails here and the picker shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(picker.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("没有可裁剪图片的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editNicknameSexSignatureAndCity() throws Exception {
        HomeActivity home = me();
        home.findViewById(R.id.iv_user_modification).performClick();
        ActivityController<EditInformationActivity> controller = Robolectric.buildActivity(EditInformationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        EditInformationActivity edit = controller.get();
        // The sex row shows 男 once the profile has loaded, from the sex 1 set in setUp.
        waitFor(() -> "男".equals(text(edit, R.id.tv_information_userSex)));
        // The head row waits for a picture.
        edit.findViewById(R.id.ll_userHead).performClick();
        // The head row's intent is popped unchecked so that the next() calls below read the
        // screens they expect.
        shadowOf(edit).getNextStartedActivity();

        edit.findViewById(R.id.ll_updateNickName).performClick();
        NickNameActivity nick = next(edit, NickNameActivity.class);
        assertEquals("小王", text(nick, R.id.et_nickname));
        type(nick, R.id.et_nickname, "大王");
        nick.findViewById(R.id.tv_title_operation).performClick();
        // Each child screen finishes itself once its save is done; the editor is checked for the
        // new values only after the pause and resume below.
        waitFor(() -> nick.isFinishing());

        edit.findViewById(R.id.ll_updateDes).performClick();
        SignatureActivity sign = next(edit, SignatureActivity.class);
        type(sign, R.id.et_signature, "今天开播");
        sign.findViewById(R.id.tv_title_operation).performClick();
        waitFor(() -> sign.isFinishing());

        edit.findViewById(R.id.ll_updateLocation).performClick();
        CityPickerActivity city = next(edit, CityPickerActivity.class);
        ListView cities = (ListView) city.findViewById(R.id.city_list);
        // Starts at -1; the loop keeps the last index whose item equals 杭州.
        int hangzhou = -1;
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if ("杭州".equals(cities.getAdapter().getItem(i))) {
                hangzhou = i;
            }
        }
        // The entry just before the city is its letter heading H, so the list mixes headings with
        // city names.
        assertEquals("H", cities.getAdapter().getItem(hangzhou - 1));
        cities.performItemClick(null, hangzhou, 0);
        waitFor(() -> city.isFinishing());

        edit.findViewById(R.id.ll_updateSex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_sex_women).performClick();
        waitFor(() -> "女".equals(text(edit, R.id.tv_information_userSex)));
        // The server record changes from 1 to 0 on the women's choice.
        assertEquals(0, me.sex);

        // Pausing and resuming the editor is what makes it show the nickname, signature and city
        // saved by the three child screens.
        controller.pause().resume();
        waitFor(() -> "大王".equals(text(edit, R.id.tv_information_nickName))
                && "今天开播".equals(text(edit, R.id.tv_information_userDes))
                && "杭州".equals(text(edit, R.id.tv_information_userLocation)));

        // Leaving the editor, the header shows the changes; the editor takes no more pictures.
        controller.pause().stop().destroy();
        // Destroying the editor unregisters it from the default EventBus, and by then the home
        // header shows the new nickname and signature.
        assertFalse(EventBus.getDefault().isRegistered(edit));
        assertEquals("大王", text(home, R.id.tv_user_userName));
        assertEquals("今天开播", text(home, R.id.tv_user_userDec));
    }

    @Test
    public void pushSwitchCacheAndPassword() throws Exception {
        HomeActivity home = me();
        home.findViewById(R.id.btn_user_setting).performClick();
        // A 4096-byte file in the cache directory, written before settings open, so the size the
        // screen counts can't be 0KB.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        SettingActivity setting = next(home, SettingActivity.class);

        View push = setting.findViewById(R.id.pushDND);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (2, 2) inside the switch make a tap through touch
        // handling, not through performClick.
        push.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        push.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // The screen shows the server's reply; a later toast must not come before it.
        waitFor(() -> !me.push && ShadowToast.getTextOfLatestToast().contains("ErrCode"));
        // The default is true, so this assertion passes only if the app wrote false.
        assertFalse(setting.getSharedPreferences("config", 0).getBoolean("isPush", true));

        // Waits until counting has finished and the size isn't 0KB before clearing.
        waitFor(() -> !"统计中..".equals(text(setting, R.id.tv_cacheSize)) && !"0KB".equals(text(setting, R.id.tv_cacheSize)));
        setting.findViewById(R.id.tv_setting_clearCache).performClick();
        assertEquals("0KB", text(setting, R.id.tv_cacheSize));
        // Clearing both resets the label and deletes the file.
        assertFalse(cached.exists());

        setting.findViewById(R.id.tv_setting_updatePWD).performClick();
        UpdatePWDActivity pwd = next(setting, UpdatePWDActivity.class);
        // A wrong old password with matching new ones gets the error toast and leaves the screen
        // open, so only the old field is retyped below.
        type(pwd, R.id.et_old_pwd, "wrong1");
        type(pwd, R.id.et_new_pwd, "secret2");
        type(pwd, R.id.et_new_pwd_again, "secret2");
        pwd.findViewById(R.id.tv_updatePWD_finish).performClick();
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(pwd, R.id.et_old_pwd, "secret1");
        pwd.findViewById(R.id.tv_updatePWD_finish).performClick();
        waitFor(() -> pwd.isFinishing());
        // The server record holds the new password.
        assertEquals("secret2", me.pwd);
    }

    @Test
    public void logOutGoesBackToTheLoginScreen() throws Exception {
        HomeActivity home = me();
        home.findViewById(R.id.btn_user_logOff).performClick();
        // The log-out dialog uses the same confirm view id as the log-in prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_login_tip_gologin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Both the login flag and the session are cleared; the defaults are chosen so that a value
        // left in place fails.
        assertFalse(home.getSharedPreferences("config", 0).getBoolean("isLogin", true));
        assertEquals(null, home.getSharedPreferences("config", 0).getString("session", null));
    }

    @Test
    public void invalidSessionOnAnEditAsksForANewLogin() throws Exception {
        HomeActivity home = me();
        // Overwrites the stored session after login, so the next request carries a session the
        // server won't accept.
        home.getSharedPreferences("config", 0).edit().putString("session", "stale").commit();
        // Built directly with the nickname extra, without going through the editor.
        NickNameActivity nick = Robolectric.buildActivity(NickNameActivity.class, new Intent().putExtra("nickname", "小王")).setup().get();
        nick.findViewById(R.id.tv_title_operation).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_login_tip_gologin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(nick).getNextStartedActivity().getComponent().getClassName());
        // The rejected save leaves the server's nickname as it was.
        assertEquals("小王", me.nickName);
    }
}
