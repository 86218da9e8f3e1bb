/*
 * Reads and writes private SharedPreferences files by name without ever letting an exception reach
 * the caller. Both readSP and writeSP go through getSP, which returns null for a null context or a
 * blank name. They turn that null, or any thrown exception, into a null result or a skipped write,
 * and log the problem through a Logger created on first use.
 */
package com.ixdanex.finger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixdanex.finger.util.abs.BaseUtil;

import java.util.Map;

public class SharedPreferencesUtil extends BaseUtil {

    /**
     * Returns a snapshot of every entry in the named file, or null when the context is null, the
     * name is blank or reading fails; callers cannot tell these cases apart.
     */
    @Nullable
    public static Map<String, ?> readSP(@Nullable Context context, @Nullable String sharedPreferencesName) {
        Map<String, ?> result;
        try {
            SharedPreferences sp = getSP(context, sharedPreferencesName);
            if (sp != null)
                result = sp.getAll();
            else result = null;
            Log.v("IxdaNex", "成功读取日志：" + sharedPreferencesName);
        } catch (Exception e) {
            result = null;
            getLogger().e(e, "读取SharedPreferences %s 时发生问题", sharedPreferencesName);
        }
        return result;
    }

    public static void writeSP(@Nullable Context context, @Nullable String sharedPreferencesName, @Nullable Map<String, String> data) {
        try {
            SharedPreferences sp = getSP(context, sharedPreferencesName);
            // Only a non-empty map is written, and every value is stored as a string; apply()
            // updates memory at once and writes to disk in the background, so this returns before
            // the file is saved.
            if (sp != null && data != null && data.size() > 0) {
                SharedPreferences.Editor editor = sp.edit();
                for (String key : data.keySet()) {
                    editor.putString(key, data.get(key));
                }
                editor.apply();
            }
            Log.v("IxdaNex", "成功写入日志：" + sharedPreferencesName);
        } catch (Exception e) {
            getLogger().e(e, "写SharedPreferences %s 时发生问题", sharedPreferencesName);
        }
    }

    @Nullable
    public static SharedPreferences getSP(@Nullable Context context, @Nullable String sharedPreferencesName) {
        SharedPreferences result = null;
        try {
            if (context == null) {
                getLogger().e("Context 不能为null");
            } else if (sharedPreferencesName == null || sharedPreferencesName.trim().equals("")) {
                getLogger().e("SharedPreferences名字不能为空");
            } else {
                result = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    private static Logger getLogger() {
        if (mLogger == null) {
            mLogger = Logger.getInstance(SharedPreferencesUtil.class);
        }

        return mLogger;
    }
}
