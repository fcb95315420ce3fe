package com.lorsanor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorsanor.data.DBHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Global;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import standin.Backend;

/** Test helpers: the in-process stand-in backend, a fresh app state, and driving screens as a user would. */
final class Drive {
    private static Backend backend;

    /** Starts the stand-in backend on the port of lorsanor.server (once per test JVM); resets the app's statics. */
    static Application start() throws Exception {
        synchronized (Drive.class) {
            if (backend == null) {
                try {
                    backend = Backend.start(URI.create(System.getProperty("lorsanor.server")).getPort());
                } catch (BindException e) {
                    // another sandbox of this JVM serves it already
                }
            }
        }
        // the previous test's calls still under way land their replies now, not amid this test
        until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+")));
        for (Field f : MyProfile.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                reset(f);
            }
        }
        reset(Global.class.getDeclaredField("instance"));
        reset(Global.class.getDeclaredField("dislikeList"));
        reset(DBHelper.class.getDeclaredField("instance"));
        reset(CommonUtils.class.getDeclaredField("mToast"));
        // FileProvider keeps the roots it found, under the previous test's data folder
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        return app;
    }

    private static void reset(Field f) throws IllegalAccessException {
        f.setAccessible(true);
        Class<?> t = f.getType();
        f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : (Object) 0);
    }

    /** Runs the main looper while real time passes, until the condition holds (10 s at most). */
    static <T> T until(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The next screen the activity starts. */
    static Intent started(Activity a) throws InterruptedException {
        Intent next = until(() -> shadowOf(a).getNextStartedActivity());
        assertNotNull("no screen started", next);
        return next;
    }

    /** Waits for a toast with this text. */
    static String toast(String text) throws InterruptedException {
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** An operator command typed at the stand-in backend; returns its answer. */
    static String operator(String line) {
        return backend.command(line);
    }

    /**
     * Plays DownloadManager's part for each request not yet played, as Android would: fetches its URI, writes the
     * file where the request puts it, then sends ACTION_DOWNLOAD_COMPLETE for its id (a failed one too). Returns a
     * line for each.
     */
    static String download(Application app) throws Exception {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        StringBuilder done = new StringBuilder();
        for (long id = 0; dm.getRequest(id) != null; id++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(id));
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File file = new File(r.getDestination().getPath());
            byte[][] body = new byte[1][];
            Thread t = new Thread(() -> {
                try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                    body[0] = in.readAllBytes();
                } catch (IOException e) {
                    body[0] = null;
                }
            });
            t.start();
            t.join();
            if (body[0] != null) {
                Files.write(file.toPath(), body[0]);
            }
            r.setStatus(body[0] != null ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            done.append("download ").append(id).append(' ').append(r.getUri()).append(" -> ")
                    .append(body[0] == null ? "failed" : file + " (" + body[0].length + " bytes)")
                    .append("; ACTION_DOWNLOAD_COMPLETE sent\n");
        }
        return done.toString();
    }

    /**
     * Quick sign-up at this age with the sex button given, as on a device of one's own (the app started again reads
     * the stored profile); returns {user id, user name, password}.
     */
    static String[] signup(int sexButton, int age) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity signup = org.robolectric.Robolectric.buildActivity(com.lorsanor.ui.SignupActivity.class).setup().get();
        ((android.widget.Spinner) signup.findViewById(R.id.signup_sp_age)).setSelection(age - 16);
        shadowOf(Looper.getMainLooper()).idle();
        click(signup, sexButton);
        confirmDialog();
        started(signup);
        MyProfile.clear();
        MyProfile.getProfile(app);
        String[] account = com.lorsanor.utils.FileUtils.readAccount(app);
        return new String[]{String.valueOf(MyProfile.userId), account[0], account[1]};
    }
}
