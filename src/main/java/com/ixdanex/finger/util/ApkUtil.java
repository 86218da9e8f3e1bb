/*
 * Reads the version code of an APK file and asks the system to install an APK from a Uri.
 */
package com.ixdanex.finger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ApkUtil {
    static Logger logger = Logger.getLogger(ApkUtil.class);

    public static int readApkVersion(Context context, Uri uri) {

        logger.i("检测APK版本： %s", uri.getPath());

        // -1 is returned when the archive cannot be parsed or reading it throws.
        int versionCode = -1;

        try {
            PackageManager pm = context.getPackageManager();
            // Only uri.getPath() is used, so the Uri must point at a file path that can be read
            // here.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(uri.getPath(),
                    PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                logger.i("APK版本: %d", versionCode);
            } else {
                logger.i("未获取到APK版本");
            }
        } catch (Exception ex) {
            logger.e(ex, "读取APK信息错误");
        }

        return versionCode;
    }

    public static void installApk(Context context, Uri uri) {
        logger.i("开始安装APK");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
