/*
 * Runs the app's self-update loop on a background HandlerThread. A periodic Runnable reads the
 * server's version code and compares it with the installed one. When the server is newer, it
 * either enqueues a DownloadManager download of that APK or, if that version was already enqueued,
 * checks the download and hands a finished APK with a matching signature to the installer on the
 * main thread. The version and download id of the last enqueued APK live in the "download"
 * SharedPreferences, which links download and install across runs. onCreate starts the loop and
 * the binder's requestUpdate restarts it; it reschedules itself hourly after success and every
 * minute after any failure.
 */
package com.ixdanex.finger.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ixdanex.finger.R;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.RestfulUtil;
import com.ixdanex.finger.executors.MainHandler;
import com.ixdanex.finger.util.ApkUtil;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.auth.AuthenticationException;

public class UpdateAppService extends Service {

    static final Logger logger = Logger.getLogger(UpdateAppService.class);

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Runnable mRunnable;

    private UpdateBinder mUpdateBinder;
    private DownloadManager downloadManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mUpdateBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandlerThread = new HandlerThread(this.getClass().getName());
        mHandlerThread.start();
        // The handler is bound to the worker thread's looper, so every run of mRunnable, including
        // the network request and file work, happens off the main thread; onDestroy quits this
        // thread to stop the loop.
        mHandler = new Handler(mHandlerThread.getLooper());
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int remote_version = getRemoteVersion();
                    int local_version = getLocalVersion(UpdateAppService.this);

                    logger.i("local version:%d   remote version:%d", local_version, remote_version);

                    // Only a strictly greater remote code leads to update; for example local 12
                    // and remote 13 calls update(13), while remote 12 or lower only shows the
                    // newest-version toast.
                    if (remote_version > local_version) {
                        update(remote_version);
                    } else {
                        Toast.show(UpdateAppService.this, getString(R.string.is_newest_version));
                    }

