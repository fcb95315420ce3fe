/*
 * Application entry point that, at start-up, checks the network and starts NotifyService polling
 * when the MyProfile.isAlarm throttle allows. It then clears the file cache and loads the dislike
 * list on a background thread. It also keeps weak references to registered activities so exit can
 * finish all live ones at once.
 */
package com.lorsanor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lorsanor.net.DislikeNet;
import com.lorsanor.task.NotifyService;
import com.lorsanor.utils.AlarmUtils;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RoseApp extends Application {

    private static final String TAG = "RoseApp";
    private static RoseApp instance;
    /**
     * Weak references let finished activities be garbage collected while still listed.
     */
    private List<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();

    /**
     * Returns the static instance, creating a new RoseApp object when the field is null.
     */
    public static RoseApp getInstance() {
        if (instance == null) {
            instance = new RoseApp();


        }
        return instance;
    }

    /**
     * 添加Activity到容器中（弱引用，已回收的同时移除）
     */
    public void addActivity(Activity activity) {
        if (activityList == null) {
            activityList = new LinkedList<WeakReference<Activity>>();
        }
        for (Iterator<WeakReference<Activity>> it = activityList.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        activityList.add(new WeakReference<Activity>(activity));
    }

    /**
     * 遍历所有Activity退出
     */
    public void exit(Context c) {
        closeActivity(c);
        MyProfile.checkedAvatar = false;
    }

    public void closeActivity(Context c) {
        if (activityList == null) {
            return;
        }

        // Finishes each activity still alive but keeps every reference; cleared ones are pruned
        // only on the next addActivity.
        for (WeakReference<Activity> ref : activityList) {
            Activity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * application init work
     */
    public void init() {
        // One try block covers all the steps, so an exception in an earlier step skips the ones
        // after it.
        try {
            NetReceiver.getNetStatus(this);
            if(MyProfile.isAlarm()) {
                AlarmUtils.startPollingService(this, NotifyService.class,
                    "com.lorsanor.task.NotifyService");
            }
            FileUtils.clearCache(this);
            new GetDislikeListThread(this).start();
        }
        catch(Exception e) {
            Logger.e(TAG, "init application info fail.", e);
        }
    }

    /**
     * Inner thread holding a Context for DislikeNet; on failure it logs the error and
     * Global.dislikeList keeps its previous value.
     */
    class GetDislikeListThread extends Thread{

        private Context c;
        public GetDislikeListThread(Context c) {
            this.c = c;
        }

        @Override
        public void run() {
            try {
                Global.dislikeList = DislikeNet.getAll(c);
            }
            catch(Exception e) {
                Logger.e(TAG, "get dislike list fail.", e);
            }
        }
    }
}
