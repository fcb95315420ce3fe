/*
 * Runs the account screens under Robolectric against the environment Drive.start sets up, with a
 * fresh application for each test. Most tests begin with signup, which signs up through the female
 * button and its confirm dialog, then reads back the name and password FileUtils stored. The tests
 * then check the stored profile, MyProfile's user id, the next activity a screen starts, or a
 * toast. Several tests rewrite the pair stored on the device to steer what the log-in and launch
 * screens do.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.ui.ClauseActivity;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.LoginInfoActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MobileAuthStartActivity;
import com.lorsanor.ui.SignupActivity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, log-in, the launch with a stored account, the terms and the change of log-in name and password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Context for FileUtils, ProfileMapper and string resources, replaced before each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Drive.start();
    }

    /** Quick sign-up as a woman of the default age; returns the account the server gave. */
    private String[] signup() throws Exception {
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.signup_btn_female);
        Drive.confirmDialog();
        assertEquals(MobileAuthStartActivity.class.getName(), started(signup).getComponent().getClassName());
        // The array holds the user name at 0 and the password at 1, the order in which the log-in
        // tests type them.
        return FileUtils.readAccount(app);
    }

    @Test
    public void signupStoresTheNewAccountAndItsProfile() throws Exception {
        String[] account = signup();
        assertNotNull(account);
        // The female button stores sex 0 in the local profile.
        assertEquals(0, new ProfileMapper(app).select().getSex().intValue());
        assertEquals(MyProfile.userId, new ProfileMapper(app).select().getUserId().intValue());
    }

    @Test
    public void signupOnADeviceHoldingAnotherAccountGoesOnAsTheNewOne() throws Exception {
        // Two sign-ups in one test: the second replaces the first locally, both in the stored
        // profile's name and in MyProfile's user id.
        signup();
        String[] account = signup();
        assertEquals(account[0], new ProfileMapper(app).select().getUsername());
        assertEquals(new ProfileMapper(app).select().getUserId().intValue(), MyProfile.userId);
    }

    @Test
    public void termsOpenFromSignup() throws Exception {
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.signup_tv_clause);
        Intent terms = started(signup);
        assertEquals(ClauseActivity.class.getName(), terms.getComponent().getClassName());
        // Building ClauseActivity from the started intent checks that the terms screen opens
        // without throwing.
        Robolectric.buildActivity(ClauseActivity.class, terms).setup();
    }

    @Test
    public void loginChecksFieldsAndThePair() throws Exception {
        String[] account = signup();
        // Blanking the stored pair first lets the last assert show that a successful log-in writes
        // the password back.
        FileUtils.writeAccount(app, "", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, "");
        click(login, R.id.login_btn_login);
        assertNotNull(Drive.toast(app.getString(R.string.username_can_not_empty)));

        type(login, R.id.login_username, account[0]);
        // One extra character in the password makes the pair wrong and brings the login_fail
        // toast.
        type(login, R.id.login_passwrod, account[1] + "0");
        click(login, R.id.login_btn_login);
        assertNotNull(Drive.toast(app.getString(R.string.login_fail)));

        type(login, R.id.login_passwrod, account[1]);
        click(login, R.id.login_btn_login);
        // The right pair goes on to WelcomeActivity, the same launch screen used at start-up.
        assertEquals(WelcomeActivity.class.getName(), started(login).getComponent().getClassName());
        assertEquals(account[1], FileUtils.readAccount(app)[1]);
    }

    @Test
    public void launchLogsInWithTheStoredAccount() throws Exception {
        String[] account = signup();
        // With the local profile deleted and MyProfile cleared, only the stored pair is left, so
        // the launch must log in with it to reach MainActivity.
        new ProfileMapper(app).del();
        MyProfile.clear();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(welcome).getComponent().getClassName());
        // the profile the server holds is stored again
        assertEquals(MyProfile.userId, new ProfileMapper(app).select().getUserId().intValue());

        // The same name with a wrong password makes the launch fall back to LoginActivity.
        FileUtils.writeAccount(app, account[0], "wrong");
        MyProfile.clear();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(welcome).getComponent().getClassName());
    }

    @Test
    public void loginInfoChangesTheNameAndPasswordOnTheServer() throws Exception {
        String[] account = signup();
        Activity info = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
        click(info, R.id.login_info_btn_update);
        type(info, R.id.login_info_et_username, "rose" + account[0]);
        type(info, R.id.login_info_et_passwd, "newpass");
        click(info, R.id.login_info_btn_save);
        assertNotNull(Drive.toast("账号更新成功"));
        // A successful save shows the toast and stores the new name on the device.
        assertEquals("rose" + account[0], FileUtils.readAccount(app)[0]);

        // the old pair no longer logs in, the new one does
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, account[0]);
        type(login, R.id.login_passwrod, account[1]);
        click(login, R.id.login_btn_login);
        assertNotNull(Drive.toast(app.getString(R.string.login_fail)));
        type(login, R.id.login_username, "rose" + account[0]);
        type(login, R.id.login_passwrod, "newpass");
        click(login, R.id.login_btn_login);
        assertEquals(WelcomeActivity.class.getName(), started(login).getComponent().getClassName());

        // a stale old pair is refused
        FileUtils.writeAccount(app, "rose" + account[0], "stale");
        info = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
        click(info, R.id.login_info_btn_update);
        type(info, R.id.login_info_et_passwd, "other");
        click(info, R.id.login_info_btn_save);
        assertNotNull(Drive.toast("旧的用户名密码错误，请联系客服修改"));
        assertNotEquals("other", FileUtils.readAccount(app)[1]);
    }

    @Test
    public void aNameInChineseIsKeptForTheNextLaunch() throws Exception {
        // A name with Chinese characters must survive being stored and used again: after
        // MyProfile.clear, the launch with the stored pair still reaches MainActivity.
        String[] account = signup();
        Activity info = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
        click(info, R.id.login_info_btn_update);
        type(info, R.id.login_info_et_username, "玫瑰" + account[0]);
        click(info, R.id.login_info_btn_save);
        assertNotNull(Drive.toast("账号更新成功"));
        MyProfile.clear();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(welcome).getComponent().getClassName());
    }
}
