/*
 * Static facade over the settings kept by ConfigUtil and over the app's working-directory layout.
 * Each getter reads one key through ConfigUtil.getProperty, with a fallback used when the key is
 * absent. Each setter writes through ConfigUtil.setProperty, which saves the whole set to disk on
 * every call. The path helpers derive tmp, posters, logs, images and database locations from
 * ConfigUtil's working directory and create folders on demand. Device helpers read the package
 * version, test a fixed file to pick the "LD" or "ZK" capture type and id prefix, and build a
 * device id from the Wi-Fi MAC or the IMEI.
 */
package com.ixdanex.finger.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.ixdanex.finger.R;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

public class AppConfig
{
    static final Logger logger = Logger.getLogger(AppConfig.class);

    /**
     * Shared generator for the random image bucket used by generatePngPath.
     */
    private static Random random = new Random();

    public static final String USER_INFO_GET_PAGE = "http://www.userinfo-host.example:10004/fp_user/views/user_info.get_page.php";
    public static final String USER_INFO_GET_JSON = "http://www.userinfo-host.example:10004/fp_user/views/user_info.get_json.php";

    /**
     * Each endpoint comes from the config file when the key is present there, otherwise from the
     * built-in default. ConfigUtil reads the file once and caches it, so edits to the file made
     * later in the same process are not seen.
     */
    public static String getUserServiceUrl()
    {
        return ConfigUtil.getProperty("userServiceUrl", "https://service.example");
    }

    public static String getQrServiceUrl()
    {
        return ConfigUtil.getProperty("qrServiceUrl", "https://report.qrservice.example");
    }

    public static String getAppServerUrl()
    {
        return ConfigUtil.getProperty("appServerUrl", "http://www.app-server.example:10001");
    }

    public static String getReportApiUrl()
    {
        return ConfigUtil.getProperty("reportApiUrl", "https://report.example:8151");
    }

    /**
     * Like the other getters with a null default, this returns null until the key has been set
     * once.
     */
    public static String getInit()
    {
        return ConfigUtil.getProperty("init", null);
    }

    public static void setInit(String init)
    {
        ConfigUtil.setProperty("init", init);
    }

    public static String getUsername()
    {
        return ConfigUtil.getProperty("username", null);
    }

    public static void setUsername(String username)
    {
        ConfigUtil.setProperty("username", username);
    }

    public static String getPassword()
    {
        return ConfigUtil.getProperty("password", null);
    }

    public static void setPassword(String password)
    {
        ConfigUtil.setProperty("password", password);
    }

    public static String getProxyId()
    {
        return ConfigUtil.getProperty("proxyId", null);
    }

    public static void setProxyId(String proxyId)
    {
        ConfigUtil.setProperty("proxyId", proxyId);
    }

    public static String getProxyName()
    {
        return ConfigUtil.getProperty("proxyName", null);
    }

    public static void setProxyName(String proxyName)
    {
        ConfigUtil.setProperty("proxyName", proxyName);
    }

    public static String getReportMetadataVersion()
    {
        return ConfigUtil.getProperty("reportMetadataVersion", null);
    }

    public static void setReportMetadataVersion(String version)
    {
        ConfigUtil.setProperty("reportMetadataVersion", version);
    }

    public static String getProxyPhonenum()
    {
        return ConfigUtil.getProperty("proxyPhonenum", null);
    }

    public static void setProxyPhonenum(String proxyPhonenum)
    {
        ConfigUtil.setProperty("proxyPhonenum", proxyPhonenum);
    }

    public static void setEmail(String email)
    {
        ConfigUtil.setProperty("email", email);
    }

    public static String getEmail()
    {
        return ConfigUtil.getProperty("email", null);
    }

    /**
     * Stored as the text true or false so that getSendToDnzk can parse it back.
     */
    public static void setSendToDnzk(boolean enable)
    {
        ConfigUtil.setProperty("sendToDnzk", enable ? "true" : "false");
    }

    public static boolean getSendToDnzk()
    {
        // The default "True" parses as true because Boolean.parseBoolean ignores case. Any stored
        // text other than a case variant of "true" reads as false.
        String bStr = ConfigUtil.getProperty("sendToDnzk", "True");
        return Boolean.parseBoolean(bStr);
    }

    public static void setCaptureType(String type)
    {
        ConfigUtil.setProperty("captureType", type);
    }

    public static String getCaptureType()
    {
        // The fallback is worked out again from isLD on every call, so only an explicit
        // setCaptureType fixes the value.
        return ConfigUtil.getProperty("captureType", isLD() ? "LD" : "ZK");
    }

