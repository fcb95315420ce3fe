/*
 * Runs two accounts through chat, blocking, reports, background polling and push settings under
 * Robolectric. Each flow ends on the screen, toast, dialog, notification or local message table it
 * should reach. Accounts come from Drive.signup, which leaves the device holding the last one.
 * login walks LoginActivity and WelcomeActivity to MainActivity, while launch clears MyProfile and
 * starts from the stored account. Server-side state changes either through Drive.operator commands
 * or by reflection into Drive's backend user fields. Background work is awaited by watching the
 * JVM's thread list for a worker class and then idling the main looper, so the asserts see what
 * the worker posted.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.type;
import static com.lorsanor.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.data.MsgMapper;
import com.lorsanor.domain.Contact;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.PushSet;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.MsgService;
import com.lorsanor.task.NotifyService;
import com.lorsanor.ui.BuyServiceActivity;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MobileAuthActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.PushSetActivity;
import com.lorsanor.ui.Report1Activity;
import com.lorsanor.ui.Report2Activity;
import com.lorsanor.ui.Report3Activity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Chat, blocks, reports, background polling and notifications, push settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Context for mappers, services, system managers and string resources, replaced before each
     * test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Drive.start();
        // sMsgMaxId is static and survives between tests run in one JVM; setting it to 0 keeps an
        // earlier test's value from carrying into this one.
        Field f = Global.class.getDeclaredField("sMsgMaxId");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    /** Quick sign-up; returns {user id, user name, password}; the device then holds this account. */
    private String[] signup(int sexButton) throws Exception {
        // The array holds the user id at 0, the name at 1 and the password at 2; the last account
        // signed up is the one the device holds.
        return Drive.signup(sexButton, 22);
    }

    private static int id(String[] user) {
        // Only element 0 is read, so a one-element array such as {"10000"} is enough; a non-number
        // throws NumberFormatException.
        return Integer.parseInt(user[0]);
    }

    /** Log-in with name and password, then the launch it opens, up to the main screen. */
    private MainActivity login(String[] user) throws Exception {
        // Builds MainActivity from the very intent the launch started, so this is the screen the
        // flow itself would open.
        return Robolectric.buildActivity(MainActivity.class, loginOnly(user)).setup().get();
    }

    /** Log-in and the launch after it; returns the main screen's intent, not yet opened. */
    private Intent loginOnly(String[] user) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, user[1]);
        type(login, R.id.login_passwrod, user[2]);
        click(login, R.id.login_btn_login);
        // WelcomeActivity is built from the intent LoginActivity started, and its own next intent
        // must point at MainActivity.
        Intent main = started(Robolectric.buildActivity(WelcomeActivity.class, started(login)).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** The app opened again from the launcher with the stored account. */
    private MainActivity launch() throws Exception {
        // Clearing MyProfile makes the launch start without the in-memory profile, as a new
        // process would, so it has to use the stored account.
        MyProfile.clear();
        return main(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    private MainActivity main(Activity welcome) throws Exception {
        Intent main = started(welcome);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** A field of the user as the stand-in holds it, set as the service sets it after a verification. */
    @SuppressWarnings("unchecked")
    private static void serverField(String[] user, String key, Object value) throws Exception {
        // Walks Drive's static backend, its users map keyed by int id, and that user's fields map.
        // An unknown id gives null from get and then a NullPointerException at getClass; a renamed
        // field throws NoSuchFieldException.
        Object backend = field(Drive.class, null, "backend");
        Object u = ((Map<Integer, ?>) field(backend.getClass(), backend, "users")).get(id(user));
        ((Map<String, Object>) field(u.getClass(), u, "fields")).put(key, value);
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        // A null object reads a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // Checking the target first makes a wrong screen fail here with the class names, rather
        // than later with an odd view lookup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        if (a instanceof ChatActivity) { // its history loaded once msg/get is done
            done(ChatActivity.class.getName() + "$GetThread");
        }
        return a;
    }

    /** Waits until no worker thread of this class runs and the main looper has handled what it posted. */
    private static void done(String threadClass) throws Exception {
        // A thread matches only if its own class is that nested Thread subclass; a Runnable run in
        // a plain Thread would not be seen. The assert fails if until gives no result.
        assertNotNull(until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().equals(threadClass))));
        // Idling afterwards runs what the finished worker posted to the main thread, so the
        // caller's asserts see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The repeating alarm goes off as Android would: it starts NotifyService, whose worker is awaited. */
    private void alarm() throws Exception {
        // Sleeping 600 ms keeps each call past that half-second skip, even when alarm runs twice
        // in a row.
        Thread.sleep(600); // the service skips a start within half a second of the one before
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the next scheduled alarm; the repeating alarm that the boot or login set is
        // expected to be it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService.ACTION, start.getAction());
        // startCommand(0, 1) passes no flags and start id 1, as the first start of a fresh service
        // would.
        Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
        done(NotifyService.class.getName() + "$NotifyThread");
    }

    private List<Notification> notifications() {
        // Every notification posted so far; the tests cancel them all when they need a clean
        // count.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The chat opened from the conversation with this user on the messages tab. */
    private ChatActivity chatFromConversations(MainActivity main, String[] with) throws Exception {
        // Switches to the messages tab, then waits until its adapter lists a Contact whose user id
        // matches.
        click(main, R.id.msglayout);
        ListView list = main.findViewById(R.id.msg_info_list);
        Integer row = until(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((Contact) list.getAdapter().getItem(i)).getUserId() == id(with)) {
                    return i;
                }
            }
            return null;
        });
        assertNotNull("no conversation with " + with[0], row);
        // Clicks the row with a freshly made row view, which is enough for the list's item
        // listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return open(ChatActivity.class, started(main));
    }

    /** The message with this text once the chat lists it. */
    private static Msg shows(ChatActivity chat, String text) throws Exception {
        ListView list = chat.findViewById(R.id.chat_lv);
        Msg shown = until(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Items that aren't Msg are skipped, so the list may mix in other row types.
                if (item instanceof Msg && text.equals(((Msg) item).getContent())) {
                    return (Msg) item;
                }
            }
            return null;
        });
        assertNotNull("not shown: " + text, shown);
        return shown;
    }

    /** The chat with this user, opened with "write" on their profile from the search tab. */
    private ChatActivity chatFromSearch(MainActivity main, String[] with) throws Exception {
        // Rows are matched through SearchFragment.getData, and that index is used as the list
        // position, so the two must stay in the same order.
        click(main, R.id.searchlayout);
        ListView list = main.findViewById(R.id.search_list_user);
        Integer idx = until(() -> {
            List<UserInfo> found = SearchFragment.getData();
            for (int i = 0; list.getAdapter() != null && found != null && i < found.size(); i++) {
                if (found.get(i).getUserId() == id(with)) {
                    return i;
                }
            }
            return null;
        });
        assertNotNull("not found: " + with[0], idx);
        list.performItemClick(list.getAdapter().getView(idx, null, list), idx, idx);
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, started(main));
        click(profile, R.id.profile_info_btn_msg);
        return open(ChatActivity.class, started(profile));
    }

    /** Types and sends the text, until the chat has the send's result. */
    private static void say(ChatActivity chat, String text) throws Exception {
        type(chat, R.id.chat_et_content, text);
        click(chat, R.id.chat_btn_send);
        Msg sent = shows(chat, text);
        // Waits until the message's send time no longer holds the in-progress text, meaning the
        // send has come back.
        assertNotNull(until(() -> !sent.getSendTime().equals("发送中...")));
    }

    /** A choice from the chat's "more" menu: 0 report, 1 block or unblock. */
    private static void menu(ChatActivity chat, int choice) {
        click(chat, R.id.chat_btn_report_dislike);
        ((Spinner) chat.findViewById(R.id.chat_sp_report_dislike)).setSelection(choice);
        // Idling lets the spinner's selection listener run before the caller checks toasts or
        // started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String menuLabel(ChatActivity chat, int choice) {
        // The label at a position changes with state, which the blocking test uses to check block
        // and unblock.
        return ((Spinner) chat.findViewById(R.id.chat_sp_report_dislike)).getAdapter().getItem(choice).toString();
    }

    private static String content(Activity chat) {
        return ((TextView) chat.findViewById(R.id.chat_et_content)).getText().toString();
    }

    @Test
    public void chatShowsHistorySendsThroughTheGateAndTheEmojiPanelEdits() throws Exception {
        String[] her = signup(R.id.signup_btn_female);
        String[] him = signup(R.id.signup_btn_male);
        // his mobile number verified, his identity approved by the operator: the service's record of him
        serverField(him, "mobile", "13800138000");
        serverField(him, "inte_mobile", 1);
        assertEquals("identity of " + him[0] + " approved", approveIdentity(him[0]));
        ChatActivity chat = chatFromSearch(launch(), her);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_rl_send).getVisibility());

        // the emoji panel puts expressions into the text and deletes one
        click(chat, R.id.chat_iv_emogi);
        // The panel fills in asynchronously, so the grid is awaited as its first child.
        ViewGroup panel = chat.findViewById(R.id.fl_emogi);
        AdapterView<?> emoji = until(() -> panel.getChildCount() > 0 ? (AdapterView<?>) panel.getChildAt(0) : null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        emoji.performItemClick(emoji.getAdapter().getView(0, null, emoji), 0, 0);
        emoji.performItemClick(emoji.getAdapter().getView(1, null, emoji), 1, 1);
        // Each item puts one expression into the text; the last item deletes one.
        assertEquals("😀😂", content(chat));
        int delete = emoji.getAdapter().getCount() - 1;
        emoji.performItemClick(emoji.getAdapter().getView(delete, null, emoji), delete, delete);
        // "😀😂" is four UTF-16 characters; after the delete, the two of "😀" remain, so a delete
        // removes a whole expression and not half of one.
        assertEquals("😀", content(chat));
        click(chat, R.id.chat_btn_send);
        // Text holding an expression is refused on send with its own toast.
        assertNotNull(Drive.toast(app.getString(R.string.no_support_emojj)));
        type(chat, R.id.chat_et_content, "   ");
        click(chat, R.id.chat_btn_send);
        // Spaces alone count as empty content.
        assertNotNull(Drive.toast(app.getString(R.string.msg_content_not_null)));

        say(chat, "周末一起去爬山吗");
        // A successful send clears the input.
        assertEquals("", content(chat));

        // she has it from msg/get, on the contact's side of her chat
        ChatActivity hers = chatFromConversations(login(her), him);
        // Her copy is marked as coming from him and is drawn in the row's left text view, with the
        // right one gone.
        assertEquals(id(him), shows(hers, "周末一起去爬山吗").getFromUid());
        ListView list = hers.findViewById(R.id.chat_lv);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("周末一起去爬山吗", ((TextView) row.findViewById(R.id.chat_tv_left)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.chat_tv_right).getVisibility());
    }

    @Test
    public void theSendGateLeadsToVerificationOrMembershipAndTheServiceAccountIsReadOnly() throws Exception {
        String[] her = signup(R.id.signup_btn_female);
        String[] him = signup(R.id.signup_btn_male);
        // The device holds his account after the second sign-up, so this hello goes from him to
        // her.
        assertTrue(new MsgService(app).sayHi(id(her)));

        // neither of them verified nor a member: only the buy button
        MainActivity main = login(her);
        ChatActivity chat = chatFromConversations(main, him);
        // With neither side verified nor a member, the send area is hidden and only the buy button
        // is left.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_rl_send).getVisibility());
        click(chat, R.id.chat_btn_buy);
        assertEquals(BuyServiceActivity.class.getName(), started(chat).getComponent().getClassName());

        // he is verified now: she may write, but is asked to verify or to become a member
        approveIdentity(him[0]);
        // Once he is approved, she may write, but her send opens a dialog offering verification or
        // membership.
        chat = chatFromConversations(login(her), him);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_rl_send).getVisibility());
        type(chat, R.id.chat_et_content, "你好");
        click(chat, R.id.chat_btn_send);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您的安全等级较低，请选择如下方式突破限制！", shadowOf(ask).getMessage().toString());
        // The positive button leads to mobile verification, and the negative one, on the next
        // send, to buying a membership.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MobileAuthActivity.class.getName(), started(chat).getComponent().getClassName());
        click(chat, R.id.chat_btn_send);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(BuyServiceActivity.class.getName(), started(chat).getComponent().getClassName());

        // he, verified but without a mobile number, is sent to verify it; the operator's word is read-only
        main = login(him);
        // He has an approved identity but no mobile number, so his send is stopped by a
        // mobile-verification dialog.
        chat = chatFromSearch(main, her);
        type(chat, R.id.chat_et_content, "你好");
        click(chat, R.id.chat_btn_send);
        assertEquals("根据中华人民共和国相关法律规定，社交应用必须进行手机认证",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Drive.confirmDialog();
        assertEquals(MobileAuthActivity.class.getName(), started(chat).getComponent().getClassName());
        // His refused text isn't stored locally; his chat with her still holds only the earlier
        // hello.
        assertEquals(List.of("你好，很高兴认识你！"), contents(new MsgMapper(app).getChat(id(her))));

        // User 10000 is the service account; its chat shows the approval message and offers no
        // send area, report button or buy button.
        ChatActivity service = chatFromConversations(main, new String[]{"10000"});
        shows(service, "恭喜您，身份认证已通过审核！");
        assertEquals(View.GONE, service.findViewById(R.id.chat_rl_send).getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.chat_btn_report_dislike).getVisibility());
        assertFalse(service.findViewById(R.id.chat_btn_buy).isShown());
    }

    @Test
    public void blockingHoldsBackTheirMessagesUntilUnblocked() throws Exception {
        String[] her = signup(R.id.signup_btn_female);
        String[] him = signup(R.id.signup_btn_male);
        serverField(him, "mobile", "13800138000");
        approveIdentity(him[0]);
        say(chatFromSearch(launch(), her), "在吗");

        ChatActivity chat = chatFromConversations(login(her), him);
        shows(chat, "在吗");
        assertEquals("拉黑", menuLabel(chat, 1));
        // Choice 1 blocks: a toast confirms it and the same menu position then offers to unblock.
        menu(chat, 1);
        assertNotNull(Drive.toast("拉黑成功"));
        assertEquals("取消拉黑", menuLabel(chat, 1));
        // the list the app fetches when it starts
        Global.dislikeList = null;
        ((RoseApp) app).init();
        // Rerunning the app's start-up fetch must bring back a list holding his id.
        assertNotNull(until(() -> Global.dislikeList != null && Global.dislikeList.contains(id(him))));

        say(chatFromSearch(login(him), her), "还在吗");
        // held back from her; her chat, with no list yet, asks for it itself
        MainActivity main = login(her);
        // With no list loaded, the opened chat must fetch the block list itself, which the label
        // flipping to unblock shows.
        Global.dislikeList = null;
        ChatActivity again = chatFromConversations(main, him);
        shows(again, "在吗");
        // His second message, sent during the block, is not in her local chat.
        assertEquals(List.of("在吗"), contents(new MsgMapper(app).getChat(id(him))));
        assertNotNull(until(() -> "取消拉黑".equals(menuLabel(again, 1))));
        menu(again, 1);
        assertNotNull(Drive.toast("取消拉黑成功"));
        assertEquals("拉黑", menuLabel(again, 1));

        say(chatFromSearch(login(him), her), "周末见");
        login(her);
        new MsgService(app).refreshMsg();
        // After unblocking, the next message arrives; the one sent during the block is not in the
        // list even now.
        assertEquals(List.of("在吗", "周末见"), contents(new MsgMapper(app).getChat(id(him))));
    }

    private static List<String> contents(List<Msg> msgs) {
        List<String> texts = new ArrayList<>();
        for (Msg m : msgs) {
            texts.add(m.getContent());
        }
        return texts;
    }

    @Test
    public void aReportByCategoryOrByTextReachesTheService() throws Exception {
        String[] her = signup(R.id.signup_btn_female);
        String[] him = signup(R.id.signup_btn_male);
        assertTrue(new MsgService(app).sayHi(id(her)));
        ChatActivity chat = chatFromConversations(login(her), him);
        // Choice 0 opens the first report step; each step finishes itself as it starts the next.
        menu(chat, 0);
        Report1Activity step1 = open(Report1Activity.class, started(chat));
        click(step1, R.id.report_step1_btn_report);
        assertTrue(step1.isFinishing());
        Report2Activity step2 = open(Report2Activity.class, started(step1));
        // Picking a category reports at once and closes the step with the success toast.
        click(step2, R.id.report_step2_btn_sell_and_ads);
        assertNotNull(Drive.toast(app.getString(R.string.report_success)));
        assertTrue(step2.isFinishing());

        menu(chat, 0);
        step1 = open(Report1Activity.class, started(chat));
        click(step1, R.id.report_step1_btn_report);
        step2 = open(Report2Activity.class, started(step1));
        click(step2, R.id.report_step2_btn_other);
        Report3Activity step3 = open(Report3Activity.class, started(step2));
        click(step3, R.id.report_step3_btn_save);
        assertNotNull(Drive.toast(app.getString(R.string.content_can_not_empty)));
        // Seven characters padded with spaces are refused as shorter than 15, after an empty text
        // was refused.
        type(step3, R.id.report_step3_et_content, "  他一直向我借钱  ");
        click(step3, R.id.report_step3_btn_save);
        assertNotNull(Drive.toast(app.getString(R.string.content_may_not_be_less_than_15_words)));
        // The operator's last report line is still the category one, so a refused text is not
        // sent.
        assertTrue(Drive.operator("reports").endsWith(her[0] + " -> " + him[0] + ": 推销；广告"));
        // Eighteen characters are accepted and sent as the reason, in the form reporter ->
        // reported: text.
        type(step3, R.id.report_step3_et_content, "他一直向我借钱，还说要带我投资赚大钱");
        click(step3, R.id.report_step3_btn_save);
        assertNotNull(Drive.toast(app.getString(R.string.report_success)));
        assertTrue(step3.isFinishing());
        assertTrue(Drive.operator("reports").endsWith(her[0] + " -> " + him[0] + ": 他一直向我借钱，还说要带我投资赚大钱"));
    }

    @Test
    public void afterBootPollingFetchesNotifiesInTheBackgroundAndRefreshesInFront() throws Exception {
        String[] her = signup(R.id.signup_btn_female);
        signup(R.id.signup_btn_male);
        assertTrue(new MsgService(app).sayHi(id(her)));
        Intent main = loginOnly(her);
        PushSet push = MyProfile.getPushSet(app);
        // Hours 0 to 23 keep the time window from blocking a notification whenever the test runs.
        push.setTimeFrom(0);
        push.setTimeTo(23);
        MyProfile.setPushSet(app, push);

        // a reboot wipes the alarms and starts a new process; the boot broadcast sets the polling again, every 5 s
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clearing all alarms first means the one checked below can only come from the boot
        // broadcast.
        alarmManager.cancelAll();
        MyProfile.setLastAlarm(1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The repeat interval is read from the alarm the broadcast scheduled.
        assertEquals(5000, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());

        // no network: the service does nothing
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = net.getActiveNetworkInfo();
        // The connectivity broadcast updates NetReceiver.available, which the service checks
        // before fetching.
        shadowOf(net).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NetReceiver.available);
        alarm();
        // Nothing was fetched while offline.
        assertEquals(0, new MsgMapper(app).selectCount());

        // network back, the app in the background: his hello is fetched and notified, with sound
        shadowOf(net).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetReceiver.available);
        alarm();
        // Online, the hello is fetched and left unread, and since no activity is on top it is
        // notified with sound.
        assertEquals(1, new MsgMapper(app).selectUnreadCount());
        Notification n = notifications().get(0);
        assertEquals("男嘉宾给您发来了一条新消息", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);

        // in front, on the messages tab: the conversations and the badge follow, with no notification
        MainActivity front = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        click(front, R.id.msglayout);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front.getComponentName();
        // Reporting MainActivity as the top task makes the service treat the app as in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        ListView list = front.findViewById(R.id.msg_info_list);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // The approval adds a service message, so a second conversation appears.
        approveIdentity(her[0]);
        alarm();
        assertNotNull(until(() -> list.getAdapter().getCount() == 2));
        // The badge is the second child of the wrapper BadgeView puts around the tab, after the
        // tab itself; it counts the two conversations.
        assertEquals("2", ((TextView) ((ViewGroup) front.findViewById(R.id.msglayout).getParent()).getChildAt(1)).getText().toString());
        // In front, the list and badge change but nothing is notified.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushSettingsAreStoredAndTheServiceObeysThem() throws Exception {
        String[] her = signup(R.id.signup_btn_female);
        signup(R.id.signup_btn_male);
        assertTrue(new MsgService(app).sayHi(id(her)));
        loginOnly(her);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        PushSetActivity push = Robolectric.buildActivity(PushSetActivity.class).setup().get();
        // Defaults: 07:00 to 23:00, notifications on with sound, no vibration.
        assertEquals("07:00 - 23:00", ((TextView) push.findViewById(R.id.push_set_tv_time)).getText().toString());
        CheckBox open = push.findViewById(R.id.push_set_cb_switch);
        CheckBox sound = push.findViewById(R.id.push_set_cb_sound);
        CheckBox vibrate = push.findViewById(R.id.push_set_cb_vibrate);
        assertTrue(open.isChecked() && sound.isChecked() && !vibrate.isChecked());
        sound.performClick();
        vibrate.performClick();
        // the same hour picked twice becomes an hour's range
        hours(push, hour, hour);
        SharedPreferences prefs = app.getSharedPreferences(Global.PREFS_NAME, 0);
        // Picking hour h twice stores h to h + 1, but 23 twice stores 22 to 23, since 23 is the
        // last hour.
        assertEquals(hour < 23 ? hour : 22, prefs.getInt("push_set_time_from", -1));
        assertEquals(hour < 23 ? hour + 1 : 23, prefs.getInt("push_set_time_to", -1));
        assertFalse(prefs.getBoolean("push_set_sound", true));
        assertTrue(prefs.getBoolean("push_set_vibrate", false));
        // The next notification follows the new choice: vibration only.
        alarm();
        assertEquals(Notification.DEFAULT_VIBRATE, notifications().get(0).defaults);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // switched off, once cancelled, then confirmed: kept, and nothing is notified
        open.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the switch-off dialog leaves the switch on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.isChecked());
        open.performClick();
        Drive.confirmDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Once off, sound is unchecked and vibration disabled, and a newly opened settings screen
        // reads the switch as off.
        assertFalse(open.isChecked() || sound.isChecked() || vibrate.isEnabled());
        assertFalse(((CheckBox) Robolectric.buildActivity(PushSetActivity.class).setup().get()
                .findViewById(R.id.push_set_cb_switch)).isChecked());
        // A message is still fetched while switched off, only not notified.
        newMessage(her);
        assertEquals(0, notifications().size());

        // on again, with hours picked the wrong way round and without this hour: nothing notified
        open.performClick();
        // Both hours are picked so that the current hour falls outside the range: at 10 they are 9
        // and 8, at 1 they are 3 and 2.
        int from = hour >= 2 ? hour - 1 : hour + 2;
        int to = hour >= 2 ? hour - 2 : hour + 1;
        hours(push, from, to);
        // The screen puts the hours back in order, so 9 and 8 show as 08:00 - 09:00.
        assertEquals(String.format("%02d:00 - %02d:00", to, from),
                ((TextView) push.findViewById(R.id.push_set_tv_time)).getText().toString());
        newMessage(her);
        assertEquals(0, notifications().size());
    }

    /** Picks the hours in the push settings' time dialog and confirms. */
    private static void hours(PushSetActivity push, int from, int to) {
        click(push, R.id.push_set_rlyt_time);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.push_set_sp_time_from)).setSelection(from);
        ((Spinner) dialog.findViewById(R.id.push_set_sp_time_to)).setSelection(to);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new message for her, fetched by the next alarm a while after the last fetch. */
    private void newMessage(String[] her) throws Exception {
        // Counting before and after makes sure the alarm fetched exactly one new message.
        int held = new MsgMapper(app).selectCount();
        approveIdentity(her[0]);
        MyProfile.setLastGetMsg(app, 0L); // the last fetch long ago, as after a quarter minute
        alarm();
        assertEquals(held + 1, new MsgMapper(app).selectCount());
    }

    /** The operator passes the user's identity check as if an ID photo had been sent. */
    private static String approveIdentity(Object userId) {
        // Marks the identity photo as sent, then approves it; the second command's reply is
        // returned.
        Drive.operator("inte " + userId + " identity 2");
        return Drive.operator("approve identity " + userId);
    }
}
