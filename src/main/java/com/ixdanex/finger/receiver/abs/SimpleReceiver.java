/*
 * Base for broadcast receivers that describe their own filter. A subclass fills an IntentFilter,
 * which is built lazily on the first getIntentFilter call and reused afterwards. The static
 * helpers forward events to the event bus.
 */
package com.ixdanex.finger.receiver.abs;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.Logger;

public abstract class SimpleReceiver extends BroadcastReceiver {
    @Nullable
    private Logger mLogger;

    @Nullable
    private IntentFilter mIntentFilter;

    @NonNull
    protected Logger getLogger() {
        if (mLogger == null) {
            mLogger = Logger.getInstance(this.getClass());
        }
        return mLogger;
    }

    @NonNull
    public IntentFilter getIntentFilter() {
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            // Because the filled filter is cached, initIntentFilter runs only once per instance,
            // on the first call.
            initIntentFilter(mIntentFilter);
        }
        return mIntentFilter;
    }

    protected abstract void initIntentFilter(@NonNull IntentFilter intentFilter);

    protected static void post(@Nullable Object event) {
        EventBusUtil.post(event);
    }

    protected static void postSticky(@Nullable Object event) {
        EventBusUtil.postSticky(event);
    }
}