    public static String getWorkingDir()
    {
        return ConfigUtil.getWorkdir().getAbsolutePath();
    }

    /**
     * mkdirs also creates missing parent folders. A failure is only logged; nothing is thrown or
     * returned.
     */
    public static void createDirIfNotExist(File dir)
    {
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                logger.i("create folder success:%s", dir.getAbsolutePath());
            } else {
                logger.e("create folder failed :%s", dir.getAbsolutePath());
            }
        }
    }

    /**
     * 创建文件，会自动创建不存在的目录
     *
     * @param file
     * @param override true 文件存在时仍尝试创建 false 文件存在时直接返回
     * @return 是否新建了文件
     * @throws IOException
     */
    public static boolean touchFile(File file, boolean override) throws IOException
    {
        boolean result;
        // With override true, an existing file still goes to createNewFile, which then returns
        // false. So a true result always means the file was newly created.
        if (!file.exists() || override) {
            createDirIfNotExist(file.getParentFile());
            result = file.createNewFile();
        } else result = false;
        return result;
    }

    public static String getTmpDir()
    {
        // Every call checks and creates the folder, so callers always get back an existing
        // workdir/tmp. getPostersDir builds on it to give workdir/tmp/posters.
        File dir = new File(ConfigUtil.getWorkdir().getAbsolutePath(), "tmp");
        createDirIfNotExist(dir);
        return dir.getAbsolutePath();
    }

    public static String getPostersDir()
    {
        File dir = new File(getTmpDir(), "posters");
        createDirIfNotExist(dir);
        return dir.getAbsolutePath();
    }

    @SuppressLint("DefaultLocale")
    public static String generatePngPath()
    {
        // Spreads images over subfolders 000 to 999 by a random bucket. For example, bucket 7
        // gives <workdir>/images/007/<millis>_<uuid>.png. Nothing here creates that folder.
        return String.format("%s/images/%03d/%d_%s.png",
                ConfigUtil.getWorkdir(), random.nextInt(1000),  System.currentTimeMillis(),UUID.randomUUID().toString());
    }

    public static File getLogDir()
    {
        File dir = new File(getWorkingDir(), "/logs");
        createDirIfNotExist(dir);
        return dir;
    }

    public static String getDbPath()
    {
        // Returns a path string only. DefaultSQLiteHelper.open creates the parent folders of
        // whatever path it is given.
        return ConfigUtil.getWorkdir() + "/data/db.sqlite";
    }

    public static boolean isWorkspacePath(String path)
    {
        // This is a plain prefix test against the absolute working directory, and null yields
        // false. makeWorkspacePath keeps such paths as they are and places every other path under
        // the working directory, so "logs/a.txt" becomes <workdir>/logs/a.txt.
        return path != null && path.startsWith(getWorkingDir());
    }

    public static File makeWorkspacePath(String path)
    {
        return isWorkspacePath(path) ? new File(path) : new File(getWorkingDir(), path);
    }

    public static String[] getDefaultTips(Context context)
    {
        return context.getResources().getStringArray(R.array.tips_array);
    }

    public static String getVersionName(Context context)
    {
        String versionName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            // Any lookup failure is logged, and null is returned.
            logger.e(e, "get version error");
        }
        return versionName;
    }

    public static int getVersionCode(Context context)
    {
        return 31;
    }

    public static boolean isLD()
    {
        // The choice rests only on whether this fixed path exists, and the file system is checked
        // again on every call.
        return new File("/sys/zhwpower/zhw_power_finger").exists();
    }

    private static String prefixSystemId(String id)
    {
        // "Z" marks the isLD case and "X" the other case; it goes in front of the W or D source
        // letter added by getSystemId.
        return isLD() ? ("Z" + id) : ("X" + id);
    }

    public static String getSystemId(Context context)
    {
        StringBuilder sb = new StringBuilder();
        String s = null;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String wifiMac = info.getMacAddress();
        if (!StringUtil.isNullOrEmpty(wifiMac)) {

            wifiMac = wifiMac.replaceAll(":", "");
            // With the colons removed, the MAC's 12 hex digits are read as a number, which is at
            // most 2^48-1 = 281474976710655, so %015d always yields exactly 15 digits. For
            // example, 00:11:22:33:44:55 gives 73588229205, then W000073588229205, then
            // XW000073588229205 when isLD is false.
            s = prefixSystemId(String.format("W%015d", Long.parseLong(wifiMac, 16)));
        } else {
            // The IMEI is used only when there is no MAC. If the IMEI is empty too, null is
            // returned.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if (!StringUtil.isNullOrEmpty(imei)) {
                s = prefixSystemId("D" + imei);
            }
        }
        return s;
    }
}
