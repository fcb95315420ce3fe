/*
 * Tracks whether the device has a connected active network in the static available flag. The flag
 * is refreshed on connectivity-change broadcasts and whenever getNetStatus is called directly.
 */
package com.lorsanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetReceiver extends BroadcastReceiver {
    final static String TAG = "NetReceiver";
	public static boolean available = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	getNetStatus(context);
        }
    }

    public static boolean getNetStatus(Context c) {
        // Starts optimistic: if the service is missing or the lookup throws, the result stays
        // true.
        available = true;
    	try {
    		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null) {
            	NetworkInfo ni = cm.getActiveNetworkInfo();
            	// No active network, or one that is not connected, counts as unavailable.
            	if(ni==null
            	|| !ni.isConnected()) {
            		available = false;
            	}
            }
    	}
    	catch(Exception e) {
            Log.e(TAG, "get net status", e);
    	}
    	return available;
    }
}
