/*
 * A background service that polls for new messages and raises notifications. Each onStart launches
 * a NotifyThread. That thread checks network availability, drops starts that come less than 500 ms
 * apart, lets isGetMsg decide whether to poll, and then fetches through MsgService. When the app
 * is in the background it posts a system notification within the user's allowed hours; in the
 * foreground it sends messages to the UI handlers instead. The last-alarm time and the last-poll
 * time are kept in MyProfile and read by every run.
 */
package com.lorsanor.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.lorsanor.MyProfile;
import com.lorsanor.NetReceiver;
import com.lorsanor.R;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.PushSet;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.fragment.MsgContactFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;

import java.util.Calendar;

/**
 * 后台获取数据及消息通知
 */
public class NotifyService extends Service {

    public static final String TAG = "NotifyService";

    public static final String ACTION = "com.lorsanor.task.NotifyService";


    @Override
    public void onCreate() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Every start request spawns a new thread, so overlapping starts run in parallel threads.
        new NotifyThread().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }


    class NotifyThread extends Thread {
        @Override
        public void run() {
            // With no network the run ends without updating the last-alarm time.
            if (!NetReceiver.available) {
                return;
            }

            long current = System.currentTimeMillis();
            // 1000 - 500 gives a 500 ms minimum gap: a start 300 ms after the last accepted one
            // returns here.
            if (current < MyProfile.getLastAlarm() + 1000L - 500L) {
                return;
            }
            // Recorded before the fetch, so later starts measure their gap from the start of this
            // run.
            MyProfile.setLastAlarm(current);

            boolean isRunningFg = CommonUtils.isRunningForeground(NotifyService.this);
            // isGetMsg also saves the poll time when it answers yes, so it is called once per run.
            if (isGetMsg(isRunningFg)) {
                try {
                    MsgService msgService = new MsgService(NotifyService.this);
                    Msg msg = msgService.refreshMsg();
                    if (msg != null) {
                        if (!isRunningFg) {
                            PushSet pushSet = MyProfile.getPushSet(NotifyService.this);
                            if (pushSet.isOpen()) {
                                boolean inTimeSection = false;

                                Calendar cal = Calendar.getInstance();
                                int nowHour = cal.get(Calendar.HOUR_OF_DAY);
                                // Both ends are inclusive hours. With a window of 8 to 22, a
                                // message at 22:40 (hour 22) raises a notification but one at
                                // 23:05 does not; a window whose timeFrom is above timeTo matches
                                // no hour.
                                if (nowHour >= pushSet.getTimeFrom() && nowHour <= pushSet.getTimeTo()) {
                                    inTimeSection = true;
                                }
                                if (inTimeSection) {
                                    showNotification(msg);
                                }
                            }
                        } else {
                            // 当前消息联系人页面
                            Handler handler = MsgContactFragment.handler;
                            // The contact-list handler gets a message only when refreshMsg
                            // returned one, and only if the static handler is set.
                            if (handler != null) {
                                Message m = new Message();
                                m.what = 4006;
                                handler.sendMessage(m);
                            }
                        }
                    }

                    // 前台运行时通知主界面
                    if (isRunningFg) {
                        // Unlike the contact-list message, this one is sent on every foreground
                        // poll, whether or not a message arrived.
                        Handler handler = MainActivity.handler;
                        if (handler != null) {
                            Message m = new Message();
                            m.what = 8006;
                            handler.sendMessage(m);
                        }
                    }
                } catch (Exception e) {
                    // A failure while fetching or signalling ends only this run; the next start
                    // request runs a fresh thread.
                    Logger.e("notify service", "auto get msg fail.", e);
                }
            }
        }
    }

    /**
     * Posts a notification that opens MainActivity with the action action_notify_msg; sound and
     * vibration follow the PushSet flags, and with both off the defaults are 0.
     */
    private void sendNotification(String contentTitle, String contentText) {
        PushSet pushSet = MyProfile.getPushSet(this);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setAction("action_notify_msg");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults((pushSet.isSound() ? Notification.DEFAULT_SOUND : 0)
                        | (pushSet.isVibrate() ? Notification.DEFAULT_VIBRATE : 0))
                .setWhen(System.currentTimeMillis())
                .build();
        // The id is always 0, so each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notification);
    }

    /**
     * 显示新消息通知
     * 
     * @param msg 新消息
     */
    private void showNotification(Msg msg) {
        // 显示：有新消息通知
        String contentTitle = getResources().getString(R.string.app_name);
        String contentText;
        // Sender id 10000 gets its own template; for any other sender the text starts with a
        // default nickname chosen by the user's own sex, the male one when that sex is 0.
        if (msg.getFromUid() == 10000) {
            contentText = getResources().getString(R.string.notify_tpl_receive_mm_msg);
        } else {
            String userName = MyProfile.getProfile(NotifyService.this).getSex().intValue() == 0 ? getResources()
                    .getString(R.string.default_nickname_male)
                    : getResources().getString(R.string.default_nickname_female);
            contentText = userName + getResources().getString(R.string.notify_tpl_receive_msg);
        }

        sendNotification(contentTitle, contentText);
    }

    /**
     * 屏幕亮且前台运行时每次都获取；屏幕亮但不在前台时，3天内15秒一次，5天内1分钟一次，之后3分钟一次；
     * 屏幕关闭时，3天内3分钟一次，5天内10分钟一次，之后1小时一次。
     * 
     * @param runningForeground 是否前台运行
     * @return 是否获取消息
     */
    boolean isGetMsg(boolean runningForeground) {
        // Each branch compares interval with a threshold using strict greater-than. For example,
        // with the screen on, the app in the background and a during of 4 days, interval must
        // exceed 60 000 ms, so at 30 000 ms the method returns false. An interval exactly equal to
        // the threshold does not poll.
        boolean screenOn = CommonUtils.isScreenOn(this);
        long during = MyProfile.getActDuring(this);
        long interval = MyProfile.getIntervalGetMsg(this);
        long threeDays = 3 * 24 * 60 * 60 * 1000L;
        long fiveDays = 5 * 24 * 60 * 60 * 1000L;
        boolean isGetMsg = false;

        if (screenOn) {
            if (!runningForeground) {
                if (during < threeDays) {
                    if (interval > 15 * 1000L) {
                        isGetMsg = true;
                    }
                } else if (during < fiveDays) {
                    if (interval > 60 * 1000L) {
                        isGetMsg = true;
                    }
                } else {
                    if (interval > 3 * 60 * 1000L) {
                        isGetMsg = true;
                    }
                }
            } else {
                isGetMsg = true;
            }
        } else {
            if (during < threeDays) {
                if (interval > 3 * 60 * 1000L) {
                    isGetMsg = true;
                }
            } else if (during < fiveDays) {
                if (interval > 10 * 60 * 1000L) {
                    isGetMsg = true;
                }
            } else {
                if (interval > 60 * 60 * 1000L) {
                    isGetMsg = true;
                }
            }
        }

        if (isGetMsg) {
            // The time is saved only on a yes, so declined checks leave the previous value in
            // place.
            MyProfile.setLastGetMsg(this, System.currentTimeMillis());
        }
        return isGetMsg;
    }

}
