/*
 * Reads R.array.report_types, whose entries are "key;value" strings, and returns its keys, its
 * values, or the value for one key.
 */
package com.ixdanex.finger.util;

import android.content.Context;

import com.ixdanex.finger.R;

import java.util.ArrayList;
import java.util.List;

public class ReportTypeUtil {
    public static List<String> getKeys(Context context) {
        String[] arrays = context.getResources().getStringArray(R.array.report_types);

        List<String> keys = new ArrayList<>();

        for (String string : arrays) {
            // Takes the part before the first ';', for example "1" from "1;Spam".
            keys.add(string.split(";")[0]);
        }

        return keys;
    }

    public static String getValue(Context context, String key) {
        String[] arrays = context.getResources().getStringArray(R.array.report_types);

        // Matching on the key plus ";" keeps key "1" from matching an entry such as "12;...".
        String start = key + ";";
        for (String string : arrays) {
            if (string.startsWith(start)) {
                return string.split(";")[1];
            }
        }

        // Null when no entry has the key.
        return null;
    }

    public static List<String> getValues(Context context) {
        String[] arrays = context.getResources().getStringArray(R.array.report_types);

        List<String> values = new ArrayList<>();

        for (String string : arrays) {
            // An entry without ';' makes index 1 throw, and any text after a second ';' is
            // dropped.
            values.add(string.split(";")[1]);
        }

        return values;
    }
}
