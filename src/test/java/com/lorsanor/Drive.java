package com.lorsanor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorsanor.data.DBHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Global;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URI;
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
        for (Field f : MyProfile.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                reset(f);
            }
        }
        reset(Global.class.getDeclaredField("instance"));
        reset(Global.class.getDeclaredField("dislikeList"));
        reset(DBHelper.class.getDeclaredField("instance"));
        reset(CommonUtils.class.getDeclaredField("mToast"));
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
}
