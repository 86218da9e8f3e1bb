/*
 * Keeps the app settings as a Properties set backed by config.ini in a folder on external storage,
 * and fixes the working directory beside that file. The set is loaded lazily by the first get, set
 * or delete, under a lock on the class, and is then cached for the life of the process. Every set
 * or delete rewrites the whole file by writing a temporary file and renaming it.
 */
package com.ixdanex.finger.config;

import android.content.Context;
import android.os.Environment;

import com.ixdanex.finger.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

public class ConfigUtil {
	static final Logger logger = Logger.getLogger(ConfigUtil.class);

    public static final String appid = ".com.ixdanex.finger";
    private static Properties properties;
    private static File baseDir;
    private static File configFile;
    private static File workdir;

    static {
        // All locations hang off this one external-storage folder, with config.ini and workdir
        // directly inside it. The .nomedia entry is made with mkdirs, so it is a folder.
        baseDir = new File(Environment.getExternalStorageDirectory(), appid);
        configFile = new File(baseDir, "config.ini");
        workdir = new File(baseDir, "workdir");

        AppConfig.createDirIfNotExist(new File(baseDir,".nomedia"));
    }

    private static Properties _loadProperties() {
        Properties properties = new Properties();
        try {

            // touchFile returns true only when it has just created the file, which is then empty,
            // so reading is skipped. A file that already existed is loaded.
            if(!AppConfig.touchFile(configFile, false)) {
                try (FileInputStream in = new FileInputStream(configFile)) {
                    properties.load(in);
                }
            }
            logger.i("loading configure file success");
        } catch (Exception e) {
            // On failure, the keys loaded so far, possibly none, are still returned, and the
            // callers cache them.
            logger.e(e, "loading configure file failed");
        }
        for (Map.Entry<Object, Object> item : properties.entrySet()) {
            // The stored password is not written to the log.
            logger.i("%s = %s", item.getKey().toString(), "password".equals(item.getKey()) ? "***" : item.getValue()
                    .toString());
        }
        return properties;
    }

    private static boolean _saveProperties(Properties properties) {
        boolean success = false;
        AppConfig.createDirIfNotExist(configFile.getParentFile());

        // Writing config.ini.tmp first and then renaming it keeps a half-written store from
        // replacing the file. If the rename fails, false is returned, but the in-memory value
        // stays changed.
        File tmpFile = new File(configFile.getAbsoluteFile() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                properties.store(out, "");
            }
            if (tmpFile.renameTo(configFile)) {
                logger.i("saving configure file success");
                success = true;
            } else {
                logger.e("saving configure file failed");
            }
        } catch (Exception e) {
            logger.e(e, "saving configure file failed");
        }
        return success;
    }

    private static String _get(String key, String default_value) {
        synchronized (ConfigUtil.class) {
            if (properties == null) {
                properties = _loadProperties();
            }
            return properties.getProperty(key, default_value);
        }
    }

    public static String getProperty(String key, String default_value) {
        return _get(key, default_value);
    }

    public static boolean setProperty(String key, String value) {
        synchronized (ConfigUtil.class) {
            if (properties == null) {
                properties = _loadProperties();
            }
            properties.setProperty(key, value);
            return _saveProperties(properties);
        }
    }

    public static boolean delProperty(Context context, String key) {
        synchronized (ConfigUtil.class) {
            if (properties == null) {
                properties = _loadProperties();
            }
            properties.remove(key);
            return _saveProperties(properties);
        }
    }


    public static File getWorkdir() {
        return workdir;
    }

}
