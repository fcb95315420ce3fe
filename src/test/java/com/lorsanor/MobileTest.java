/*
 * Runs the SMS log-in, sign-up and number-verification flows under Robolectric against a backend
 * that prints every SMS code it sends to standard output. setUp tees System.out into the shared
 * log buffer, and code() scans that buffer for the latest six-digit code sent to a given number.
 * Each test takes a fresh random number from newMobile and asks for a code through a screen or
 * through MobileService or MobileLoginService. It then reads the code back from the log and
 * submits it, and checks the screen started next, the toast, and the stored profile or account.
 * tearDown puts the original System.out back.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Pair;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.service.MobileLoginService;
import com.lorsanor.service.MobileService;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MobileAuthActivity;
import com.lorsanor.ui.MobileAuthStartActivity;
import com.lorsanor.ui.MobileLoginActivity;
import com.lorsanor.ui.MobileLoginSignupActivity;
import com.lorsanor.ui.SignupActivity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SMS log-in and sign-up under the security handshake, and the check of a mobile number after sign-up or later. */
@RunWith(RobolectricTestRunner.class)
public class MobileTest {
    /**
     * Returned by Drive.start, which each test runs first so the app and its backend are ready
     * before anything touches them.
     */
    private Application app;
    /**
     * The System.out that was in place before setUp. It is kept so tearDown can restore it, and
     * printed bytes still reach it through the filter.
     */
    private PrintStream out;
    /** What the in-process backend printed during the test: the SMS codes. */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        app = Drive.start();
        out = System.out;
        // FilterOutputStream routes array writes through write(int), so every printed byte is
        // copied first to the original stream and then into log. The lock on log pairs with the
        // one in code(), so a read never overlaps a write. Autoflush pushes each println through
        // at once.
        System.setOut(new PrintStream(new FilterOutputStream(out) {
            @Override
            public void write(int c) throws IOException {
                super.write(c);
                synchronized (log) {
                    log.write(c);
                }
            }
        }, true));
    }

    @After
    public void tearDown() {
        // Without this, later test classes would keep writing into this instance's buffer.
        System.setOut(out);
    }

    /** A number no test used before. */
    private static String newMobile() {
        // nextInt(90000000) plus 10000000 gives 10000000 to 99999999, always eight digits, so the
        // result is an eleven-digit number such as 13912345678. The number is random, so two tests
        // almost never share it, though a repeat is not ruled out.
        return "139" + (10000000 + new Random().nextInt(90000000));
    }

    /** The last code the backend's log shows for this number, as a person reads it. */
    private String code(String mobile) throws InterruptedException {
        // The number goes into the pattern unescaped. That works because it holds only digits.
        Pattern p = Pattern.compile("SMS to " + mobile + ": code (\\d{6})");
        // The SMS may be printed after the request returns, so Drive.until retries the lookup. If
        // it yields null, the assertNotNull below fails the test with the number in its message.
        String code = Drive.until(() -> {
            String found = null;
            synchronized (log) {
                Matcher m = p.matcher(log.toString());
                // The loop keeps the last match, so after a resend the newest code wins. For
                // example, a log showing 111111 and then 222222 for the same number gives 222222.
                while (m.find()) {
                    found = m.group(1);
                }
            }
            return found;
        });
        assertNotNull("no code for " + mobile, code);
        return code;
    }

    /** Quick sign-up as a woman; returns the next screen (MobileAuthStartActivity). */
    private Intent signup() throws Exception {
        // The female button followed by the dialog confirmation completes a quick sign-up and
        // stores the new account. started() returns the intent for the screen that comes next.
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.signup_btn_female);
        Drive.confirmDialog();
        return started(signup);
    }

    /**
     * Enters the number on a log-in screen and taps the send button. The toast proves that the
     * request for a code was accepted.
     */
    private void smsCode(Activity a, String mobile) throws Exception {
        type(a, R.id.mobile_login_phone_number_edittext, mobile);
        click(a, R.id.mobile_login_auth_code_button);
        assertNotNull(Drive.toast("验证码发送成功"));
    }

    @Test
    public void handshakeGivesBothSidesTheSameKey3() throws Exception {
        // The first part of the pair must be alphanumeric and the second exactly sixteen
        // alphanumeric characters.
        Pair<String, String> session = Global.getInstance(app).getSession(true);
        assertTrue(session.first, session.first.matches("[A-Za-z0-9]+"));
        assertTrue(session.second, session.second.matches("[A-Za-z0-9]{16}"));
        // the backend opens what the app sealed with its key3: no new handshake
        assertEquals(0, new MobileLoginService(app).getAuthCode(newMobile()));
        // assertSame shows that getAuthCode reused the cached pair instead of replacing it.
        assertSame(session, Global.getInstance(app).getSession(false));
    }

    @Test
    public void anUnknownSessionMakesTheAppShakeHandsAgain() throws Exception {
        // Reflection plants a session the backend has never seen, to drive the path where the app
        // must negotiate again.
        Field f = Global.class.getDeclaredField("session");
        f.setAccessible(true);
        Pair<String, String> stale = new Pair<>("stale", "0123456789abcdef");
        f.set(Global.getInstance(app), stale);
        String mobile = newMobile();
        // The request still succeeds with 0, and the next assertion shows the stale pair was
        // swapped for a new one.
        assertEquals(0, new MobileLoginService(app).getAuthCode(mobile));
        assertNotEquals(stale, Global.getInstance(app).getSession(false));

        // sign-up answered 100 shakes hands again and signs up
        f.set(Global.getInstance(app), stale);
        // The stale session was planted again just before this, so the sign-up meets the
        // unknown-session answer as well. The code passed in is the one sent by getAuthCode above.
        Intent intent = new Intent(app, MobileLoginSignupActivity.class)
                .putExtra("mobile", mobile).putExtra("authCode", code(mobile));
        Activity signup = Robolectric.buildActivity(MobileLoginSignupActivity.class, intent).setup().get();
        click(signup, R.id.mobile_login_signup_btn_male);
        Drive.confirmDialog();
        assertEquals(MainActivity.class.getName(), started(signup).getComponent().getClassName());
        assertEquals(mobile, new ProfileMapper(app).select().getMobile());
    }

    @Test
    public void smsLoginOfAVerifiedNumberLogsIntoItsAccount() throws Exception {
        signup();
        // Kept so the end of the test can prove that SMS log-in restored this exact name and
        // password.
        String[] account = FileUtils.readAccount(app);
        String mobile = newMobile();
        MobileService verify = new MobileService(app);
        // Binds the fresh number to the account just created, by requesting a code and then
        // submitting it.
        assertEquals(0, verify.getAuthCode(mobile));
        assertEquals(0, verify.submit(mobile, code(mobile)));
        // Blanking the stored account and clearing MyProfile leaves the SMS code as the only way
        // back into the account.
        FileUtils.writeAccount(app, "", "");
        MyProfile.clear();

        Activity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        smsCode(login, mobile);
        type(login, R.id.mobile_login_auth_code_edittext, code(mobile));
        click(login, R.id.mobile_login_submit_button);
        assertEquals(WelcomeActivity.class.getName(), started(login).getComponent().getClassName());
        assertNotNull(Drive.toast("验证成功"));
        assertArrayEquals(account, FileUtils.readAccount(app));
    }

    @Test
    public void smsLoginOfANewNumberGoesOnToSignup() throws Exception {
        String mobile = newMobile();
        Activity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        smsCode(login, mobile);
        String code = code(mobile);
        // This picks a code that is surely wrong: 000001 if the real code happens to be 000000,
        // and 000000 otherwise.
        type(login, R.id.mobile_login_auth_code_edittext, code.equals("000000") ? "000001" : "000000");
        click(login, R.id.mobile_login_submit_button);
        assertNotNull(Drive.toast("验证码错误"));

        type(login, R.id.mobile_login_auth_code_edittext, code);
        click(login, R.id.mobile_login_submit_button);
        // An unknown number does not log in. The app starts the SMS sign-up screen and passes the
        // number on in the "mobile" extra.
        Intent next = started(login);
        assertNotNull(Drive.toast("验证成功，请完善信息"));
        assertEquals(mobile, next.getStringExtra("mobile"));

        Activity signup = Robolectric.buildActivity(MobileLoginSignupActivity.class, next).setup().get();
        click(signup, R.id.mobile_login_signup_btn_female);
        Drive.confirmDialog();
        assertEquals(MainActivity.class.getName(), started(signup).getComponent().getClassName());
        assertEquals(MyProfile.userId, new ProfileMapper(app).select().getUserId().intValue());
        assertEquals(mobile, new ProfileMapper(app).select().getMobile());
        // With the female button chosen, the stored sex is expected to be 0.
        assertEquals(0, new ProfileMapper(app).select().getSex().intValue());
    }

    @Test
    public void verificationAfterSignupChecksTheCode() throws Exception {
        Activity auth = Robolectric.buildActivity(MobileAuthStartActivity.class, signup()).setup().get();
        String mobile = newMobile();
        type(auth, R.id.phone_number_edittext, mobile);
        click(auth, R.id.auth_code_button);
        assertNotNull(Drive.toast("验证码发送成功"));
        // A second tap within a minute must be refused with the once-a-minute toast, and no new
        // code is sent.
        click(auth, R.id.auth_code_button);
        assertNotNull(Drive.toast("一分钟只能发送一次验证码"));

        String code = code(mobile);
        type(auth, R.id.auth_code_edittext, code.equals("000000") ? "000001" : "000000");
        click(auth, R.id.submit_button);
        assertNotNull(Drive.toast("验证码错误"));
        type(auth, R.id.auth_code_edittext, code);
        click(auth, R.id.submit_button);
        assertEquals(MainActivity.class.getName(), started(auth).getComponent().getClassName());
        assertNotNull(Drive.toast("验证成功"));
        // After a successful check, the profile's verified flag reads 1 and the profile stores the
        // number.
        assertEquals(1, MyProfile.getProfile(app).getInteMobile().intValue());
        assertEquals(mobile, new ProfileMapper(app).select().getMobile());
    }

    @Test
    public void laterVerificationRefusesANumberVerifiedBefore() throws Exception {
        signup();
        Activity auth = Robolectric.buildActivity(MobileAuthActivity.class).setup().get();
        String mobile = newMobile();
        type(auth, R.id.phone_number_edittext, mobile);
        click(auth, R.id.auth_code_button);
        assertNotNull(Drive.toast("验证码发送成功"));
        type(auth, R.id.auth_code_edittext, code(mobile));
        click(auth, R.id.submit_button);
        type(auth, R.id.phone_number_edittext, newMobile()); // edited while the check is under way
        assertNotNull(Drive.toast("验证成功"));
        // The screen closes only after the asynchronous check ends, so the test polls for it.
        assertTrue(Drive.until(auth::isFinishing));
        // The profile keeps the number that was submitted, not the one typed afterwards.
        assertEquals(mobile, MyProfile.getProfile(app).getMobile());

        // another user can't have it
        signup();
        // A second sign-up makes a new user the current account. Asking for a code for the number
        // verified above must then be refused before any SMS is sent.
        auth = Robolectric.buildActivity(MobileAuthActivity.class).setup().get();
        type(auth, R.id.phone_number_edittext, mobile);
        click(auth, R.id.auth_code_button);
        assertNotNull(Drive.toast("此手机号已被验证过，请更换手机号"));
    }

    @Test
    public void verificationWithoutAStoredAccountIsNotTakenForDone() {
        // No sign-up runs here, so no account is stored. submit must return 4, not the 0 that
        // means success in the other tests, even with an arbitrary code.
        assertEquals(4, new MobileService(app).submit(newMobile(), "123456"));
    }
}
