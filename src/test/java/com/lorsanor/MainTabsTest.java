/*
 * Drives the main screen and its four tabs end to end under Robolectric. Accounts are made with
 * Drive.signup, and the app is entered through WelcomeActivity or LoginActivity, so MainActivity
 * receives the intent the app itself builds. In each test the account signed up last is the one
 * the launch uses, which the lucky and search tests confirm by listing only users of the other
 * sex. Results are read from views, adapter rows and the static lists the fragments expose, and
 * Drive.until waits for what the app loads in the background. Service calls such as
 * MsgService.sayHi and FollowService.add act for whichever account signed up or logged in last.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.type;
import static com.lorsanor.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.data.MsgMapper;
import com.lorsanor.domain.Contact;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.service.FollowService;
import com.lorsanor.service.MsgService;
import com.lorsanor.service.SearchService;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.SearchConditionActivity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.ui.fragment.LuckyFragment;
import com.lorsanor.ui.fragment.MsgFollowFragment;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.ui.view.BadgeView;
import com.lorsanor.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The main screen and its tabs: lucky, search and its filters, messages (conversations, follows, notices), the own card. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * The text colour of the selected tab's label; the tab test expects exactly one label to carry
     * it at a time.
     */
    private static final int PICKED = Color.parseColor("#ae28e5");
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Drive.start hands back the application, which later supplies strings, shared preferences
        // and the context for services.
        app = Drive.start();
        // Global's private static sMsgMaxId is set back to 0 by reflection before each test,
        // because a static value would otherwise carry over from an earlier test in the same class
        // loader.
        Field f = Global.class.getDeclaredField("sMsgMaxId");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    /** Quick sign-up at this age with the sex button given; returns {user id, user name, password}. */
    private String[] signup(int sexButton, int age) throws Exception {
        // sexButton is the id of a button on the sign-up screen, such as R.id.signup_btn_female.
        // In the returned array, user[0] is numeric and is parsed by id().
        return Drive.signup(sexButton, age);
    }

    private static void choose(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idling the main looper lets the work queued by the new selection run before the caller
        // reads what the screen stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Converts the first element of a signup result, the user id string, to an int for comparing
     * with ids from lists and intents.
     */
    private static int id(String[] user) {
        return Integer.parseInt(user[0]);
    }

    /** The app started from the launcher with the stored account, up to the main screen. */
    private MainActivity launch() throws Exception {
        // MyProfile is cleared so that each call behaves like a fresh start of the app. The search
        // test relies on this when the relaunched app no longer remembers a hello it sent.
        MyProfile.clear();
        return main(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    /** Log-in with the user's name and password; returns what the launch then opens, the main screen. */
    private Intent login(String[] user) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, user[1]);
        type(login, R.id.login_passwrod, user[2]);
        click(login, R.id.login_btn_login);
        // The login screen's started intent is fed to WelcomeActivity, and the screen that
        // WelcomeActivity then starts must be MainActivity.
        Intent main = started(Robolectric.buildActivity(WelcomeActivity.class, started(login)).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    private MainActivity loginAs(String[] user) throws Exception {
        return Robolectric.buildActivity(MainActivity.class, login(user)).setup().get();
    }

    /**
     * Shared by launch: whatever the welcome screen starts must be the main screen, which is then
     * built from that very intent.
     */
    private MainActivity main(Activity welcome) throws Exception {
        Intent main = started(welcome);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View v, int id) {
        // Returns the resource id the ImageView's drawable was made from, so icons can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View row(AdapterView<?> list, int position) {
        // Passing a null convertView makes the adapter build a fresh row each time. Clicks on a
        // returned row therefore reach that row's own listeners, not a view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static BadgeView badge(MainActivity main) {
        // The badge is found by position, as the second child of the parent of the messages tab
        // layout, so any change to that layout's child order breaks this lookup.
        return (BadgeView) ((ViewGroup) main.findViewById(R.id.msglayout).getParent()).getChildAt(1);
    }

    private static List<Integer> ids(List<UserInfo> users) {
        List<Integer> ids = new ArrayList<>();
        for (UserInfo u : users) {
            ids.add(u.getUserId());
        }
        return ids;
    }

    @Test
    public void mainScreenSwitchesTabsFetchesFeelingAndFollowsAndCountsUnread() throws Exception {
        String[] her = signup(R.id.signup_btn_female, 23);
        String[] him = signup(R.id.signup_btn_male, 27);
        // as him: a monologue sent for review, a follow, a hello
        assertEquals(0, ProfileNet.uptFeeling(app, id(him), "想认识一个真诚的人"));
        assertTrue(new FollowService(app).add(id(her)));
        assertTrue(new MsgService(app).sayHi(id(her)));

        MainActivity main = launch();
        // Launching shows an alert dialog titled "上传照片" before anything else is checked.
        assertEquals("上传照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The monologue and the follow are only known to the server until the main screen fetches
        // them into MyProfile, so the test waits for both.
        assertNotNull(until(() -> "想认识一个真诚的人".equals(MyProfile.getFeeling(app).getNewContent())));
        assertNotNull(until(() -> MyProfile.getFollows(app).contains(id(her))));

        int[][] tabs = {{R.id.luckylayout, R.id.fragmentlucky, R.id.menu_tv_lucky},
                {R.id.searchlayout, R.id.fragmentsearch, R.id.menu_tv_search},
                {R.id.msglayout, R.id.fragmentmsg, R.id.menu_tv_msg},
                {R.id.morelayout, R.id.fragmentmore, R.id.menu_tv_more}};
        // The order search, messages, more, lucky enters every tab from another tab. Lucky, shown
        // at start, is entered last, so its selection is a real switch.
        for (int[] tab : new int[][]{tabs[1], tabs[2], tabs[3], tabs[0]}) {
            click(main, tab[0]);
            shadowOf(Looper.getMainLooper()).idle();
            for (int[] other : tabs) {
                // other == tab compares array rows by reference, so for each click exactly one
                // fragment is shown and exactly one label has the picked colour.
                assertEquals(other == tab, !main.getSupportFragmentManager().findFragmentById(other[1]).isHidden());
                assertEquals(other == tab, ((TextView) main.findViewById(other[2])).getCurrentTextColor() == PICKED);
            }
        }

        // his own hello is stored read: no badge
        assertNotNull(until(() -> new MsgMapper(app).selectCount() == 1));
        // A second MainActivity built with no intent reads the same local store, and its badge
        // stays hidden.
        assertEquals(View.GONE, badge(Robolectric.buildActivity(MainActivity.class).setup().get()).getVisibility());

        // The first back press only shows the press-again toast; the second finishes the activity.
        main.onBackPressed();
        assertNotNull(Drive.toast(app.getString(R.string.press_once_again_exit_program)));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // she has his hello unread
        loginAs(her);
        // After logging in as her, the local store holds his hello as unread, and the badge shows
        // that count as text.
        assertNotNull(until(() -> new MsgMapper(app).selectUnreadCount() == 1));
        BadgeView badge = badge(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void luckyShowsTheOtherSexGivesANewBatchAndOpensOne() throws Exception {
        signup(R.id.signup_btn_male, 25);
        signup(R.id.signup_btn_male, 35);
        String[] her = signup(R.id.signup_btn_female, 22);
        // The previous static list is kept so that until can spot a new batch by identity (!=)
        // rather than by content.
        List<UserInfo> before = LuckyFragment.getData();
        MainActivity main = launch();
        List<UserInfo> batch = until(() -> LuckyFragment.getData() != before ? LuckyFragment.getData() : null);
        assertNotNull(batch);
        // The batch holds at least the two men signed up here and no more than nine users.
        assertTrue(batch.size() >= 2 && batch.size() <= 9);
        for (UserInfo u : batch) {
            assertEquals(1, u.getSex().intValue());
        }
        assertFalse(ids(batch).contains(id(her)));
        AdapterView<?> grid = main.findViewById(R.id.lucky_gv_user);
        assertEquals(batch.size(), grid.getAdapter().getCount());
        View first = row(grid, 0);
        assertEquals(app.getString(R.string.male), text(first, R.id.lucky_tv_nickname));
        // Rows with no nickname show the sex label, and the info line is the age followed by "岁
        // 广东".
        assertEquals(batch.get(0).getAge() + "岁 广东", text(first, R.id.lucky_tv_info));

        click(main, R.id.lucky_btn_new);
        assertNotNull(until(() -> LuckyFragment.getData() != batch));

        // Opening a user passes the list it came from and the row index: src is 0 from lucky, 1
        // from search and 3 from follows, and idx is the position, 1 here.
        grid.performItemClick(row(grid, 1), 1, 1);
        Intent profile = started(main);
        assertEquals(ProfileInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(0, profile.getIntExtra("src", -1));
        assertEquals(1, profile.getIntExtra("idx", -1));
    }

    @Test
    public void searchListsTheServersUsersSaysHiOnceAndOpensOne() throws Exception {
        String[] older = signup(R.id.signup_btn_female, 30);
        String[] younger = signup(R.id.signup_btn_female, 20);
        signup(R.id.signup_btn_male, 28);
        MainActivity main = launch();
        click(main, R.id.searchlayout);
        ListView list = main.findViewById(R.id.search_list_user);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2));
        // newest first
        assertEquals(List.of(id(younger), id(older)), ids(SearchFragment.getData()).subList(0, 2));
        View row = row(list, 1);
        assertEquals(app.getString(R.string.female), text(row, R.id.search_tv_nickname));
        // Row 1 is the 30-year-old. Fields she never filled show "保密", and her unset height shows
        // as 0cm.
        assertEquals("广东 30岁 保密", text(row, R.id.search_tv_info1));
        assertEquals("0cm 保密", text(row, R.id.search_tv_info2));

        // The first hello succeeds. The second, in the same run, is refused by the app itself with
        // the already-said toast.
        row.findViewById(R.id.search_btn_hello).performClick();
        assertNotNull(Drive.toast(app.getString(R.string.say_hi_success)));
        row.findViewById(R.id.search_btn_hello).performClick();
        assertNotNull(Drive.toast(app.getString(R.string.have_been_say_hi)));
        // the server holds the hello, and refuses another once the app, started again, forgot the first
        new MsgService(app).refreshMsg();
        assertEquals("你好，很高兴认识你！", new MsgMapper(app).getChat(id(older)).get(0).getContent());
        // After a relaunch the app no longer remembers the hello, so the request reaches the
        // server, which refuses it, and the app shows the failure toast.
        main = launch();
        click(main, R.id.searchlayout);
        ListView again = main.findViewById(R.id.search_list_user);
        assertNotNull(until(() -> again.getAdapter() != null && again.getAdapter().getCount() >= 2));
        row = row(again, 1);
        row.findViewById(R.id.search_btn_hello).performClick();
        assertNotNull(Drive.toast(app.getString(R.string.say_hi_fail)));

        again.performItemClick(row, 1, 1);
        Intent profile = started(main);
        assertEquals(ProfileInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("src", -1));
    }

    @Test
    public void searchRowsLabelThePersonalityByTheListedUsersSex() throws Exception {
        String[] him = signup(R.id.signup_btn_male, 30);
        UserInfo named = new UserInfo();
        named.setUserId(id(him));
        named.setNickname("阿强");
        named.setPersonality("0");
        // The nickname only appears in lists after the operator command approves it for this user
        // id.
        assertEquals(0, ProfileNet.uptProfile(app, named));
        Drive.operator("approve nickname " + him[0]);
        signup(R.id.signup_btn_female, 25);
        MainActivity main = launch();
        click(main, R.id.searchlayout);
        ListView list = main.findViewById(R.id.search_list_user);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1));
        View row = row(list, 0);
        assertEquals("阿强", text(row, R.id.search_tv_nickname));
        // The personality value "0" is shown through the male label array, because the listed user
        // is a man.
        assertEquals(app.getResources().getStringArray(R.array.personality_male_value)[0], text(row, R.id.search_tv_personality));
    }

    @Test
    public void searchPagesOnAtTheBottomAndANewListStartsOver() throws Exception {
        // 21 women give two full pages of 10 and a third page of 1 for the man signed up last.
        for (int i = 0; i < 21; i++) {
            signup(R.id.signup_btn_female, 26);
        }
        signup(R.id.signup_btn_male, 30);
        MainActivity main = launch();
        click(main, R.id.searchlayout);
        ListView list = main.findViewById(R.id.search_list_user);
        for (int rows : new int[]{10, 20, 21}) {
            // Each round waits for the row count and for the loading footer to be removed. For 10
            // and 20 rows it then scrolls to the last row, which asks for the next page; at 21
            // rows there is no next page, so it stops.
            assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows
                    && list.getFooterViewsCount() == 0)); // the loading footer gone with the page
            if (rows < 21) {
                list.setSelection(list.getAdapter().getCount() - 1); // scrolled to the bottom
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The first page's ten ids are kept to compare with what a recreated list loads.
        List<Integer> first = ids(SearchFragment.getData()).subList(0, 10);

        // the list's view made anew while the fragment is kept, as in a pager: the first page again, in the new list
        android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
        // A second SearchFragment is added to the same activity, and its public lastId becomes the
        // tenth id once its first page arrives. Because the list is newest first, that is the
        // smallest id on the page.
        SearchFragment search = new SearchFragment();
        fm.beginTransaction().add(android.R.id.content, search).commitNow();
        assertNotNull(until(() -> search.lastId == first.get(9)));
        // Detaching and attaching rebuilds the fragment's view while the fragment object is kept.
        // The new list must load only the first page, and the static data must be reset to it.
        fm.beginTransaction().detach(search).commitNow();
        fm.beginTransaction().attach(search).commitNow();
        ListView fresh = search.getView().findViewById(R.id.search_list_user);
        assertNotNull(until(() -> fresh.getAdapter() != null && fresh.getAdapter().getCount() == 10));
        assertEquals(first, ids(SearchFragment.getData()));
    }

    @Test
    public void searchFiltersAreStoredAndTheListQueriedAgain() throws Exception {
        String[] older = signup(R.id.signup_btn_female, 40);
        String[] younger = signup(R.id.signup_btn_female, 19);
        signup(R.id.signup_btn_male, 30);
        MainActivity main = launch();
        click(main, R.id.searchlayout);
        assertNotNull(until(() -> ids(SearchFragment.getData()).containsAll(List.of(id(older), id(younger)))));

        click(main, R.id.search_btn_condition);
        Intent condition = started(main);
        Activity filters = Robolectric.buildActivity(SearchConditionActivity.class, condition).setup().get();
        // Spinner position 2 is the 18 to 25 range, which the stored age bounds below confirm.
        choose(filters, R.id.search_condition_age, 2); // 18-25
        click(filters, R.id.search_condition_btn_save);
        assertTrue(filters.isFinishing());
        assertEquals(18, app.getSharedPreferences(Global.PREFS_NAME, 0).getInt("query_age_from", 0));
        assertEquals(25, app.getSharedPreferences(Global.PREFS_NAME, 0).getInt("query_age_to", 0));
        // Saving stores every filter, including the location that was left as shown.
        assertEquals(440000, app.getSharedPreferences(Global.PREFS_NAME, 0).getInt("query_location", 0));
        // The finished screen's result is handed to the main activity as the system would deliver
        // it, and the search list is queried again with the new bounds.
        shadowOf(main).receiveResult(condition, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertNotNull(until(() -> ids(SearchFragment.getData()).contains(id(younger))
                && !ids(SearchFragment.getData()).contains(id(older))));

        // leaving by back stores nothing
        click(main, R.id.search_btn_condition);
        filters = Robolectric.buildActivity(SearchConditionActivity.class, started(main)).setup().get();
        // A new location is chosen but the screen is left by its back button, so the stored
        // location keeps its earlier value.
        choose(filters, R.id.search_condition_sp_location, 0); // 北京
        click(filters, R.id.search_condition_btn_back);
        assertTrue(filters.isFinishing());
        assertEquals(440000, app.getSharedPreferences(Global.PREFS_NAME, 0).getInt("query_location", 0));
    }

    /** Users on one page after another, by last_id, for the stored filters. */
    private List<Integer> search(QueryParams q) {
        MyProfile.setQueryParams(app, q);
        List<Integer> found = new ArrayList<>();
        int lastId = 0;
        Map<String, Object> page;
        do {
            page = SearchService.getData(app, lastId);
            // items may be absent on an empty result and is treated as an empty page.
            List<UserInfo> items = (List<UserInfo>) page.get("items");
            List<Integer> ids = items == null ? List.of() : ids(items);
            assertTrue(ids.size() <= 10);
            for (int id : ids) {
                assertTrue("newest first, no repeats", lastId == 0 || id < lastId);
                lastId = id;
            }
            found.addAll(ids);
            assertEquals(lastId, page.get("last_id"));
        } while ((Boolean) page.get("next_page"));
        return found;
    }

    @Test
    public void searchFilterRulesOnTheWire() throws Exception {
        for (int i = 0; i < 10; i++) {
            signup(R.id.signup_btn_female, 26);
        }
        String[] older = signup(R.id.signup_btn_female, 45);
        String[] younger = signup(R.id.signup_btn_female, 21);
        String[] him = signup(R.id.signup_btn_male, 30);
        QueryParams any = new QueryParams();
        // Only the upper bounds are raised; the other fields keep their defaults.
        any.ageTo = 80;
        any.heightTo = 220;
        List<Integer> all = search(any);
        // More than 10 results means the helper crossed at least one page boundary.
        assertTrue(all.size() > 10);
        assertTrue(all.containsAll(List.of(id(older), id(younger))));
        assertFalse("the other sex only", all.contains(id(him)));

        QueryParams q = new QueryParams();
        q.ageFrom = 18;
        q.ageTo = 25;
        q.heightTo = 220;
        q.location = 440000;
        List<Integer> young = search(q);
        assertTrue(young.contains(id(younger)) && !young.contains(id(older)));
        // No signed-up user has this other location value, so nothing comes back.
        q.location = 110000;
        assertEquals(List.of(), search(q));
        q.location = 0;
        // Every sign-up here has height 0, as the "0cm" rows show, so any height range excludes
        // all of them.
        q.heightFrom = 160;
        q.heightTo = 165;
        assertEquals("no height given", List.of(), search(q));
        q.heightFrom = 0;
        q.heightTo = 220;
        // Marriage and income were never set by these accounts, so a value for either excludes
        // everyone.
        q.marriage = 1;
        assertEquals(List.of(), search(q));
        q.marriage = 0;
        q.income = 2;
        assertEquals(List.of(), search(q));
    }

    @Test
    public void conversationsShowUnreadMarksAndOneIsDeleted() throws Exception {
        String[] her = signup(R.id.signup_btn_female, 24);
        String[] first = signup(R.id.signup_btn_male, 26);
        // Each sayHi here is sent by the man signed up just before it.
        assertTrue(new MsgService(app).sayHi(id(her)));
        String[] second = signup(R.id.signup_btn_male, 31);
        assertTrue(new MsgService(app).sayHi(id(her)));

        MainActivity main = loginAs(her);
        click(main, R.id.msglayout);
        ListView list = main.findViewById(R.id.msg_info_list);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        View row = row(list, 0);
        // The newer conversation, from the second man, is listed first, and its info line is
        // region, age and height.
        assertEquals(id(second), ((Contact) list.getAdapter().getItem(0)).getUserId());
        assertEquals("广东 31岁 0cm", text(row, R.id.msg_tv_info));
        // Both rows carry the unread icon, because she has not opened either conversation.
        assertEquals(R.drawable.iv_msg_unread, image(row, R.id.msg_iv_read));
        assertEquals(R.drawable.iv_msg_unread, image(row(list, 1), R.id.msg_iv_read));

        // Deleting asks for confirmation. Once confirmed, the row leaves the list and the chat
        // leaves the local store.
        row.findViewById(R.id.msg_ib_del).performClick();
        Drive.confirmDialog();
        assertNotNull(until(() -> list.getAdapter().getCount() == 1));
        assertEquals(id(first), ((Contact) list.getAdapter().getItem(0)).getUserId());
        assertTrue(new MsgMapper(app).getChat(id(second)).isEmpty());
    }

    @Test
    public void messagesSinceMaxIdOwnOnesReadDeletedOnesGone() throws Exception {
        String[] her = signup(R.id.signup_btn_female, 24);
        String[] first = signup(R.id.signup_btn_male, 26);
        MsgService service = new MsgService(app);
        assertTrue(service.sayHi(id(her)));
        assertFalse("one hello per pair", service.sayHi(id(her)));
        assertFalse("no such user", service.sayHi(99999));
        // A pause of over a second keeps the two hellos' send times apart.
        Thread.sleep(1100);
        String[] second = signup(R.id.signup_btn_male, 31);
        assertTrue(service.sayHi(id(her)));
        // As the second man, the only message on the server for him is his own hello, so
        // refreshMsg reports nothing new.
        assertNull("his own hello is no news", service.refreshMsg());
        // The local store now holds his own hello as its single row, and none of it counts as
        // unread.
        assertEquals(1, new MsgMapper(app).selectCount());
        assertEquals(0, service.getUnreadCount());

        // Only the login flow runs here, with no main screen built; the service now acts for her.
        login(her);
        // Both hellos arrive unread, and refreshMsg hands back one of them, the first man's.
        assertEquals(id(first), service.refreshMsg().getFromUid());
        assertEquals(2, service.getUnreadCount());
        // asked again from the newest send time held, none comes twice
        assertNull(service.refreshMsg());

        // After delete(first) and deleteAll(), the conversations still include the second man,
        // alone.
        service.delete(id(first));
        service.deleteAll();
        List<Contact> left = service.getContact(true);
        assertEquals(1, left.size());
        assertEquals(id(second), left.get(0).getUserId());
    }

    @Test
    public void followedUsersAreListedAndOneOpens() throws Exception {
        String[] a = signup(R.id.signup_btn_male, 29);
        String[] b = signup(R.id.signup_btn_male, 33);
        signup(R.id.signup_btn_female, 25);
        assertTrue(new FollowService(app).add(id(a)));
        assertTrue(new FollowService(app).add(id(b)));

        MainActivity main = launch();
        click(main, R.id.msglayout);
        click(main, R.id.msg_btn_follow);
        ListView list = main.findViewById(R.id.msg_follow_list);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Follows are listed in the order they were made, a before b.
        assertEquals(List.of(id(a), id(b)), ids(MsgFollowFragment.getData()));
        View row = row(list, 1);
        assertEquals(app.getString(R.string.male), text(row, R.id.follow_tv_nickname));
        assertEquals("广东 33岁 0cm", text(row, R.id.follow_tv_info));

        list.performItemClick(row, 1, 1);
        Intent profile = started(main);
        assertEquals(ProfileInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("src", -1));
        assertEquals(1, profile.getIntExtra("idx", -1));

        // both unfollowed meanwhile: back from the profile, the list is empty
        assertTrue(new FollowService(app).cancel(id(a)) && new FollowService(app).cancel(id(b)));
        shadowOf(main).receiveResult(profile, Activity.RESULT_CANCELED, null);
        assertNotNull(until(() -> list.getAdapter().getCount() == 0 && MsgFollowFragment.getData().isEmpty()));
    }

    @Test
    public void systemNoticesComeFromTheOperator() throws Exception {
        signup(R.id.signup_btn_female, 22);
        // An empty notice text gets the usage reply and posts nothing.
        assertEquals("usage: notice TEXT", Drive.operator("notice "));
        assertTrue(Drive.operator("notice 周末有线下联谊活动").endsWith("posted"));
        MainActivity main = launch();
        click(main, R.id.msglayout);
        click(main, R.id.msg_btn_notify);
        ListView list = main.findViewById(R.id.msg_notify_list);
        assertNotNull(until(() -> list.getAdapter() != null));
        View newest = row(list, 0);
        assertEquals("周末有线下联谊活动", text(newest, R.id.msg_notify_item_tv_info));
        // Notice dates are shown to the minute.
        assertTrue(text(newest, R.id.msg_notify_item_tv_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        int shown = list.getAdapter().getCount();

        // the next start asks only for notices after the newest it holds
        Drive.operator("notice 请完善资料");
        ListView again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.msg_notify_list);
        assertNotNull(until(() -> again.getAdapter() != null));
        assertEquals(shown + 1, again.getAdapter().getCount());
        assertEquals("请完善资料", text(row(again, 0), R.id.msg_notify_item_tv_info));
    }

    @Test
    public void moreTabShowsTheOwnCard() throws Exception {
        String[] her = signup(R.id.signup_btn_female, 22);
        MainActivity main = launch();
        click(main, R.id.morelayout);
        View card = main.getWindow().getDecorView();
        assertEquals(app.getString(R.string.female), text(card, R.id.more_tv_nickname));
        assertEquals("ID： " + her[0], text(card, R.id.more_tv_uid));
        // A fresh sign-up shows a completeness of 25%, the non-member icon, and a visible light
        // icon, which the membership tests click to buy a package.
        assertEquals("资料完整度 25%", text(card, R.id.more_tv_complete));
        assertEquals(R.drawable.unmember, image(card, R.id.more_iv_member));
        assertEquals(View.VISIBLE, card.findViewById(R.id.more_tv_light_icon).getVisibility());
        assertEquals(R.drawable.av_female, image(card, R.id.more_iv_avatar));
    }
}
