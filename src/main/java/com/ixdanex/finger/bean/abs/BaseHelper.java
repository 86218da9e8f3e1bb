/*
 * Base for helper classes: a static logger field left null for subclasses to fill, and a lookup
 * that maps a string through a table or returns null when the table or key is absent.
 */
package com.ixdanex.finger.bean.abs;

import android.support.annotation.Nullable;

import com.ixdanex.finger.util.Logger;

import java.util.HashMap;

public class BaseHelper {
    /**
     * Static in this class, so one field is shared by every subclass that fills or reads it.
     */
    @Nullable protected static Logger mLogger;

    /**
     * hashmap 里面查找 value，有就转换，没有就返回 null
     */
    protected static @Nullable
    String transValue(@Nullable HashMap<String, String> map, @Nullable String string) {
        String result = null;
        if (map != null) {
            // A null key is allowed, since HashMap accepts one; a key mapped to null also gives
            // null.
            if (map.containsKey(string)) {
                result = map.get(string);
            }
        }
        return result;
    }
}
