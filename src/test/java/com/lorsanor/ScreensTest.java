/*
 * Robolectric tests that open the app from its launcher intent and check that every declared
 * activity, and each of the main screen's four tab fragments, builds without throwing. Each test
 * first grants all requested permissions, then advances the main looper by hand so that posted and
 * delayed work runs.
 */
package com.lorsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.SignupActivity;
import com.lorsanor.ui.WelcomeActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start, and every screen's layout and resources. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Robolectric's application instance, used by both tests for the package manager and shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants every permission the manifest requests, so screens behave as if the user accepted
     * each prompt.
     */
    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void launchWithoutAccountGoesToSignup() throws Exception {
        grantAll();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        Intent next = null;
        // Polls at most 100 times, each pass sleeping 50 ms of real time and advancing the looper
        // 100 ms (about 5 s real, 10 s looper time), stopping once the welcome screen starts
        // another activity.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void everyScreenInflates() throws Exception {
        grantAll();
        // a signed-up user, as most screens are reached
        new ProfileMapper(app).save(UserInfo.convert(new JSONArray("[{\"user_id\":10001,\"sex\":1}]")).get(0));
        MyProfile.clear();
        List<String> failed = new ArrayList<>();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // Every activity gets the same intent, carrying the extras some screens read: a
            // one-item "data" list of image URLs and a contact id.
            Intent intent = new Intent().setClassName(app, info.name);
            intent.putStringArrayListExtra("data", new ArrayList<>(List.of("http://127.0.0.1:9/img/1.jpg")));
            intent.putExtra("contactId", 10002);
            // Throwable is caught so one failing screen is recorded with its name while the rest
            // still run.
            try {
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        // Comparing with an empty list makes the assertion message show every failure at once.
        assertEquals(new ArrayList<String>(), failed);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab : new int[]{R.id.fragmentlucky, R.id.fragmentsearch, R.id.fragmentmsg, R.id.fragmentmore}) {
            // A tab whose fragment is missing throws here instead of failing the assertion.
            assertNotNull(main.getSupportFragmentManager().findFragmentById(tab).getView());
        }
    }
}
