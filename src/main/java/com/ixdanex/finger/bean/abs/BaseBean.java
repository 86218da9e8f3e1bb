/*
 * Gives bean subclasses a shared Logger, created on the first call to getLogger and cached in a
 * static field. The logger is requested for BaseBean.class whichever subclass calls.
 */
package com.ixdanex.finger.bean.abs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.util.Logger;

/**
 * 描述了 bean 类型的基本功能
 */

public abstract class BaseBean {
    @Nullable private static Logger mLogger;

    protected static @NonNull
    Logger getLogger() {
        Logger result = mLogger;
        if (result == null) {
            result = Logger.getInstance(BaseBean.class);
            mLogger = result;
        }
        return result;
    }
}
