/*
 * Opens each entry on the More tab and checks its result: the pages loaded from assets, feedback
 * sent to the backend, update download and install, account switch, and exit. Each test signs up
 * first. launch() then clears MyProfile and starts from WelcomeActivity, so the app reloads the
 * stored account and opens MainActivity on the More tab. open() taps an entry, checks which screen
 * the started intent names, and builds that screen from the intent. Drive.operator sends text
 * commands to the backend and returns its reply. The tests use it to offer an update and to read
 * the stored feedback. logs() collects ShadowLog messages for CompleteReceiver's decisions.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.ui.FeedbackActivity;
import com.lorsanor.ui.HelpingActivity;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.SafeActivity;
import com.lorsanor.ui.SignupActivity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The More tab's entries: help and safety pages, feedback, app update, switch account, exit. */
@RunWith(RobolectricTestRunner.class)
public class MoreEntriesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Drive.start();
    }

    /** Quick sign-up as a woman; returns {user id, user name, password}. */
    private String[] signup() throws Exception {
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.signup_btn_female);
        Drive.confirmDialog();
        // Consumes the started intent, so later checks of started activities see only what
        // follows.
        started(signup);
        String[] account = FileUtils.readAccount(app);
        // The id comes from MyProfile. The name and password come from the stored account, in that
        // order.
        return new String[]{String.valueOf(MyProfile.userId), account[0], account[1]};
    }

    /** The app started from the launcher with the stored account, on its More tab. */
    private MainActivity launch() throws Exception {
        // Clearing the in-memory profile forces WelcomeActivity to rebuild it from the stored
        // account, as after a cold start.
        MyProfile.clear();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent main = started(welcome);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        click(a, R.id.morelayout);
        // Runs the work the tab switch posted to the main looper, so the More tab's views are
        // ready before any entry is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The screen the entry opens, built from the intent the app started. */
    private <T extends Activity> T open(Activity from, int entry, Class<T> screen) throws Exception {
        click(from, entry);
        Intent next = started(from);
        // Fails early with both class names when an entry opens the wrong screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // Only the message text is kept, so tests can look for an exact string with contains().
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void helpAndSafetyShowTheirAssetPages() throws Exception {
        signup();
        MainActivity main = launch();
        String[] pages = {"help.html", "safe_friend.html"};
        Activity help = open(main, R.id.more_rlyt_helping, HelpingActivity.class);
        Activity safe = open(main, R.id.more_rlyt_safe, SafeActivity.class);
        WebView[] views = {help.findViewById(R.id.help_webview), safe.findViewById(R.id.safe_webview)};
        for (int i = 0; i < 2; i++) {
            assertEquals("file:///android_asset/" + pages[i], shadowOf(views[i]).getLastLoadedUrl());
            // Checks that each page named in the URL exists and is not empty.
            assertTrue(app.getAssets().open(pages[i]).readAllBytes().length > 0);
        }
        click(help, R.id.helping_btn_back);
        click(safe, R.id.safe_btn_back);
        // Each back button must close its own screen.
        assertTrue(help.isFinishing() && safe.isFinishing());
    }

    @Test
    public void feedbackReachesTheServerWithoutEmoji() throws Exception {
        String[] me = signup();
        Activity feedback = open(launch(), R.id.more_rlyt_feedback, FeedbackActivity.class);
        // An empty submission is refused with the content_more_than_10 message.
        click(feedback, R.id.feedback_btn_save);
        assertNotNull(Drive.toast(app.getString(R.string.content_more_than_10)));

        type(feedback, R.id.feedback_et_content, "搜索条件能再多一些就好了😀👍");
        click(feedback, R.id.feedback_btn_save);
        assertNotNull(Drive.toast(app.getString(R.string.submit_success)));
        assertTrue(feedback.isFinishing());
        String kept = Drive.operator("feedback");
        // The stored record must hold the user's id and the text with both emoji removed. This
        // shows they are stripped before sending rather than rejected.
        assertTrue(kept, kept.contains("\"user_id\":" + me[0] + ",\"content\":\"搜索条件能再多一些就好了\""));
    }

    @Test
    public void feedbackOfOnlyEmojiOrWithoutAnAccountIsNotSent() throws Exception {
        signup();
        Activity feedback = open(launch(), R.id.more_rlyt_feedback, FeedbackActivity.class);
        // A snapshot of the stored feedback, so the end of the test can prove nothing was added.
        String before = Drive.operator("feedback");
        type(feedback, R.id.feedback_et_content, "😀😀😀😀😀😀😀😀😀😀");
        click(feedback, R.id.feedback_btn_save);
        // Text made only of emoji is empty once they are stripped, and it is refused with
        // no_support_emojj.
        assertNotNull(Drive.toast(app.getString(R.string.no_support_emojj)));

        // With a blank account the send fails: the submit_fail toast shows, the screen stays open,
        // and the stored feedback is unchanged.
        FileUtils.writeAccount(app, "", "");
        type(feedback, R.id.feedback_et_content, "没有账号时提交的意见反馈");
        click(feedback, R.id.feedback_btn_save);
        assertNotNull(Drive.toast(app.getString(R.string.submit_fail)));
        assertFalse(feedback.isFinishing());
        assertEquals(before, Drive.operator("feedback"));
    }

    @Test
    public void updateIsDownloadedAndItsSignatureChecked() throws Exception {
        signup();
        Drive.operator("update 1"); // not above the app's version code, 1
        MainActivity main = launch();
        click(main, R.id.more_rlyt_upgrade);
        assertNotNull(Drive.toast(app.getString(R.string.not_found_new_version)));

        // The reply holds the download URL, which the next check compares with the request.
        String posted = Drive.operator("update 2");
        click(main, R.id.more_rlyt_upgrade);
        assertNotNull(Drive.toast(app.getString(R.string.found_new_version_downloading)));
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The download id that the update flow saved in MyProfile's ApkInfo. It is the key used to
        // look up the request in DownloadManager.
        long id = MyProfile.getApkInfo(app).getDownId();
        // Exactly one download request, because the refused update above started none.
        assertEquals(1, dm.getRequestCount());
        String url = shadowOf(dm.getRequest(id)).getUri().toString();
        assertTrue(url.endsWith("/apk/lorsanor-2.apk") && posted.contains(url));
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lorsanor-2.apk");
        // The file goes into the app's own external Downloads directory under the versioned name
        // lorsanor-2.apk.
        assertEquals(apk.getPath(), shadowOf(dm.getRequest(id)).getDestination().getPath());

        // Finishes the queued download, so the file exists and the completion reaches
        // CompleteReceiver.
        Drive.download(app);
        assertTrue(apk.length() > 0);
        // the stand-in's file is not signed as the installed app is: no install is asked for
        assertTrue(logs("CompleteReceiver").contains("apk signature does not match installed app, " + apk.getPath()));
        // No install screen was started after the mismatch.
        assertNull(shadowOf(app).getNextStartedActivity());

        // as on a device where both carry the same key: the install is asked for
        Signature key = new Signature("30820122");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo signed = new PackageInfo();
        signed.packageName = app.getPackageName();
        signed.signatures = new Signature[]{key};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed);
        // Another completion broadcast with the update's own id makes the receiver check again.
        // Idling the main looper delivers it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install request names the downloaded file with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void completeReceiverActsOnlyOnTheUpdatesOwnDownload() throws Exception {
        signup();
        Drive.operator("update 3");
        MainActivity main = launch();
        click(main, R.id.more_rlyt_upgrade);
        assertNotNull(Drive.toast(app.getString(R.string.found_new_version_downloading)));
        long id = MyProfile.getApkInfo(app).getDownId();

        // An id that is not the update's, here one more than it, is ignored and only logged.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("CompleteReceiver").contains("download id does not match apk download, " + (id + 1)));

        // its broadcast before the file is there
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lorsanor-3.apk");
        // The update's own id, sent before the file exists, is logged with the missing path and
        // starts no install.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("CompleteReceiver").contains("apk file not exists not exists , " + apk.getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchAccountToAnotherUserThenExit() throws Exception {
        // The first user's id, name and password. The second sign-up then becomes the stored
        // account, so switching has a real other account to move to.
        String[] other = signup();
        signup();
        MainActivity main = launch();
        LoginActivity login = open(main, R.id.more_btn_change_account, LoginActivity.class);
        type(login, R.id.login_username, other[1]);
        type(login, R.id.login_passwrod, other[2]);
        click(login, R.id.login_btn_login);
        // Logging in starts WelcomeActivity again, which in turn starts a new MainActivity.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, started(login)).setup().get();
        // The old main screen must close along with the log-in screen, so no screen for the
        // previous user remains.
        assertTrue(main.isFinishing() && login.isFinishing());
        MainActivity main2 = Robolectric.buildActivity(MainActivity.class, started(welcome)).setup().get();
        // The id label is followed by a full-width colon, a space and the user id.
        assertEquals(app.getString(R.string.label_id) + "： " + other[0],
                ((TextView) main2.findViewById(R.id.more_tv_uid)).getText().toString());
        assertEquals(other[1], FileUtils.readAccount(app)[0]);
        assertEquals(Integer.valueOf(other[0]), new ProfileMapper(app).select().getUserId());

        // The flag is set while the app runs and must be cleared by the exit, so a later start
        // checks the avatar again.
        assertTrue(MyProfile.checkedAvatar);
        // The first back press only warns. The second, while the warning still holds, finishes the
        // activity.
        main2.onBackPressed();
        assertNotNull(Drive.toast(app.getString(R.string.press_once_again_exit_program)));
        main2.onBackPressed();
        assertTrue(main2.isFinishing());
        assertFalse(MyProfile.checkedAvatar);
    }
}
