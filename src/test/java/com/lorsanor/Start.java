package com.lorsanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsanor.service.FollowService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The start (not a test): boots the app in Robolectric as Android would, RoseApp first, then the launcher
 * activity; grants the permissions a user grants at the prompt; runs the main looper, opening each activity
 * the app starts; plays the steps given in -Dstart.steps; prints the screen showing and saves a screenshot.
 * Steps, ';'-separated: wait:SECONDS, click:ID, type:ID=TEXT, item:ID=POSITION (a spinner's choice too, or the list in a panel;
 * an ID may be android:id/NAME), back,
 * dialog:BUTTON (-1 positive, -2 negative), launch (open the app again from the launcher), show (print the screen so
 * far), follow:USER_ID (FollowService.add, which no screen calls), download (DownloadManager's part), page:ID (what a
 * WebView loaded), read:ID (type the next line of standard input, e.g. the SMS code a person reads in the
 * backend's log), home (the user leaves the app for the home screen), boot (a reboot: alarms wiped, then the
 * boot broadcast), net:off or net:on (the network lost or back, broadcast). Alarms that come due fire and start
 * their services, and posted notifications are printed, as on a device; unfollow:USER_ID (FollowService.cancel), picture:WIDTHxHEIGHT
 * (the gallery answers the last request made outside the app with a JPEG picture of that size, made here), camera:WxH
 * (the camera writes such a picture into the request's EXTRA_OUTPUT uri and answers OK).
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /** The intents of the screens on the stack that were started for a result. */
        private final java.util.Map<Activity, Intent> forResult = new java.util.HashMap<>();
        private Application app;
        private int toasts;
        private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        private boolean home;
        private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
        private final java.util.Set<Notification> notified = new java.util.HashSet<>();
        private NetworkInfo network;
        /** The last request made of another app (the gallery), waiting for its answer. */
        private Intent outside;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(3);
            for (String step : System.getProperty("start.steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    play(step.trim());
                }
            }
            settle(Double.parseDouble(System.getProperty("start.seconds", "3")));
            show();
            screenshot(System.getProperty("start.png", "target/screen.png"));
        }

        private Activity current() {
            return stack.peek().get();
        }

        private void open(Intent intent) throws Exception {
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            System.out.println("> opened " + cls.getSimpleName());
        }

        /** Runs the main looper for a while, as Android would: started activities open, finished ones close. */
        private void settle(double seconds) throws Exception {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            while (System.currentTimeMillis() < end) {
                // the looper's clock follows the real one, so delayed posts come due
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Intent next = shadowOf(app).getNextStartedActivity();
                // the same start, as recorded with its request code
                int requestCode = next == null ? -1 : shadowOf(current()).getNextStartedActivityForResult().requestCode;
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                    if (requestCode >= 0) {
                        forResult.put(current(), next);
                    }
                } else if (next != null) {
                    System.out.println("> outside the app: " + next);
                    outside = next;
                }
                while (!stack.isEmpty() && current().isFinishing()) {
                    Activity done = stack.pop().pause().stop().destroy().get();
                    if (!stack.isEmpty() && !current().isFinishing()) { // a finishing one below closes next
                        stack.peek().restart();
                        Intent request = forResult.remove(done);
                        if (request != null) { // its result goes back to the screen below
                            shadowOf(current()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                        }
                        stack.peek().resume();
                    }
                }
                if (stack.isEmpty()) {
                    System.out.println("> every screen closed");
                    return;
                }
                printToasts();
                background();
                Thread.sleep(50);
            }
        }

        private void printToasts() {
            java.util.List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                View v = shown.get(toasts).getView();
                System.out.println("> toast: " + (v == null ? ShadowToast.getTextOfLatestToast() : texts(v, "")));
            }
        }

        /** As the system would: the task in front, due alarms fired, started services run, notifications shown. */
        private void background() throws Exception {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = current().getComponentName();
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(home ? List.of() : List.of(task));
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
            boolean elapsed = due != null && (due.getType() == AlarmManager.ELAPSED_REALTIME
                    || due.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP);
            if (due != null && due.getTriggerAtMs() <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis())) {
                alarms.fireAlarm(due);
            }
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                String name = start.getComponent().getClassName();
                System.out.println("> service " + name.substring(name.lastIndexOf('.') + 1) + " started");
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                    services.put(name, service);
                }
                service.withIntent(start).startCommand(0, services.size());
            }
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notified.add(n)) {
                    System.out.println("> notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + ((n.defaults & Notification.DEFAULT_SOUND) != 0 ? " (sound)" : "")
                            + ((n.defaults & Notification.DEFAULT_VIBRATE) != 0 ? " (vibrate)" : ""));
                }
            }
        }

        private View find(String id) {
            if (id.contains("#")) { // ID#N: the N-th view inside ID, for views the code numbers itself
                return ((ViewGroup) find(id.split("#")[0])).getChildAt(Integer.parseInt(id.split("#")[1]));
            }
            int res = id.contains(":") ? app.getResources().getIdentifier(id, null, null) // android:id/NAME
                    : app.getResources().getIdentifier(id, "id", app.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View v = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
            return v != null ? v : current().findViewById(res);
        }

        private void play(String step) throws Exception {
            System.out.println("> step " + step);
            String[] kv = step.split(":", 2);
            String arg = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "wait":
                    settle(Double.parseDouble(arg));
                    return;
                case "click":
                    find(arg).performClick();
                    break;
                case "type":
                    ((TextView) find(arg.split("=", 2)[0])).setText(arg.split("=", 2)[1]);
                    break;
                case "item": { // a list, a spinner, or the one list inside a panel
                    View v = find(arg.split("=")[0]);
                    while (!(v instanceof AdapterView)) {
                        v = ((ViewGroup) v).getChildAt(0);
                    }
                    AdapterView<?> list = (AdapterView<?>) v;
                    int pos = Integer.parseInt(arg.split("=")[1]);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (list instanceof android.widget.Spinner) { // chosen from its drop-down, which closes
                        list.setSelection(pos);
                        Dialog drop = ShadowDialog.getLatestDialog();
                        if (drop != null && drop.isShowing() && drop.findViewById(android.R.id.button1) != null
                                && drop.findViewById(android.R.id.button1).getVisibility() != View.VISIBLE) {
                            drop.dismiss();
                        }
                        break;
                    }
                    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
                    break;
                }
                case "follow": // FollowService.add and cancel, which no screen calls
                case "unfollow": {
                    Thread t = new Thread(() -> {
                        try {
                            FollowService follows = new FollowService(app);
                            int id = Integer.parseInt(arg);
                            System.out.println("> " + step + ": " + (kv[0].equals("follow") ? follows.add(id) : follows.cancel(id)));
                        } catch (Exception e) {
                            System.out.println("> " + step + ": " + e);
                        }
                    });
                    t.start();
                    t.join();
                    break;
                }
                case "read":
                    ((TextView) find(arg)).setText(input.readLine());
                    break;
                case "picture": // the gallery picks a picture made here
                case "camera": { // the camera writes one where the request says
                    String[] size = arg.split("x");
                    Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(0xffe8e0d0);
                    new Canvas(bitmap).drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, bitmap.getHeight() / 3f, new Paint());
                    Uri into = kv[0].equals("camera") ? outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                            : Uri.fromFile(new File(app.getCacheDir(), "picture.jpg"));
                    try (OutputStream out = app.getContentResolver().openOutputStream(into)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    System.out.println("> " + kv[0] + " " + into);
                    if (outside != null) { // else only made, for a screen opened by intent
                        shadowOf(current()).receiveResult(outside, Activity.RESULT_OK, kv[0].equals("camera") ? null : new Intent().setData(into));
                    }
                    break;
                }
                case "launch": // the app closed and opened again from the launcher, as a user would
                    while (!stack.isEmpty()) {
                        stack.pop().pause().stop().destroy();
                    }
                    home = false;
                    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                    break;
                case "home": // the screen stays on the app's task, stopped, behind the home screen
                    stack.peek().pause().stop();
                    home = true;
                    break;
                case "boot": // alarms wiped while the device restarts, then the boot broadcast
                    app.getSystemService(AlarmManager.class).cancelAll();
                    settle(6);
                    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                    break;
                case "net": {
                    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                    if (network == null) {
                        network = cm.getActiveNetworkInfo();
                    }
                    shadowOf(cm).setActiveNetworkInfo(arg.equals("off") ? null : network);
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    shadowOf(Looper.getMainLooper()).idle();
                    System.out.println("> network flag: " + NetReceiver.available);
                    break;
                }
                case "back":
                    current().onBackPressed();
                    break;
                case "dialog":
                    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Integer.parseInt(arg)).performClick();
                    break;
                case "show": { // printed, and drawn as the device's screen draws it
                    show();
                    View root = current().getWindow().getDecorView();
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                    return;
                }
                case "intent": { // intent:CLASS,KEY=INT|TEXT,... opens a screen of com.lorsanor.ui that no screen starts
                    String[] parts = arg.split(",");
                    Intent intent = new Intent().setClassName(app, "com.lorsanor.ui." + parts[0]);
                    for (int i = 1; i < parts.length; i++) {
                        String[] extra = parts[i].split("=", 2);
                        if (extra[1].matches("-?\\d+")) {
                            intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                        } else { // text; cache/NAME is a file in the app's cache, like the last picture made
                            intent.putExtra(extra[0], extra[1].replaceFirst("^cache/", app.getCacheDir() + "/"));
                        }
                    }
                    open(intent);
                    break;
                }
                case "log": // log:TAG prints what the app and its libraries logged so far under tags that start so
                    for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
                        if (item.tag.startsWith(arg)) {
                            System.out.println("> log " + item.tag + ": " + item.msg);
                        }
                    }
                    return;
                case "tn": { // tn:MER_ID calls OrderUpmpService.getTn, which no screen calls, off the main thread
                    Thread t = new Thread(() -> System.out.println("> tn " + arg + ": "
                            + new com.lorsanor.service.OrderUpmpService(app).getTn(Integer.parseInt(arg))));
                    t.start();
                    t.join();
                    break;
                }
                case "download": // DownloadManager's part: each enqueued file fetched and written, the broadcast sent
                    String done = Drive.download(app);
                    System.out.print(done.isEmpty() ? "> no download enqueued\n" : "> " + done.replace("\ndownload", "\n> download"));
                    break;
                case "page": { // page:ID prints the URL the WebView loaded and, for an asset, its title and size
                    String url = shadowOf((android.webkit.WebView) find(arg)).getLastLoadedUrl();
                    String info = "";
                    if (url != null && url.startsWith("file:///android_asset/")) {
                        byte[] page = app.getAssets().open(url.substring(22)).readAllBytes();
                        String html = new String(page, java.nio.charset.StandardCharsets.UTF_8);
                        info = " (" + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + ", " + page.length + " bytes)";
                    }
                    System.out.println("> page " + arg + ": " + url + info);
                    return;
                }
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            settle(1);
        }

        private void show() {
            if (stack.isEmpty()) {
                return;
            }
            System.out.println("Activity: " + current().getClass().getName() + (home ? " (behind the home screen)" : ""));
            System.out.println(texts(current().getWindow().getDecorView(), "  "));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                System.out.println(texts(dialog.getWindow().getDecorView(), "  "));
            }
        }

        private static String texts(View v, String indent) {
            StringBuilder sb = new StringBuilder();
            if (!v.isShown() && v.getParent() != null) {
                return "";
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String box = !(v instanceof CompoundButton) ? "" : ((CompoundButton) v).isChecked() ? "[x] " : "[ ] ";
                sb.append(indent).append(box).append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) v).getChildAt(i), indent));
                }
            }
            return sb.toString();
        }

        private void screenshot(String path) throws Exception {
            if (stack.isEmpty()) {
                return;
            }
            View root = current().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + path);
        }
    }
}
