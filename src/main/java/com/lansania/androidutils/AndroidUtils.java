/*
 * Reads facts about the installed package and an image file and hands each result to Unity through
 * UnityPlayer.UnitySendMessage on the object named CanvasContext, so callers get answers through
 * named receiver methods, not return values. Both date methods do the same lookup: application
 * context, then PackageManager, then this package's PackageInfo, then a millisecond timestamp
 * formatted as text.
 */
package com.lansania.androidutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.ExifInterface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidUtils {

    public static void GetInstallationDate() {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = 0;
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            long installTime = packageInfo.firstInstallTime;
            // Formats the epoch-millisecond time in the device's default time zone. If any step
            // above throws, nothing is sent and the receiver is never called.
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(installTime));
            UnityPlayer.UnitySendMessage("CanvasContext", "ReceiveInstallationDate", dateStr);
        }catch (Exception ignored){}
    }

    public static void GetLastUpdateDate() {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = 0;
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            long updateTime = packageInfo.lastUpdateTime;
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(updateTime));
            UnityPlayer.UnitySendMessage("CanvasContext", "ReceiveLastUpdateDate", dateStr);
        }catch (Exception ignored){}
    }

    public static void GetImageOrientationFromExif(String imgPath) {
        int imageOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface ei = new ExifInterface(imgPath);
            imageOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {}
        // Path and EXIF orientation code travel together as "path|code" so the receiver can match
        // each reply to its request. An unreadable file and a missing tag both give
        // ORIENTATION_NORMAL, which is 1.
        UnityPlayer.UnitySendMessage("CanvasContext", "ReceiveImageOrientation", imgPath + "|" + imageOrientation);
    }

    public static void StartNetworkDiscovery() {
    }
}
