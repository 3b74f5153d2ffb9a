/*
 * Tests of registration, profile setup, login and password reset, run against an ApiServer reached
 * through AppTestSupport. Each screen is built with Robolectric, filled through type(), and driven
 * by tapping views or by calling its handlers directly with a null View. SMSSDK.codeSentTo(phone)
 * supplies the code sent to a number. Outcomes are read from the latest toast, whether the screen
 * is finishing, the next started Intent, and the user record the server stores.
 */
package it.cloud.dami.userpage;

import android.app.Activity;
import android.content.Intent;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.smssdk.SMSSDK;
import it.cloud.dami.AppTestSupport;
import it.cloud.dami.HomeActivity;
import it.cloud.dami.sqlite.LogineduserDao;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTestSupport {
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
    }

    /**
     * Success on these screens both starts the next screen and finishes the current one, so this
     * waits for the finish and then removes and returns the started Intent, which is null when
     * nothing was started.
     */
    static Intent waitForNext(Activity activity) throws Exception {
        AppTestSupport.waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    static void waitForToast(String text) throws Exception {
        // Compares the whole text exactly, so the leading space that some expected messages carry
        // must match.
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Fills the registration screen; the code is the one the phone received, or the one given. */
    static RegistActivity regist(String phone, String pwd, String code) {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_phone_number, phone);
        // The code is requested before it is typed; when no code is given, the one just sent to
        // that number is read back.
        regist.findViewById(R.id.getCode).performClick();
        type(regist, R.id.et_phone_code, code != null ? code : SMSSDK.codeSentTo(phone));
        type(regist, R.id.et_setting_newpwd, pwd);
        // Calls the submit handler directly with a null View, as the button would.
        regist.regist(null);
        return regist;
    }

    @Test
    public void registerSetNicknameAndSexThenLogIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_login_regist).performClick();
        // The register link on the login screen must lead to RegistActivity.
        assertEquals(RegistActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Intent setting = waitForNext(regist("13811110001", "pw1", null));
        assertEquals(RegistUserSettingActivity.class.getName(), setting.getComponent().getClassName());
        // The screen is built from the Intent that registration started, so that Intent's extras
        // reach it.
        RegistUserSettingActivity user = Robolectric.buildActivity(RegistUserSettingActivity.class, setting).setup().get();
        type(user, R.id.regist_nickname, "小明");
        // No sex is tapped, so the stored 1 below is the value sent when no choice is made.
        user.findViewById(R.id.regist_finish).performClick();
        assertEquals(HomeActivity.class.getName(), waitForNext(user).getComponent().getClassName());

        ApiServer.User stored = server.user("13811110001");
        assertEquals("小明", stored.nickName);
        assertEquals(1, stored.sex);
        // The new user is known as after a login.
        String admin = user.getSharedPreferences("config", 0).getString("admin", null);
        assertEquals(stored.uid, new LogineduserDao(user).find(admin).getUid());

        // Clears the login flag so the MainActivity built next behaves as logged out and its login
        // form is used.
        user.getSharedPreferences("config", 0).edit().putBoolean("isLogin", false).commit();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.et_login_account, "13811110001");
        type(login, R.id.et_login_pwd, "pw1");
        login.login(null);
        assertEquals(HomeActivity.class.getName(), waitForNext(login).getComponent().getClassName());
    }

    @Test
    public void femaleIsSentAsZero() throws Exception {
        RegistUserSettingActivity user = Robolectric.buildActivity(RegistUserSettingActivity.class,
                waitForNext(regist("13811110002", "pw", null))).setup().get();
        user.findViewById(R.id.female).performClick();
        // Submits straight away with no nickname typed.
        user.regist_finish(null);
        waitForNext(user);
        assertEquals(0, server.user("13811110002").sex);
        // With no nickname typed, the server holds the phone number as the nickname.
        assertEquals("13811110002", server.user("13811110002").nickName);
    }

    @Test
    public void wrongCodeAndExistingAccountAreRefused() throws Exception {
        // "0000x" cannot match the code that was sent; the account is not created and the screen
        // stays open.
        RegistActivity wrong = regist("13811110003", "pw", "0000x");
        waitForToast(" 验证码错误");
        assertNull(server.user("13811110003"));
        assertFalse(wrong.isFinishing());

        // The account exists before registering, so the second attempt must be refused even with
        // the right code.
        server.addUser("13811110004", "pw");
        regist("13811110004", "pw", null);
        waitForToast(" 账号已经存在,请直接登陆");
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
        server.addUser("13811110005", "old");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.forgotPassword(null);
        assertEquals(ForgotPasswordAvtivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ForgotPasswordAvtivity forgot = Robolectric.buildActivity(ForgotPasswordAvtivity.class).setup().get();
        // The reset screen's layout must have a background drawable once set up.
        assertNotNull(forgot.findViewById(R.id.ll_forgotPasswprd).getBackground());
        type(forgot, R.id.et_phone_number, "13811110005");
        forgot.findViewById(R.id.tv_findPassword).performClick();
        // The button stops being clickable after a code request, which is taken as the sign that
        // the code went out.
        AppTestSupport.waitFor(() -> !forgot.findViewById(R.id.tv_findPassword).isClickable());
        type(forgot, R.id.et_setting_newpwd, "new");
        type(forgot, R.id.et_phone_code, SMSSDK.codeSentTo("13811110005"));
        forgot.findThePWD(null);
        // The success toast comes with the screen finishing.
        waitForToast("成功找回");
        assertEquals(true, forgot.isFinishing());

        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.et_login_account, "13811110005");
        type(login, R.id.et_login_pwd, "old");
        login.login(null);
        // The old password is refused after the reset, then the new one logs in.
        waitForToast("密码错误");
        type(login, R.id.et_login_pwd, "new");
        login.login(null);
        assertEquals(HomeActivity.class.getName(), waitForNext(login).getComponent().getClassName());
    }

    @Test
    public void resetRefusesUnknownAccountAndWrongCode() throws Exception {
        server.addUser("13811110006", "old");
        ForgotPasswordAvtivity forgot = Robolectric.buildActivity(ForgotPasswordAvtivity.class).setup().get();
        // The number belongs to no user, so the reset is refused before the code is checked.
        type(forgot, R.id.et_phone_number, "13811119999");
        type(forgot, R.id.et_setting_newpwd, "new");
        type(forgot, R.id.et_phone_code, "1234");
        forgot.findThePWD(null);
        waitForToast(" 账号不存在");

        type(forgot, R.id.et_phone_number, "13811110006");
        forgot.getCode(null);
        // Prefixing "x" makes the code wrong while the account now exists.
        type(forgot, R.id.et_phone_code, "x" + SMSSDK.codeSentTo("13811110006"));
        forgot.findThePWD(null);
        waitForToast(" 验证码错误");
        // Neither refusal changed the stored password.
        assertEquals("old", server.user("13811110006").pwd);
    }
}
