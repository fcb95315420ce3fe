/*
 * Reacts to a finished DownloadManager download. When the download's id matches the upgrade
 * download stored in MyProfile's ApkInfo, it finds the named file in the app's external Downloads
 * directory. It then checks that the archive is signed with the same certificate set as the
 * installed app, and only then opens the system package installer on it. Each failed check logs an
 * error and stops with no further action.
 */
package com.lorsanor;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lorsanor.utils.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * apk download broadcast receiver
 */
public class CompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "CompleteReceiver";

    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            return;
        }
        // -1 is the fallback when the extra is absent. It is also the ApkInfo default, so an unset
        // stored id can never match a real download.
        long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downId == -1) {
            return;
        }
        // Other downloads raise this broadcast too; only the id recorded in ApkInfo goes on.
        if (MyProfile.getApkInfo(context).getDownId() != downId) {
            Logger.e(TAG, "download id does not match apk download, " + downId);
            return;
        }

        File appDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (appDir == null || !appDir.exists() || TextUtils.isEmpty(appDir.getAbsolutePath())) {
            Logger.e(TAG, "invalid apk download dir");
            return;
        }
        String appDirPath = appDir.getAbsolutePath();
        // Ensures a trailing separator before the stored name is appended, e.g. /x/Download plus
        // app.apk gives /x/Download/app.apk.
        if (!appDirPath.endsWith("/")) {
            appDirPath = appDirPath + "/";
        }
        String name = MyProfile.getApkInfo(context).getName();
        if (TextUtils.isEmpty(name)) {
            Logger.e(TAG, "apk name is empty");
            return;
        }
        String path = appDirPath + name;
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            Logger.e(TAG, "apk file not exists not exists , " + path);
            return;
        }
        if (!hasSameSignatures(context, path)) {
            Logger.e(TAG, "apk signature does not match installed app, " + path);
            return;
        }

        Intent intentInstall = new Intent(Intent.ACTION_VIEW);
        // A receiver context has no activity task to start into, so the installer needs a new
        // task.
        intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intentInstall);
    }

    /**
     * Compares the two signature arrays as sets, so order and duplicates are ignored. A missing or
     * empty signature list on either side, or a NameNotFoundException for the own package, gives
     * false.
     */
    private static boolean hasSameSignatures(Context context, String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (self == null || self.signatures == null || self.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(self.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