                    // The next check is one hour away (3600 * 1000 ms) whether or not an update
                    // was started, because update only enqueues or installs and does not wait.
                    mHandler.postDelayed(mRunnable, 3600 * 1000);
                } catch (Exception ex) {
                    logger.e(ex, "get remote version failed");
                    Toast.show(UpdateAppService.this, getString(R.string.error_get_remote_version));
                    // Any exception lands here, including a non-numeric version string or a
                    // failure inside update, and the check is retried after one minute instead of
                    // an hour.
                    mHandler.postDelayed(mRunnable, 60 * 1000);
                }
            }
        };

        mUpdateBinder = new UpdateBinder();
        // Posts the first check as soon as the service is created, before any client binds.
        mUpdateBinder.requestUpdate();
    }

    /**
     * Builds the APK URL from the server base and the version, for example version 13 gives
     * "<server>/apk/com.ixdanex.finger_13.apk", and enqueues a hidden download to one fixed file
     * under the public Downloads directory. The version and id are recorded right after
     * enqueueing, so later checks query this download instead of starting another.
     */
    private static void download(final Context context, final int remoteVersion) {
        logger.d("download begin ...");

        Toast.show(context, context.getString(R.string.start_downloading_newest_version));
        String url = String.format("%s/apk/com.ixdanex.finger_%d.apk", AppConfig.getAppServerUrl(), remoteVersion);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ZWB/com.ixdanex.finger.apk");
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle(context.getString(R.string.update_software));

        // remove the previously downloaded apk at the download destination
        File apk_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ZWB"),
                "com.ixdanex.finger.apk");
        // The boolean result is ignored, so an absent file is fine here.
        apk_file.delete();

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        logger.d("download start;  remoteVersion:%d  downloadId:%d", remoteVersion, downloadId);
        setDownloadedVersion(context, remoteVersion, downloadId);
    }

    /**
     * Any exception while parsing the string or checking its path is logged and reported as false,
     * so callers get no exception for a null or malformed local URI.
     */
    private static boolean uriExist(String uri_str) {
        boolean ret = false;
        try {
            Uri uri = Uri.parse(uri_str);
            ret = new File(uri.getPath()).exists();
        } catch (Exception ex) {
            logger.e(ex, "file uri error: %s", uri_str);
        }
        return ret;
    }

    /**
     * Accepts the archive only if its package name equals this app's, it has at least one
     * signature, and its signature array equals the installed package's. Any failure to read
     * either side counts as a mismatch.
     */
    private static boolean matchesInstalledPackage(Context context, String uri_str) {
        try {
            String path = Uri.parse(uri_str).getPath();
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception ex) {
            logger.e(ex, "read apk signature failed: %s", uri_str);
            return false;
        }
    }

    private void update(int remoteVersion) throws Exception {
        logger.d("start update, remote version %d", remoteVersion);

        Pair<Integer, Long> downloadedPair = getDownloadedVersionAndId(this);
        // No record, or a record for another version (stored 12, remote 13), starts a fresh
        // download; a record for the same version goes to install, which inspects that download's
        // status.
        if (downloadedPair == null || downloadedPair.first != remoteVersion) {
            download(this, remoteVersion);
        } else {
            install(this);
        }
    }

    @Override
    public void onDestroy() {
        mHandlerThread.quit();
        super.onDestroy();
    }

    private static int getRemoteVersion() throws IOException, AuthenticationException {
        String version_str = RestfulUtil.RestfulBuilder
                .create(AppConfig.getAppServerUrl() + "/apk/version.code")
                .doGet()
                .toUTF8();

        return Integer.parseInt(version_str.trim());
    }

    private static int getLocalVersion(Context context) {
        return AppConfig.getVersionCode(context);
    }

    /**
     * -1 marks "not stored" for both keys, and the pair is returned only when both are present.
     */
    private static Pair<Integer, Long> getDownloadedVersionAndId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("download", Context.MODE_PRIVATE);
        int version = sp.getInt("download.version", -1);
        long downloadId = sp.getLong("download.id", -1);

        return version == -1 || downloadId == -1
                ? null
                : new Pair<>(version, downloadId);
    }

    /**
     * commit writes synchronously, so the record is saved before the caller continues.
     */
    public static void setDownloadedVersion(Context context, int version, long downloadId) {
        SharedPreferences sp = context.getSharedPreferences("download", Context.MODE_PRIVATE);
        sp.edit()
                .putInt("download.version", version)
                .putLong("download.id", downloadId)
                .commit();
    }

    /**
     * Returns the status and local URI of the download id, or null when DownloadManager has no row
     * for it, as after remove. The cursor is closed on both paths.
     */
    private static Pair<Integer, String> getStatusAndUri(DownloadManager downloadManager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String local_uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                return new Pair<>(status, local_uri);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Acts only when the recorded version is newer than the installed one, so after the new APK is
     * installed the old record is ignored.
     */
    public static void install(final Context context) {
        Pair<Integer, Long> downloadedPair = getDownloadedVersionAndId(context);
        if (downloadedPair != null) {
            int localVersion = getLocalVersion(context);
            if (localVersion < downloadedPair.first) {
                logger.i("localVersion[%d] < downloadVersion[%d], start install", localVersion, downloadedPair.first);

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Pair<Integer, String> status_and_uri = getStatusAndUri(downloadManager, downloadedPair.second);
                // A missing download row becomes status -1, which falls through to the last branch
                // and starts the download again.
                int status = status_and_uri != null ? status_and_uri.first : -1;
                String uri_str = status_and_uri != null ? status_and_uri.second : null;

                // A completed file whose package or signature does not match is removed from
                // DownloadManager and not installed. The record stays, so the next check finds no
                // row (status -1) and downloads that version again.
                if (status == DownloadManager.STATUS_SUCCESSFUL && uriExist(uri_str)
                        && !matchesInstalledPackage(context, uri_str)) {
                    logger.e("downloaded apk does not match installed package signature, remove task");
                    downloadManager.remove(downloadedPair.second);
                } else if (status == DownloadManager.STATUS_SUCCESSFUL && uriExist(uri_str)) {
                    logger.i("status successful, request install");
                    final Uri uri = Uri.parse(uri_str);
                    // install runs on the worker thread, so the installer call is posted to the
                    // main thread.
                    MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApkUtil.installApk(context, uri);
                        }
                    });
                } else if (status == DownloadManager.STATUS_PENDING) {
                    logger.i("status pending");
                    Toast.show(context, context.getString(R.string.start_downloading_newest_version));
                } else if (status == DownloadManager.STATUS_RUNNING) {
                    logger.i("status running");
                    Toast.show(context, context.getString(R.string.downloading_newest_version));
                } else {
                    logger.e("status error, remove task and download again");
                    downloadManager.remove(downloadedPair.second);
                    download(context, downloadedPair.first);
                }
            }
        }
    }


    /**
     * The binder returned from onBind. requestUpdate drops any pending run, such as a scheduled
     * hourly or one-minute retry, before posting a new one, so repeated requests never stack
     * parallel loops.
     */
    class UpdateBinder extends Binder implements IUpdater {

        @Override
        public void requestUpdate() {
            logger.d("requestUpdate");
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }
    }

    public interface IUpdater {
        void requestUpdate();
    }
}
