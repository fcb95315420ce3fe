/*
 * Tests the avatar flows (gallery, camera, crop, upload), one's own life photos, another user's
 * approved photos, and the in-app crop-avatar screen. The FileImageView shadow from ProfileTest
 * applies to every test here. In each flow picture() writes a JPEG, the test hands it back as an
 * activity result, and the app sends a crop request. crop() confirms or cancels that request and
 * returns the result to the caller, and the app then uploads. server() and served() query the
 * backend over HTTP, so the tests can compare the served bytes with the files the app left in its
 * tmp directory. until() polls for adapters, downloads and bitmaps that arrive asynchronously.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.toast;
import static com.lorsanor.Drive.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.service.FollowService;
import com.lorsanor.ui.AlbumActivity;
import com.lorsanor.ui.CropAvatarActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MyLifePhotoActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.WelcomeActivity;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.soundcloud.android.crop.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The avatar (gallery, camera, crop, upload), one's own life photos, another user's photos, the crop-avatar screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileTest.FileImageView.class)
public class PhotoTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Drive.start();
    }

    /**
     * Drive.signup returns the account fields with the user id first. It is parsed here so tests
     * can pass it to server().
     */
    private int signup(int sexButton) throws Exception {
        return Integer.parseInt(Drive.signup(sexButton, 22)[0]);
    }

    private MainActivity launch() throws Exception {
        // Clearing MyProfile makes WelcomeActivity reload the stored account before MainActivity
        // is built from its intent.
        MyProfile.clear();
        Intent main = started(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails with both class names if the app started a different screen than expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * A solid-colour bitmap of the requested size is compressed to JPEG at quality 90. The parent
     * directories are created first, because some targets sit in directories that may not exist
     * yet.
     */
    private static File picture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void choose(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // setSelection only queues the selection callback. Idling the main looper runs it, so the
        // gallery or camera request is started before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tmp(String name) {
        // The name is joined to the tmp directory by plain string concatenation. No separator is
        // added.
        return Global.getInstance(app).getTmpDir() + name;
    }

    /** The crop screen the request opens, confirmed (ok) or cancelled, its result handed back to the caller. */
    private static void crop(Activity caller, boolean ok) throws Exception {
        Intent request = started(caller);
        CropImageActivity crop = open(CropImageActivity.class, request);
        // The crop screen's layout is reached by position. The second child of its root holds the
        // buttons, and child 1 is clicked for ok and child 0 otherwise.
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(ok ? 1 : 0).performClick();
        // The crop screen's result code and data are passed back as the caller's onActivityResult,
        // using the caller's own request intent.
        shadowOf(caller).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The avatar URL the stand-in gives once it differs from the one before. */
    private String newAvatar(int me, String before) throws Exception {
        // Polls the own profile (self=1) until its avatar URL is non-empty and differs from
        // before. For example, with before "" any first URL ends the wait, and with before equal
        // to the first URL only a new upload does.
        return until(() -> {
            String url = server("get_profile", "user_id", me, "self", 1).optJSONObject("data").optString("avatar");
            return url.isEmpty() || url.equals(before) ? null : url;
        });
    }

    private static JSONObject server(String api, Object... params) {
        Map<String, Object> p = new HashMap<>();
        // params alternate key and value. For example, ("user_id", 7, "self", 1) becomes
        // {user_id=7, self=1}, and every key must be a String.
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1]);
        }
        // Sends the request to the API path through the app's own HttpHelper and parses the reply
        // with CommonUtils.convertResp into a JSONObject.
        return CommonUtils.convertResp(new com.lorsanor.net.HttpHelper().getHtml(Constant.URL_API + api, p, null));
    }

    private static byte[] served(String url) throws Exception {
        // Fetches the exact bytes the backend serves for the URL, so they can be compared with the
        // uploaded file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static boolean hasBitmap(View v) {
        // A BitmapDrawable shows that a picture was decoded and set, rather than the placeholder
        // or nothing.
        return ((ImageView) v).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void theAvatarChangedFromTheMoreTabByGalleryAndFromLifePhotosByCameraIsServedAndShown() throws Exception {
        int me = signup(R.id.signup_btn_female);
        MainActivity main = launch();
        click(main, R.id.morelayout);
        click(main, R.id.more_iv_avatar);
        // Position 0 of the avatar picker starts the gallery with ACTION_GET_CONTENT.
        choose(main, R.id.more_sp_avatar, 0);
        Intent gallery = started(main);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = picture(new File(app.getCacheDir(), "gallery.jpg"), 1600, 1200);
        // Returns a 1600×1200 picture as the gallery's answer, which sends the app on to the crop
        // request.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(main, true);
        String first = newAvatar(me, "");
        assertNotNull(first);
        // The cropped file the app uploaded is read from its tmp directory. The backend must serve
        // it byte for byte.
        byte[] uploaded = Files.readAllBytes(new File(tmp(Constant.CROP_AVATAR_NAME2)).toPath());
        assertArrayEquals(uploaded, served(first));
        assertTrue(hasBitmap(main.findViewById(R.id.more_iv_avatar)));

        // the app downloads the served avatar into its cache and shows it
        main = launch();
        click(main, R.id.morelayout);
        // An effectively final copy, because the lambda below cannot capture main, which is
        // reassigned.
        MainActivity shown = main;
        // The cache file is named after the MD5 of the served URL plus .jpg. It must exist and the
        // avatar view must show a bitmap.
        assertNotNull(until(() -> new File(Global.getInstance(app).getCache(), com.lorsanor.utils.MD5.getMD5(first) + ".jpg").exists()
                && hasBitmap(shown.findViewById(R.id.more_iv_avatar))));

        // the camera from the life photos screen, through the app's file provider
        click(main, R.id.more_rlyt_my_life_photo);
        MyLifePhotoActivity life = open(MyLifePhotoActivity.class, started(main));
        click(life, R.id.live_photo_iv_avatar);
        // Position 1 starts the camera.
        choose(life, R.id.live_photo_sp_avatar, 1);
        Intent camera = started(life);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes into a content URI from the app's own file provider, whose authority
        // is checked here.
        assertEquals("com.lorsanor.provider", out.getAuthority());
        // Writing the file the camera would have filled takes the place of a real capture.
        picture(new File(tmp(Constant.TMP_AVATAR_NAME)), 1200, 1600);
        // The data is null because a camera answering EXTRA_OUTPUT returns its picture through the
        // file, not the intent.
        shadowOf(life).receiveResult(camera, Activity.RESULT_OK, null);
        crop(life, true);
        // Waits for an avatar URL that differs from the first one, so the second upload is the one
        // compared.
        String second = newAvatar(me, first);
        assertNotNull(second);
        assertArrayEquals(Files.readAllBytes(new File(tmp(Constant.CROP_AVATAR_NAME2)).toPath()), served(second));
    }

    @Test
    public void theCameraFirstAsksForItsPermissionsAndOpensOnceAllAreGranted() throws Exception {
        signup(R.id.signup_btn_female);
        MainActivity main = launch();
        String[] both = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
        // Both permissions are denied, so choosing the camera must ask for them instead of opening
        // it.
        shadowOf(app).denyPermissions(both);
        click(main, R.id.morelayout);
        choose(main, R.id.more_sp_avatar, 1);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Both permissions must be asked for in a single request, in this order.
        assertArrayEquals("one request for both", both, asked.requestedPermissions);
        // Drains every activity started so far and checks that none of them is a capture before
        // the user has answered.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse("no capture before the answer", MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()));
        }
        shadowOf(app).grantPermissions(both);
        // The results {0, 0} mean PERMISSION_GRANTED for both, and the request code is the one the
        // app used. The capture must start only now.
        main.onRequestPermissionsResult(asked.requestCode, both, new int[]{0, 0});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(main).getAction());
    }

    @Test
    public void aCropThatFailsIsToldAndUploadsNothing() throws Exception {
        int me = signup(R.id.signup_btn_male);
        MainActivity main = launch();
        click(main, R.id.morelayout);
        choose(main, R.id.more_sp_avatar, 0);
        Intent gallery = started(main);
        File broken = new File(app.getCacheDir(), "gone.jpg"); // the picked picture removed meanwhile
        // The picked file is never written, so the crop screen has nothing to read.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        Intent request = started(main);
        CropImageActivity crop = open(CropImageActivity.class, request);
        // The crop screen is never clicked. Its default result is handed back as is, which the app
        // must treat as a failed crop.
        shadowOf(main).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The toast reports that cropping the avatar failed.
        assertNotNull(toast("裁剪头像失败"));
        // The profile avatar stays empty, so nothing was uploaded.
        assertEquals("", server("get_profile", "user_id", me, "self", 1).optJSONObject("data").optString("avatar"));
    }

    @Test
    public void theCameraForTheAvatarOrALifePhotoAsksForItsPermissionsFirstAndStartsOnceGranted() throws Exception {
        String[] both = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
        MyLifePhotoActivity life = Robolectric.buildActivity(MyLifePhotoActivity.class).setup().get();
        // Both pickers, the avatar one and the album one, are tested in turn, with the permissions
        // denied again before each.
        for (int picker : new int[]{R.id.live_photo_sp_avatar, R.id.live_photo_sp_album}) {
            shadowOf(app).denyPermissions(both);
            for (int camera : new int[]{android.content.pm.PackageManager.PERMISSION_DENIED, 0}) { // denied, then granted
                // Selecting position 2 and then 1 makes the selection change each round, so the
                // listener fires again even when 1 was already chosen.
                choose(life, picker, 2);
                choose(life, picker, 1);
                assertArrayEquals(both, shadowOf(life).getLastRequestedPermission().requestedPermissions);
                Intent prompt = shadowOf(life).getNextStartedActivity();
                assertEquals("the prompt", "android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
                // While the prompt is showing, the app must start nothing else.
                assertEquals(null, shadowOf(life).getNextStartedActivity());
                if (camera == 0) {
                    shadowOf(app).grantPermissions(both);
                }
                // The prompt's answer is read from the result extras. The camera's entry is denied
                // in the first round and granted in the second.
                shadowOf(life).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", both)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, camera}));
            }
            // Capture starts only after the round in which both permissions were granted.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(life).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void aLifePhotoIsUploadedShownFullSizeAndDeletedAndTheGridReloads() throws Exception {
        int me = signup(R.id.signup_btn_female);
        MainActivity main = launch();
        click(main, R.id.morelayout);
        click(main, R.id.more_rlyt_my_life_photo);
        MyLifePhotoActivity life = open(MyLifePhotoActivity.class, started(main));
        GridView grid = life.findViewById(R.id.my_life_photo_gv_album);
        // An empty album shows one cell, the add cell, so the grid's adapter must report a count
        // of 1 before it is tapped.
        assertNotNull("only the add cell", until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Position 0 of the album picker is the gallery, which is offered after the add cell is
        // tapped.
        choose(life, R.id.live_photo_sp_album, 0);
        Intent gallery = started(life);
        File picked = picture(new File(app.getCacheDir(), "life.jpg"), 2400, 1800);
        shadowOf(life).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A second cell appears once the upload finishes and the grid has reloaded.
        assertNotNull(until(() -> grid.getAdapter().getCount() == 2));
        JSONObject photo = server("get_album", "user_id", me, "self", 1).optJSONObject("data").optJSONArray("items").optJSONObject(0);
        // A freshly uploaded photo is marked as new (is_new 1) on the backend.
        assertEquals(1, photo.optInt("is_new"));
        // The served photo is smaller than the 2400×1800 original, showing that the app shrinks
        // the picture before upload.
        assertTrue("downscaled", served(photo.optString("url")).length < picked.length());

        // With one photo the photo is at position 0, and the add cell follows it.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent full = started(life);
        // Opening one's own photo passes self=1, which makes the full-size screen offer delete.
        assertEquals(1, full.getIntExtra("self", 0));
        AlbumActivity album = open(AlbumActivity.class, full);
        assertTrue(album.findViewById(R.id.album_btn_del).getVisibility() == View.VISIBLE);
        assertNotNull(until(() -> hasBitmap(album.findViewById(R.id.album_iv_photo))));
        click(album, R.id.album_btn_del);
        Drive.confirmDialog();
        assertNotNull(toast("删除成功"));
        assertTrue(album.isFinishing());
        // The screen returns RESULT_OK after a delete. That result is handed back to the
        // life-photo screen, which must reload its grid down to the add cell alone.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(life).receiveResult(full, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        assertNotNull(until(() -> grid.getAdapter().getCount() == 1));
        // The backend's album is empty after the delete.
        assertEquals(0, server("get_album", "user_id", me, "self", 1).optJSONObject("data").optJSONArray("items").length());
    }

    @Test
    public void deletingWithAWrongPasswordOrAnotherUsersPhotoFails() throws Exception {
        int her = signup(R.id.signup_btn_female);
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(her));
        // The photo is uploaded for her directly through SocketHttpHelper, without using the
        // screens.
        assertTrue(SocketHttpHelper.post(Constant.URL_UPLOAD_PHOTO, p, new FormFile(picture(new File(app.getCacheDir(), "p.jpg"), 320, 240), "data", "image/jpeg")));
        String url = server("get_album", "user_id", her, "self", 1).optJSONObject("data").optJSONArray("items").optJSONObject(0).optString("url");
        // The male sign-up becomes the stored account, so the delete calls below act as him.
        signup(R.id.signup_btn_male);
        MyProfile.clear();
        // Her photo cannot be deleted with his own correct password, or with a wrong password, and
        // her album must still hold the photo.
        assertFalse(0 == com.lorsanor.net.PhotoNet.delPhoto(app, url, new com.lorsanor.service.ProfileService(app).getAccount()[1]));
        assertFalse(0 == com.lorsanor.net.PhotoNet.delPhoto(app, url, "wrong"));
        assertEquals(1, server("get_album", "user_id", her, "self", 1).optJSONObject("data").optJSONArray("items").length());
    }

    @Test
    public void anotherUsersApprovedPhotosOpenFullSizeWithoutDelete() throws Exception {
        int her = signup(R.id.signup_btn_female);
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(her));
        assertTrue(SocketHttpHelper.post(Constant.URL_UPLOAD_PHOTO, p, new FormFile(picture(new File(app.getCacheDir(), "p.jpg"), 640, 480), "data", "image/jpeg")));
        // The backend approves her photos, so they are listed to other users.
        Drive.operator("approve photos " + her);
        signup(R.id.signup_btn_male);
        // Following her puts her in his follow list on the Messages tab. This is the path the test
        // takes to reach her profile.
        assertTrue(new FollowService(app).add(her));
        MainActivity main = launch();
        click(main, R.id.msglayout);
        click(main, R.id.msg_btn_follow);
        ListView list = main.findViewById(R.id.msg_follow_list);
        assertNotNull(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, started(main));
        LinearLayout photos = profile.findViewById(R.id.profile_info_ll_life_photo);
        // Her profile is ready once the life-photo row has two children and the child at index 1
        // shows a bitmap.
        assertNotNull(until(() -> photos.getChildCount() == 2 && hasBitmap(photos.getChildAt(1))));
        photos.getChildAt(1).performClick();
        Intent full = started(profile);
        // Another user's photo opens with self=0, so the full-size screen hides delete.
        assertEquals(0, full.getIntExtra("self", 1));
        AlbumActivity album = open(AlbumActivity.class, full);
        assertEquals(View.GONE, album.findViewById(R.id.album_btn_del).getVisibility());
        assertNotNull(until(() -> hasBitmap(album.findViewById(R.id.album_iv_photo))));
        assertTrue(full.getStringArrayListExtra("data").get(0).contains("800_480"));
    }

    @Test
    public void theCropAvatarScreenWithAPictureItCannotReadStaysOnRotateAndOk() throws Exception {
        File gone = new File(app.getCacheDir(), "gone.jpg");
        // With invalid data refused, the missing file really fails to decode.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes no missing file, as a device
        CropAvatarActivity crop = Robolectric.buildActivity(CropAvatarActivity.class,
                new Intent(app, CropAvatarActivity.class).putExtra("picturePath", gone.getPath())).setup().visible().get();
        click(crop, R.id.crop_avatar_btn_left_rotate);
        click(crop, R.id.crop_avatar_btn_right_rotate);
        click(crop, R.id.crop_avatar_btn_ok);
        // A picture that cannot be read leaves nothing to crop. The rotate buttons and ok must not
        // fail, and the screen stays open.
        assertFalse(crop.isFinishing());
    }

    @Test
    public void theCropAvatarScreenStartedByIntentCropsByTouchAndUploads() throws Exception {
        int me = signup(R.id.signup_btn_female);
        launch();
        File picked = picture(new File(app.getCacheDir(), "crop.jpg"), 800, 600);
        CropAvatarActivity crop = Robolectric.buildActivity(CropAvatarActivity.class,
                new Intent(app, CropAvatarActivity.class).putExtra("picturePath", picked.getPath())).setup().visible().get();
        View view = crop.findViewById(R.id.crop_avatar_img_view);
        // A 480×800 canvas gives the view a screen size to draw into.
        android.graphics.Canvas screen = new android.graphics.Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        view.draw(screen); // the screen drawn, which places the selection box
        long t = SystemClock.uptimeMillis();
        // The touch drags from (100,100) to (140,120), a 40×20 move of the selection box.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 140, 120, 0));
        // Drawing again after the drag applies the moved box before ok crops.
        view.draw(screen);
        click(crop, R.id.crop_avatar_btn_ok);
        // ok crops, uploads and closes with RESULT_OK. The served avatar must match the file
        // written to TMP_AVATAR_NAME.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String url = newAvatar(me, "");
        assertNotNull(url);
        assertArrayEquals(Files.readAllBytes(new File(tmp(Constant.TMP_AVATAR_NAME)).toPath()), served(url));
    }

    @Test
    public void theCropAvatarViewDrawsWithNoPictureAndCropsAgainInTheMiddleOfACrop() {
        com.lorsanor.ui.view.CropAvatarView view = new com.lorsanor.ui.view.CropAvatarView(app);
        android.graphics.Canvas screen = new android.graphics.Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Drawing with no bitmap set must not fail.
        view.draw(screen); // no picture, as when the one given could not be read
        view.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(screen);
        // The box is set to 40 through 360, so the subset is 360 - 40 = 320 pixels wide.
        view.getchooseArea().set(40, 40, 360, 360); // the box stretched
        assertEquals(320, view.getSubsetBitmap().getWidth());
        view.draw(screen); // the default box placed again, in the middle of the crop
        // The default box is 160 pixels, centred on the 400×400 bitmap: (400 - 160) / 2 = 120, so
        // it spans 120 to 280 on both axes.
        assertEquals(new android.graphics.RectF(120, 120, 280, 280), view.getchooseArea());
        Bitmap again = view.getSubsetBitmap();
        assertEquals(160, again.getWidth());
        assertEquals(160, again.getHeight());
    }
}
