/*
 * On each broadcast it receives, starts NotifyService polling through AlarmUtils, but only when
 * MyProfile.isAlarm finds more than five seconds since it last returned true.
 */
package com.lorsanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsanor.task.NotifyService;
import com.lorsanor.utils.AlarmUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(MyProfile.isAlarm()) {
            AlarmUtils.startPollingService(context, NotifyService.class,
                    "com.lorsanor.task.NotifyService");
        }
    }
}
