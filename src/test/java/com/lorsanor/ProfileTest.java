/*
 * Robolectric tests that drive the app's profile screens end to end against the server the app's
 * API URLs point to. Each test first seeds accounts and data through Drive.signup, the app's net
 * and service classes and Drive.operator commands. Where a test then calls launch, the app starts
 * at WelcomeActivity with the account the latest signup left stored, so the viewer there is the
 * last user signed up. Screens are reached by clicking views and opening the intent each click
 * started. Results are checked both on screen and by asking the server directly through server.
 * setUp fills the app field and resets Global's message id before every test, and each launch
 * clears MyProfile's state.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.toast;
import static com.lorsanor.Drive.type;
import static com.lorsanor.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.FollowNet;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.service.FollowService;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.BuyServiceActivity;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.ChooseMateActivity;
import com.lorsanor.ui.FeelingActivity;
import com.lorsanor.ui.IdentityActivity;
import com.lorsanor.ui.IdentityConditionActivity;
import com.lorsanor.ui.IntegrityActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MobileAuthActivity;
import com.lorsanor.ui.MyLifePhotoActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.ProfileUpdateActivity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.ui.fragment.LuckyFragment;
import com.lorsanor.ui.fragment.MsgFollowFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profiles of others and one's own: viewing, follows, editing, monologue, mate criteria, verification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileTest.FileImageView.class)
public class ProfileTest {
    /**
     * The Application Drive.start returns for this test, used for services, resources, the cache
     * folder and permission shadows.
     */
    private Application app;

    /** Legacy graphics decode no picture file through ImageDecoder; here ImageView takes it through BitmapFactory. */
    @Implements(ImageView.class)
    public static class FileImageView extends ShadowView {
        /**
         * The real ImageView behind this shadow, so setImageBitmap below runs the real view code
         * and leaves a drawable the tests can inspect.
         */
        @RealObject
        private ImageView view;

        /**
         * Replaces ImageView.setImageURI for every ImageView in these tests, as the class-level
         * Config registers this shadow.
         */
        @Implementation
        protected void setImageURI(Uri uri) {
            // A null URI leaves the view's current image as it is.
            if (uri != null) {
                // Only the URI's path is read, so this serves file URIs such as Uri.fromFile
                // gives; BitmapFactory.decodeFile yields null for a path it cannot decode.
                view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
            }
        }
    }

    /**
     * Runs before each test, so every test gets a freshly started app from Drive.start.
     */
    @Before
    public void setUp() throws Exception {
        app = Drive.start();
        // Global's message id is static, so it is set back to 0 here and each test's message
        // fetches start from the first message rather than from an id an earlier test left.
        Field f = Global.class.getDeclaredField("sMsgMaxId");
        f.setAccessible(true);
        // The target object is null because the field is static.
        f.set(null, 0L);
    }

    /** Quick sign-up at this age with the sex button given, as on a device of one's own; returns the user id. */
    private int signup(int sexButton, int age) throws Exception {
        // Drive.signup returns strings whose first element is the new user's id; parseInt fails if
        // that element is not a whole number.
        return Integer.parseInt(Drive.signup(sexButton, age)[0]);
    }

    /**
     * An Activity as screen finds the spinner among its views; anything else, null included, looks
     * in the dialog shown last. The main looper is then idled so callbacks posted by the selection
     * run before the caller reads the result.
     */
    private static void choose(Object screen, int spinner, int position) {
        Spinner s = screen instanceof Activity ? ((Activity) screen).findViewById(spinner)
                : ShadowDialog.getLatestDialog().findViewById(spinner);
        s.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app started from the launcher with the stored account, up to the main screen. */
    private MainActivity launch() throws Exception {
        // MyProfile's held state is cleared so each launch builds it anew, as a cold start of the
        // app would, even when a test launches twice.
        MyProfile.clear();
        // The welcome screen must hand over to MainActivity; the assert fails with the class name
        // of any other screen it started instead.
        Intent main = started(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is built with the welcome screen's own intent, so any extras it carried
        // reach the main screen.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Opens the screen this intent starts, checking which one it is. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent must be explicit; an intent without a component would throw here rather than
        // fail the assert.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A row of the More tab tapped; returns the screen it opens. */
    private static Intent more(MainActivity main, int row) throws Exception {
        // The More tab is shown first so the row's view is reachable, then the row is clicked and
        // the intent it started is returned.
        click(main, R.id.morelayout);
        click(main, row);
        return started(main);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        // getCreatedFromResId gives the resource id the drawable was built from, so results
        // compare against R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the stand-in answers to one call, as the app's own HTTP helper sends it. */
    private static JSONObject server(String api, Object... params) {
        // params alternate name and value, e.g. server("get_album", "user_id", 7, "self", 0)
        // builds {user_id=7, self=0}; an odd count throws at params[i + 1], and a name that is not
        // a String throws on the cast.
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1]);
        }
        // The reply is fetched with the app's own HttpHelper at URL_API plus the api path and
        // parsed by CommonUtils.convertResp, so it reads exactly as the app would read it.
        return CommonUtils.convertResp(new HttpHelper().getHtml(Constant.URL_API + api, p, null));
    }

    /** A picture of this size, as a camera or the gallery leaves one. */
    private static File picture(File file, int width, int height) throws Exception {
        // A blank ARGB_8888 bitmap filled with one opaque colour, so the file decodes to a real
        // image of the asked size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        file.getParentFile().mkdirs(); // as the camera branch makes the app's tmp folder
        // try-with-resources closes the stream before the file is returned, so readers see the
        // whole JPEG at quality 90.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A life photo sent as MyLifePhotoActivity sends it. */
    private boolean uploadPhoto(int userId) throws Exception {
        // The form fields match the app's upload: user_id as a string and the picture as the part
        // named data, typed image/jpeg.
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(userId));
        // Every call writes the same life.jpg in the cache folder, overwriting the previous one
        // before posting it.
        File f = picture(new File(app.getCacheDir(), "life.jpg"), 320, 240);
        return SocketHttpHelper.post(Constant.URL_UPLOAD_PHOTO, p, new FormFile(f, "data", "image/jpeg"));
    }

    @Test
    public void profileShowsTheUsersFieldsPhotosAndCriteriaAndNextFetchesTheNextPage() throws Exception {
        // She signs up first; ten other women and then the viewing man follow, so she is left off
        // the first search page.
        int her = signup(R.id.signup_btn_female, 24);
        UserInfo fields = new UserInfo();
        fields.setUserId(her);
        fields.setNickname("小雨");
        fields.setHeight(165);
        fields.setEducation(4);
        fields.setHobby("0,3");
        // uptProfile answers 0 when the server accepted the fields.
        assertEquals(0, ProfileNet.uptProfile(app, fields));
        // Her first photo is uploaded before the operator approves photos, so this is the one that
        // becomes visible.
        assertTrue(uploadPhoto(her));
        ChooseMate cm = new ChooseMate();
        cm.setAgeFrom(25);
        cm.setAgeTo(35);
        cm.setLocation(110000);
        cm.setHeightFrom(170);
        cm.setHeightTo(185);
        cm.setEducation(4);
        cm.setIncome(3);
        assertTrue(new ChooseMateService(app).set(cm));
        Drive.operator("approve photos " + her);
        // Uploaded after the approval, this photo stays pending, so the profile should list one
        // photo, not two.
        assertTrue("waits for review, unseen by others", uploadPhoto(her));
        Drive.operator("approve nickname " + her);
        // Sets her mobile mark to 1, which the mobile icon checked below reflects.
        Drive.operator("inte " + her + " mobile 1");
        for (int i = 0; i < 10; i++) {
            signup(R.id.signup_btn_female, 30);
        }
        // The man signed up last is the account launch opens.
        signup(R.id.signup_btn_male, 28);

        // the last of the first search page, then "next" asks for the second page: her
        MainActivity main = launch();
        click(main, R.id.searchlayout);
        ListView list = main.findViewById(R.id.search_list_user);
        // The first page must hold exactly ten users, the ten 30-year-old women, before one is
        // tapped.
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10));
        // Position 9 is the last row of that first page; the same number is passed as the position
        // and as the id.
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, started(main));
        // The opened profile is one of the ten, so its age reads 30.
        assertEquals("30岁", text(profile, R.id.profile_info_tv_age));
        // Stepping past the page's last user makes the screen fetch the next page, whose first
        // user is her.
        click(profile, R.id.profile_info_btn_next);
        assertNotNull(until(() -> "小雨".equals(text(profile, R.id.profile_info_tv_nickname))));
        assertEquals("24岁", text(profile, R.id.profile_info_tv_age));
        assertEquals("165cm", text(profile, R.id.profile_info_tv_height));
        // Location and marriage were never set here, so these show what her sign-up left.
        assertEquals("广东", text(profile, R.id.profile_info_tv_location));
        assertEquals("本科", text(profile, R.id.profile_info_tv_education));
        assertEquals("保密", text(profile, R.id.profile_info_tv_marriage));
        // Hobby "0,3" shows two labels, each followed by a space, hence the trailing space.
        assertEquals("旅游 阅读 ", text(profile, R.id.profile_info_tv_hobby));
        assertTrue(shown(profile, R.id.profile_info_iv_inte_mobile));
        // Only the mobile mark was set, so the photo mark and the VIP icon stay hidden.
        assertFalse(shown(profile, R.id.profile_info_iv_inte_photo));
        assertFalse(shown(profile, R.id.profile_info_iv_vip));
        // Her criteria arrive in a separate load, so the test waits for the first field before
        // reading the rest.
        assertNotNull(until(() -> "25-35岁".equals(text(profile, R.id.profile_info_choose_mate_tv_age))));
        assertEquals("北京", text(profile, R.id.profile_info_choose_mate_tv_place));
        assertEquals("170-185cm", text(profile, R.id.profile_info_choose_mate_tv_height));
        assertEquals("本科", text(profile, R.id.profile_info_choose_mate_tv_education));
        assertEquals("5000-10000元", text(profile, R.id.profile_info_choose_mate_tv_income));
        // her one approved life photo, loaded from the stand-in
        LinearLayout photos = profile.findViewById(R.id.profile_info_ll_life_photo);
        // Two children: her single approved photo at index 1 and one other view at index 0; the
        // photo counts only once its bitmap has loaded.
        assertNotNull(until(() -> photos.getChildCount() == 2
                && ((ImageView) photos.getChildAt(1)).getDrawable() instanceof BitmapDrawable));
        assertFalse(shown(profile, R.id.profile_info_ll_without_photo));
    }

    @Test
    public void nextToAUserWithoutAvatarOrPersonalityShowsNoneOfThePreviousUsers() throws Exception {
        // This first 25-year-old woman gets neither personality nor avatar, and is the user "next"
        // moves to.
        signup(R.id.signup_btn_female, 25);
        int her = signup(R.id.signup_btn_female, 25);
        UserInfo fields = new UserInfo();
        fields.setUserId(her);
        // Personality "0" is one entry, shown below as a single label with a trailing space.
        fields.setPersonality("0");
        assertEquals(0, ProfileNet.uptProfile(app, fields));
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(her));
        File face = picture(new File(app.getCacheDir(), "face.jpg"), 200, 200);
        // Her avatar is uploaded the same way as a life photo, to the avatar URL.
        assertTrue(SocketHttpHelper.post(Constant.URL_UPLOAD_AVATAR, p, new FormFile(face, "data", "image/jpeg")));
        signup(R.id.signup_btn_male, 28);
        MainActivity main = launch();
        click(main, R.id.searchlayout);
        ListView list = main.findViewById(R.id.search_list_user);
        // At least two users are needed so that "next" has somewhere to go.
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        // Position 0 must be her, the woman with avatar and personality, for the checks below to
        // hold.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, started(main));
        ImageView avatar = profile.findViewById(R.id.profile_info_iv_avatar);
        assertEquals("温柔 ", text(profile, R.id.profile_info_tv_personality));
        assertNotNull(until(() -> avatar.getDrawable() instanceof BitmapDrawable));
        click(profile, R.id.profile_info_btn_next);
        // After "next" the personality text is empty and the avatar has no drawable, so nothing of
        // her remains on the next user's page.
        assertEquals("", text(profile, R.id.profile_info_tv_personality));
        assertEquals(null, avatar.getDrawable());
    }

    @Test
    public void fromTheLuckyBatchOneAsksForPhotosSaysHiAndIsSentToBuyAServiceToWrite() throws Exception {
        signup(R.id.signup_btn_female, 26);
        int him = signup(R.id.signup_btn_male, 29);
        // The current list object is kept to tell when the launch has loaded a new batch.
        List<UserInfo> before = LuckyFragment.getData();
        MainActivity main = launch();
        // until returns the value once it is not null, here the batch list as soon as it is a
        // different object from before.
        List<UserInfo> batch = until(() -> LuckyFragment.getData() != before ? LuckyFragment.getData() : null);
        // If every user in the batch is verified or has photos, idx runs past the end and
        // batch.get throws.
        int idx = 0; // the first in the batch neither verified (another test's) nor with life photos
        // Identity 20 marks a verified user, as the identity test at the end of this class shows;
        // the album is asked with self 0, so only photos others can see count.
        while (Integer.valueOf(20).equals(batch.get(idx).getIdentity()) || server("get_album", "user_id", batch.get(idx).getUserId(), "self", 0).optJSONObject("data")
                .optJSONArray("items").length() > 0) {
            idx++;
        }
        int her = batch.get(idx).getUserId();
        AdapterView<?> grid = main.findViewById(R.id.lucky_gv_user);
        // The grid position and id are both idx, matching the user chosen above.
        grid.performItemClick(grid.getAdapter().getView(idx, null, grid), idx, idx);
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, started(main));
        assertEquals(batch.get(idx).getAge() + "岁", text(profile, R.id.profile_info_tv_age));
        // The no-photo panel appears only after her album has loaded, so the test waits for it.
        assertNotNull(until(() -> shown(profile, R.id.profile_info_ll_without_photo)));

        click(profile, R.id.profile_info_ll_without_photo);
        // The first request for photos succeeds; the second is refused with the already-invited
        // message.
        assertNotNull(toast(app.getString(R.string.request_success)));
        click(profile, R.id.profile_info_ll_without_photo);
        assertNotNull(toast(app.getString(R.string.have_been_invited)));
        // The request arrives as her newest message, so the last item is read.
        JSONArray hers = server("msg/get", "user_id", her, "max_id", 0).optJSONObject("data").optJSONArray("items");
        JSONObject asked = hers.optJSONObject(hers.length() - 1);
        assertEquals(him, asked.optInt("from_uid"));
        assertTrue(asked.optString("content").contains("生活照"));
        // A request made directly to the server after the screen's one answers with ret_code 2.
        assertEquals("asked once only", 2, server("msg/to_photo", "user_id", him, "contact_id", her).optInt("ret_code"));

        // Saying hi follows the same rule: it succeeds once, and the second tap shows the
        // already-said-hi message.
        click(profile, R.id.profile_info_btn_say_hi);
        assertNotNull(toast(app.getString(R.string.say_hi_success)));
        click(profile, R.id.profile_info_btn_say_hi);
        assertNotNull(toast(app.getString(R.string.have_been_say_hi)));

        // neither is a member or verified
        click(profile, R.id.profile_info_btn_msg);
        // Writing to her opens BuyServiceActivity rather than the chat, since neither is a member
        // or verified.
        Intent write = started(profile);
        assertEquals(BuyServiceActivity.class.getName(), write.getComponent().getClassName());

        // "next" steps through the batch, then fetches another
        for (int i = idx; i < batch.size(); i++) {
            assertEquals(batch, ReflectionHelpers.getField(profile, "data"));
            click(profile, R.id.profile_info_btn_next);
        }
        // The screen's data field must become another list object once the batch has been stepped
        // past.
        assertNotNull(until(() -> ReflectionHelpers.getField(profile, "data") != batch));
    }

    @Test
    public void aVerifiedUserFromTheFollowListCanBeWrittenToAndHerAvatarInTheChatOpensHerProfile() throws Exception {
        int her = signup(R.id.signup_btn_female, 27);
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(her));
        File id = picture(new File(app.getCacheDir(), "id.jpg"), 400, 300);
        assertTrue(SocketHttpHelper.post(Constant.URL_UPLOAD_IDENTITY, p, new FormFile(id, "data", "image/jpeg")));
        // Drive.operator answers with a line stating what it did, checked here to be sure the
        // approval took place.
        assertEquals("identity of " + her + " approved", Drive.operator("approve identity " + her));
        int him = signup(R.id.signup_btn_male, 31);
        // The service acts for the account signed up last, him, so he now follows her.
        assertTrue(new FollowService(app).add(her));
        // She asks him for photos, which leaves a message from her in the chat opened below, so
        // the chat has a line to tap.
        assertEquals(0, server("msg/to_photo", "user_id", her, "contact_id", him).optInt("ret_code"));

        MainActivity main = launch();
        click(main, R.id.msglayout);
        click(main, R.id.msg_btn_follow);
        ListView list = main.findViewById(R.id.msg_follow_list);
        // The follow list must hold exactly one user, her.
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, started(main));
        assertEquals(her, MsgFollowFragment.getData().get(0).getUserId().intValue());
        // Her approved identity shows both the VIP icon and the identity mark.
        assertTrue(shown(profile, R.id.profile_info_iv_vip));
        assertTrue(shown(profile, R.id.profile_info_iv_inte_identity));
        // Opened from the follow list, the profile has no "next" button.
        assertFalse(shown(profile, R.id.profile_info_btn_next));

        click(profile, R.id.profile_info_btn_msg);
        // Being verified, she can be written to directly, so the message button opens the chat
        // this time.
        ChatActivity chat = open(ChatActivity.class, started(profile));
        ListView lines = chat.findViewById(R.id.chat_lv);
        assertNotNull(until(() -> lines.getAdapter() != null && lines.getAdapter().getCount() > 0));
        // The first chat line is her message; tapping its avatar opens her profile.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chat_iv_avatar).performClick();
        Intent hers = started(chat);
        ProfileInfoActivity fromChat = open(ProfileInfoActivity.class, hers);
        // Waits for the profile to load, then checks that this profile, opened from the chat,
        // hides the message button.
        assertNotNull(until(() -> "27岁".equals(text(fromChat, R.id.profile_info_tv_age))));
        assertFalse(shown(fromChat, R.id.profile_info_btn_msg));
    }

    @Test
    public void followAndUnfollowChangeWhatTheServerAndTheFollowTabHold() throws Exception {
        int a = signup(R.id.signup_btn_male, 30);
        int b = signup(R.id.signup_btn_male, 32);
        // The last signup, me, is the account the FollowService calls act for.
        int me = signup(R.id.signup_btn_female, 25);
        FollowService follows = new FollowService(app);
        assertTrue(follows.add(a));
        assertTrue(follows.add(b));
        // Following a and b and then cancelling a leaves only b.
        assertTrue(follows.cancel(a));
        // The server's follow list reads as a JSON array of ids, here only b.
        assertEquals("[" + b + "]", FollowNet.getByCloud(app, me).toString());
        // Following oneself and an id the server has no user for both fail.
        assertFalse("oneself", follows.add(me));
        assertFalse("no such user", follows.add(99999));

        MainActivity main = launch();
        click(main, R.id.msglayout);
        click(main, R.id.msg_btn_follow);
        ListView list = main.findViewById(R.id.msg_follow_list);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals(b, MsgFollowFragment.getData().get(0).getUserId().intValue());
        // The follow tab and MyProfile's stored follows both hold b alone after the launch.
        assertEquals(Arrays.asList(b), MyProfile.getFollows(app));

        assertTrue(follows.cancel(b));
        // Cancelling b empties the server's list.
        assertEquals(0, FollowNet.getByCloud(app, me).length());
        launch();
        // After a new launch the stored follows follow the server and become empty.
        assertNotNull(until(() -> MyProfile.getFollows(app).isEmpty()));
    }

    @Test
    public void editingTheProfileSendsTheChangedFieldsWhichTheServerAndTheMoreCardThenHold() throws Exception {
        int me = signup(R.id.signup_btn_female, 26);
        // The app is launched before the change below, so the edit screen starts from her profile
        // without the new job.
        MainActivity main = launch();
        // another device of hers changed her job meanwhile
        UserInfo job = new UserInfo();
        job.setUserId(me);
        job.setJob(3);
        // The job changed by another device of hers; the save below sends only fields changed on
        // the screen, so this 3 survives on the server.
        assertEquals(0, ProfileNet.uptProfile(app, job));

        Intent request = more(main, R.id.more_rlyt_my_life_profile);
        ProfileUpdateActivity edit = open(ProfileUpdateActivity.class, request);
        click(edit, R.id.profile_update_rlyt_nickname);
        // The nickname is typed into the dialog the row opened, then confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.profile_update_ev_nickname)).setText("小雨");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(edit, R.id.profile_update_rlyt_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the server holds 1996-05-20.
        date.updateDate(1996, 4, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        click(edit, R.id.profile_update_rlyt_place);
        // Province position 1 is stored as 310000, as checked below.
        choose(null, R.id.profile_update_sp_province, 1); // 上海
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each row holds the row to click, the spinner its dialog shows and the position to pick;
        // e.g. height position 26 is expected to be stored as 165 and weight position 4 as 50.
        int[][] spinners = {{R.id.profile_update_rlyt_nation, R.id.profile_update_sp_nation, 1},
                {R.id.profile_update_rlyt_height, R.id.profile_update_sp_height, 26},
                {R.id.profile_update_rlyt_weight, R.id.profile_update_sp_weight, 4},
                {R.id.profile_update_rlyt_blood_type, R.id.profile_update_sp_blood_type, 2},
                {R.id.profile_update_rlyt_edu, R.id.profile_update_sp_education, 4},
                {R.id.profile_update_rlyt_income, R.id.profile_update_sp_income, 3},
                {R.id.profile_update_rlyt_marriage, R.id.profile_update_sp_marriage, 1},
                {R.id.profile_update_rlyt_house, R.id.profile_update_sp_house, 1},
                {R.id.profile_update_rlyt_smoke, R.id.profile_update_sp_smoke, 1},
                {R.id.profile_update_rlyt_drink, R.id.profile_update_sp_drink, 2},
                {R.id.profile_update_rlyt_remote_love, R.id.profile_update_sp_remote_love, 1},
                {R.id.profile_update_rlyt_want_child, R.id.profile_update_sp_child, 1},
                {R.id.profile_update_rlyt_with_parent, R.id.profile_update_sp_with_parent, 2}};
        for (int[] s : spinners) {
            click(edit, s[0]);
            choose(edit, s[1], s[2]);
        }
        // Each row holds the list row to open and two items to tick in its multi-choice dialog;
        // hobby ticks 1 and 4, personality 0 and 2.
        for (int[] row : new int[][]{{R.id.profile_update_rlyt_hobby, 1, 4}, {R.id.profile_update_rlyt_personality, 0, 2}}) {
            click(edit, row[0]);
            AlertDialog multi = (AlertDialog) ShadowDialog.getLatestDialog();
            // Each performItemClick toggles one item, so two clicks tick two items, saved as "1,4"
            // and "0,2".
            multi.getListView().performItemClick(null, row[1], row[1]);
            multi.getListView().performItemClick(null, row[2], row[2]);
            multi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The main looper is idled so the confirmed choice reaches the screen's texts before
            // the next dialog opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The chosen labels are each preceded by a space, hence the leading space.
        assertEquals(" 电影 运动", text(edit, R.id.profile_update_tv_hobby_value));
        // Every field but the job was set on this screen, and completeness reads 95%.
        assertEquals("all but the job", "95%", text(edit, R.id.profile_tv_complete_rate));
        click(edit, R.id.profile_update_btn_save);
        assertNotNull(toast(app.getString(R.string.profile_update_success)));
        // A successful save shows its toast and finishes the edit screen.
        assertTrue(edit.isFinishing());

        JSONObject held = server("get_profile", "user_id", me, "self", 1).optJSONObject("data");
        // The nickname stays empty while the new one waits for review in nickname_new.
        assertEquals("", held.optString("nickname"));
        assertEquals("the new nickname waits for review", "小雨", held.optString("nickname_new"));
        assertEquals("1996-05-20", held.optString("birthday"));
        assertEquals(310000, held.optInt("province"));
        assertEquals(1, held.optInt("nation"));
        assertEquals(165, held.optInt("height"));
        assertEquals(50, held.optInt("weight"));
        assertEquals(2, held.optInt("blood_type"));
        assertEquals(4, held.optInt("education"));
        assertEquals("not sent, as not changed here", 3, held.optInt("job"));
        assertEquals(3, held.optInt("income"));
        assertEquals(1, held.optInt("marriage"));
        assertEquals(2, held.optInt("drink"));
        assertEquals(2, held.optInt("with_parent"));
        assertEquals("1,4", held.optString("hobby"));
        assertEquals("0,2", held.optString("personality"));
        // The save also sets the profile mark to 1.
        assertEquals(1, held.optInt("inte_profile"));
        // The local store holds the saved fields too, read back through ProfileMapper.
        UserInfo stored = new ProfileMapper(app).select();
        assertEquals(165, stored.getHeight().intValue());
        assertEquals(310000, stored.getProvince().intValue());
        // the More card follows
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("小雨", text(main, R.id.more_tv_nickname));
        assertEquals("资料完整度 95%", text(main, R.id.more_tv_complete));
    }

    @Test
    public void theProfileOpensForEditingWhenItsStoredListsHoldNoEntry() throws Exception {
        int me = signup(R.id.signup_btn_female, 26);
        UserInfo lists = new UserInfo();
        lists.setUserId(me);
        // A list holding only a separator has no entries, and both rows must then show empty text.
        lists.setHobby(",");
        lists.setPersonality(",");
        assertEquals(0, ProfileNet.uptProfile(app, lists));
        MainActivity main = launch();
        ProfileUpdateActivity edit = open(ProfileUpdateActivity.class, more(main, R.id.more_rlyt_my_life_profile));
        assertEquals("", text(edit, R.id.profile_update_tv_hobby_value));
        assertEquals("", text(edit, R.id.profile_update_tv_personality_value));
    }

    @Test
    public void theMonologueWaitsForReviewAndIsRefusedEmptyOrWithANumber() throws Exception {
        int me = signup(R.id.signup_btn_female, 23);
        MainActivity main = launch();
        FeelingActivity feeling = open(FeelingActivity.class, more(main, R.id.more_rlyt_my_life_introduce));
        // Three inputs the screen refuses with their toasts: empty, an emoji given as a surrogate
        // pair, and a text with a phone-like number.
        String[][] refused = {{"", app.getString(R.string.content_can_not_empty)},
                {"\uD83D\uDE00 ", app.getString(R.string.no_support_emojj)},
                {"加我 13812345678", app.getString(R.string.can_not_write_contact_way)}};
        for (String[] r : refused) {
            type(feeling, R.id.feeling_et_content, r[0]);
            click(feeling, R.id.feeling_btn_save);
            assertNotNull(toast(r[1]));
        }
        String text = "喜欢旅行和摄影，想找一个真诚的人";
        type(feeling, R.id.feeling_et_content, text);
        click(feeling, R.id.feeling_btn_save);
        assertNotNull(toast(app.getString(R.string.save_success)));
        assertTrue(feeling.isFinishing());
        // The saved monologue waits for review: content stays empty and the text sits in
        // new_content, locally as well.
        JSONObject held = server("get_feeling", "user_id", me).optJSONObject("data");
        assertEquals("", held.optString("content"));
        assertEquals(text, held.optString("new_content"));
        assertEquals(text, MyProfile.getFeeling(app).getNewContent());

        assertEquals("feeling of " + me + " approved", Drive.operator("approve feeling " + me));
        // After approval a new launch syncs the stored monologue: content becomes the text and the
        // pending copy is cleared.
        main = launch();
        assertNotNull(until(() -> text.equals(MyProfile.getFeeling(app).getContent())));
        assertEquals("", MyProfile.getFeeling(app).getNewContent());
        // The reopened screen shows the approved text in its edit field.
        assertEquals(text, text(open(FeelingActivity.class, more(main, R.id.more_rlyt_my_life_introduce)), R.id.feeling_et_content));
    }

    @Test
    public void mateCriteriaAreStoredOnTheServerAndReadBack() throws Exception {
        int me = signup(R.id.signup_btn_male, 30);
        MainActivity main = launch();
        ChooseMateActivity mate = open(ChooseMateActivity.class, more(main, R.id.more_rlyt_clearfix));
        // A man without criteria sees the unrestricted value in each field.
        assertNotNull(until(() -> "不限".equals(text(mate, R.id.choose_mate_tv_age))));
        // binarySearch needs the value arrays sorted ascending and holding 35 and 25; a missing
        // value would give a negative position.
        int[] ages = app.getResources().getIntArray(R.array.ages2_val);
        click(mate, R.id.choose_mate_rlyt_age);
        choose(null, R.id.choose_mate_sp_age_from, Arrays.binarySearch(ages, 35));
        // The ages are picked in reverse, and the screen swaps them, showing and saving 25 to 35.
        choose(null, R.id.choose_mate_sp_age_to, Arrays.binarySearch(ages, 25)); // the wrong way round: swapped
        Drive.confirmDialog();
        int[] heights = app.getResources().getIntArray(R.array.heights2_val);
        click(mate, R.id.choose_mate_rlyt_height);
        choose(null, R.id.choose_mate_sp_height_from, Arrays.binarySearch(heights, 160));
        choose(null, R.id.choose_mate_sp_height_to, Arrays.binarySearch(heights, 175));
        Drive.confirmDialog();
        // The main looper is idled so the height dialog's result is applied before the next rows
        // are used.
        shadowOf(Looper.getMainLooper()).idle();
        click(mate, R.id.choose_mate_rlyt_location);
        // Location position 1 is stored as 310000, the same value as province position 1 in the
        // editing test.
        choose(mate, R.id.choose_mate_sp_location, 1);
        click(mate, R.id.choose_mate_rlyt_education);
        choose(mate, R.id.choose_mate_sp_education, 4);
        click(mate, R.id.choose_mate_rlyt_month_income);
        choose(mate, R.id.choose_mate_sp_income, 3);
        assertEquals("25 - 35岁", text(mate, R.id.choose_mate_tv_age));
        assertEquals("160 - 175cm", text(mate, R.id.choose_mate_tv_height));
        click(mate, R.id.choose_mate_btn_save);
        assertTrue(mate.isFinishing());
        // The save reaches the server after the screen has finished, so the server is polled until
        // age_from reads 25.
        JSONObject held = until(() -> {
            JSONObject d = server("choose_mate/get", "user_id", me).optJSONObject("data");
            return d.optInt("age_from") == 25 ? d : null;
        });
        assertNotNull(held);
        // The exact JSON string also checks the key order and that no other field is held.
        assertEquals("{\"age_from\":25,\"age_to\":35,\"location\":310000,\"height_from\":160,\"height_to\":175,"
                + "\"education\":4,\"income\":3}", held.toString());

        // read back from the server by a device that holds none
        app.getSharedPreferences("prefs_lorsanor", 0).edit().clear().commit();
        MyProfile.chooseMate = null;
        main = launch();
        ChooseMateActivity again = open(ChooseMateActivity.class, more(main, R.id.more_rlyt_clearfix));
        // The screen fills from the server's criteria, so the test waits for the age text before
        // checking the rest.
        assertNotNull(until(() -> "25 - 35岁".equals(text(again, R.id.choose_mate_tv_age))));
        assertEquals("160 - 175cm", text(again, R.id.choose_mate_tv_height));
        assertEquals("上海", text(again, R.id.choose_mate_tv_location));
        assertEquals("本科", text(again, R.id.choose_mate_tv_education));
        assertEquals("5000-10000元", text(again, R.id.choose_mate_tv_month_income));
    }

    @Test
    public void integrityStarsFollowTheMarksAndEachStepOpensItsScreen() throws Exception {
        int me = signup(R.id.signup_btn_female, 28);
        MainActivity main = launch();
        IntegrityActivity integrity = open(IntegrityActivity.class, more(main, R.id.more_rlyt_integrity));
        int[] stars = {R.id.integrity_img_1, R.id.integrity_img_2, R.id.integrity_img_3, R.id.integrity_img_4, R.id.integrity_img_5};
        for (int star : stars) {
            // A fresh account has no marks, so all five stars are the unlit drawable.
            assertEquals(R.drawable.star, image(integrity, star));
        }
        // A fresh profile reads 25% complete.
        assertEquals("资料完整度：25%", text(integrity, R.id.integrity_tv_profile_number));
        Object[][] steps = {{R.id.integrity_rlyt_mobile, MobileAuthActivity.class},
                {R.id.integrity_rlyt_photo, MyLifePhotoActivity.class},
                {R.id.integrity_rlyt_profile, ProfileUpdateActivity.class},
                {R.id.integrity_rlyt_identity, IdentityConditionActivity.class}};
        // last keeps the intent the final step started, the identity row's, which is opened below.
        Intent last = null;
        for (Object[] step : steps) {
            click(integrity, (Integer) step[0]);
            last = started(integrity);
            assertEquals(((Class<?>) step[1]).getName(), last.getComponent().getClassName());
        }
        // what is missing before an ID can be sent: each row opens its screen in place of the list
        IdentityConditionActivity missing = open(IdentityConditionActivity.class, last);
        // All three rows are shown because mobile, photo and profile are all unmarked.
        assertTrue(shown(missing, R.id.identity_rlyt_mobile) && shown(missing, R.id.identity_rlyt_photo)
                && shown(missing, R.id.identity_rlyt_profile));
        click(missing, R.id.identity_rlyt_photo);
        assertEquals(MyLifePhotoActivity.class.getName(), started(missing).getComponent().getClassName());
        // The row opens its own screen and finishes the list screen in its place.
        assertTrue(missing.isFinishing());

        // a verified mobile, three approved photos and a complete profile: three stars, and the ID can be sent
        Drive.operator("inte " + me + " mobile 1");
        Drive.operator("inte " + me + " profile 1");
        // Three photos are uploaded before the one approval, so all three count as approved.
        for (int i = 0; i < 3; i++) {
            assertTrue(uploadPhoto(me));
        }
        Drive.operator("approve photos " + me);
        main = launch();
        IntegrityActivity ready = open(IntegrityActivity.class, more(main, R.id.more_rlyt_integrity));
        // The photo count loads after the screen opens, so the test waits for it.
        assertNotNull(until(() -> "有3张已审核生活照".equals(text(ready, R.id.integrity_tv_photo_number))));
        for (int i = 0; i < 5; i++) {
            // Mobile, photos and profile light the first three stars; the fourth and fifth stay
            // unlit.
            assertEquals(i < 3 ? R.drawable.star_light : R.drawable.star, image(ready, stars[i]));
        }
        assertEquals(R.drawable.star_light, image(ready, R.id.integrity_img_mobile));
        assertEquals(R.drawable.star_light, image(ready, R.id.integrity_img_photo));
        assertEquals(R.drawable.star_light, image(ready, R.id.integrity_img_profile));
        click(ready, R.id.integrity_rlyt_identity);
        // With those three done, the identity row opens the ID upload screen instead of the list
        // of what is missing.
        assertEquals(IdentityActivity.class.getName(), started(ready).getComponent().getClassName());
    }

    @Test
    public void theCameraForAnIdPhotoWaitsForItsPermissionAndStartsOnceGranted() throws Exception {
        String[] camera = {android.Manifest.permission.CAMERA};
        // Camera permission starts denied, so choosing the camera must go through a permission
        // request.
        shadowOf(app).denyPermissions(camera);
        IdentityActivity identity = Robolectric.buildActivity(IdentityActivity.class).setup().get();
        // the request interrupted (no answer), then denied, then granted
        for (int[] answer : new int[][]{null, {android.content.pm.PackageManager.PERMISSION_DENIED}, {0}}) {
            click(identity, R.id.identity_iv_preview);
            // Position 1 of the upload spinner is the camera.
            choose(identity, R.id.identity_sp_upload, 1);
            assertTrue(Arrays.equals(camera, shadowOf(identity).getLastRequestedPermission().requestedPermissions));
            Intent prompt = shadowOf(identity).getNextStartedActivity();
            assertEquals("the prompt", "android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
            // Only the permission prompt was started; the camera intent must wait for the answer.
            assertEquals(null, shadowOf(identity).getNextStartedActivity());
            if (answer != null && answer[0] == 0) {
                // The shadow grants the permission before the answer arrives, so a permission
                // check made on the answer sees it granted.
                shadowOf(app).grantPermissions(camera);
            }
            // The answer is delivered as the system permission screen's result, its extras
            // carrying the permission names and results.
            shadowOf(identity).receiveResult(prompt, Activity.RESULT_OK, answer == null ? null : new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", camera)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answer));
        }
        // Only after the granted round is the camera intent started.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(identity).getNextStartedActivity().getAction());
    }

    @Test
    public void anIdPhotoFromTheGalleryOrCameraIsUploadedAndReviewed() throws Exception {
        int me = signup(R.id.signup_btn_female, 29);
        // The three marks needed before an ID can be sent are set directly through the operator.
        for (String mark : new String[]{"mobile", "photo", "profile"}) {
            Drive.operator("inte " + me + " " + mark + " 1");
        }
        MainActivity main = launch();
        IntegrityActivity integrity = open(IntegrityActivity.class, more(main, R.id.more_rlyt_integrity));
        click(integrity, R.id.integrity_rlyt_identity);
        Intent request = started(integrity);
        IdentityActivity identity = open(IdentityActivity.class, request);
        click(identity, R.id.identity_btn_submit);
        // Submitting before a picture is chosen is refused with a toast.
        assertNotNull(toast("请先选择一张身份证图片"));

        // from the gallery, on a device where the camera was never used
        click(identity, R.id.identity_iv_preview);
        // Position 0 of the upload spinner is the gallery.
        choose(identity, R.id.identity_sp_upload, 0);
        Intent gallery = started(identity);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = picture(new File(app.getCacheDir(), "gallery.jpg"), 2000, 1500);
        // The gallery's answer is the picked file's URI, fed back as the activity result.
        shadowOf(identity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File downscaled = new File(Global.getInstance(app).getTmpDir() + Constant.TMP_PHOTO_NAME2);
        // The 2000 by 1500 pick is written again to the tmp folder under TMP_PHOTO_NAME2, which
        // must not be empty.
        assertTrue(downscaled.length() > 0);
        // then from the camera, which writes where it was told
        click(identity, R.id.identity_iv_preview);
        choose(identity, R.id.identity_sp_upload, 1);
        Intent camera = started(identity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera leaves its picture at the TMP_PHOTO_NAME path, so the file is written there
        // before the result comes back without data.
        File shot = picture(new File(Global.getInstance(app).getTmpDir() + Constant.TMP_PHOTO_NAME), 2000, 1500);
        shadowOf(identity).receiveResult(camera, Activity.RESULT_OK, null);
        // Handling the camera result removes the camera file and shows a bitmap in the preview.
        assertFalse(shot.exists());
        assertTrue(((ImageView) identity.findViewById(R.id.identity_iv_preview)).getDrawable() instanceof BitmapDrawable);
        click(identity, R.id.identity_btn_submit);
        assertNotNull(toast("身份证提交成功"));
        assertTrue(identity.isFinishing());

        // Once submitted, the server holds inte_identity 2 and keeps the uploaded picture,
        // readable by URL.
        assertEquals(2, server("get_profile", "user_id", me, "self", 1).optJSONObject("data").optInt("inte_identity"));
        try (InputStream in = new URL(Constant.URL_SERVER + "img/identity/" + me + ".jpg").openStream()) {
            byte[] kept = in.readAllBytes();
            assertTrue(kept.length > 0);
        }
        // The ID screen's result is fed back to the integrity screen, which then shows its auth
        // text and, on a new tap, the under-review toast.
        shadowOf(integrity).receiveResult(request, shadowOf(identity).getResultCode(), shadowOf(identity).getResultIntent());
        assertTrue(shown(integrity, R.id.integrity_tv_auth));
        click(integrity, R.id.integrity_rlyt_identity);
        assertNotNull(toast("您的身份认证正在审核中..."));

        // approved: the service account's notice makes her verified
        assertEquals("identity of " + me + " approved", Drive.operator("approve identity " + me));
        // The refreshed messages include the service account's notice, which sets her identity to
        // 20.
        new MsgService(app).refreshMsg();
        assertEquals(20, MyProfile.getProfile(app).getIdentity().intValue());
        main = launch();
        // A new launch reads inte_identity 1 from the server, lighting the fifth star and the
        // member icon on the More card.
        assertEquals(1, MyProfile.getProfile(app).getInteIdentity().intValue());
        IntegrityActivity verified = open(IntegrityActivity.class, more(main, R.id.more_rlyt_integrity));
        assertEquals(R.drawable.star_light, image(verified, R.id.integrity_img_5));
        click(verified, R.id.integrity_rlyt_identity);
        assertNotNull(toast("您的身份认证已成功，无须重复认证。"));
        assertEquals(R.drawable.member, image(main, R.id.more_iv_member));
    }

    @Test
    public void aFirstHobbyIsSavedOverAStoredProfileWithout() throws Exception {
        int me = signup(R.id.signup_btn_female, 26); // the profile read back from the store has no hobby
        // Built without an intent, the edit screen starts from the profile the local store holds,
        // which has no hobby.
        ProfileUpdateActivity edit = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        click(edit, R.id.profile_update_rlyt_hobby);
        AlertDialog multi = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking only item 1 saves the hobby as "1", with no separator.
        multi.getListView().performItemClick(null, 1, 1);
        multi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(edit, R.id.profile_update_btn_save);
        assertNotNull(toast(app.getString(R.string.profile_update_success)));
        assertEquals("1", server("get_profile", "user_id", me, "self", 1).optJSONObject("data").optString("hobby"));
    }
}
