/*
 * Base class giving subclasses one shared, nullable static logger.
 */
package com.ixdanex.finger.util.abs;

import android.support.annotation.Nullable;

import com.ixdanex.finger.util.Logger;

public class BaseUtil {
    @Nullable
    protected static Logger mLogger;
}
