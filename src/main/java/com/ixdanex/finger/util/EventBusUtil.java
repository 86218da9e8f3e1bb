/*
 * Guards calls to the default EventBus: null subscribers and null events are logged instead of
 * passed on, and registering or unregistering happens only according to isRegistered.
 */
package com.ixdanex.finger.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.util.abs.BaseUtil;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtil extends BaseUtil {
    /**
     * 注册EventBus订阅者。
     *
     * @param subscriber EventBus订阅者
     */
    public static void registerEventBus(@Nullable Object subscriber) {
        // Skipping subscribers that are already registered makes repeated calls, for example from
        // each onStart, harmless.
        if (getEventBus() != null && !getEventBus().isRegistered(subscriber))
            if (subscriber != null) {
                try {
                    // Exceptions from register, such as for a subscriber with no @Subscribe
                    // methods, are logged rather than thrown.
                    EventBus.getDefault().register(subscriber);
                } catch (Exception ex) {
                    getLogger().e(ex, "注册EventBus订阅者时产生了问题");
                }
            } else
                getLogger().e("不能将null注册为订阅者");
    }

    /**
     * 取消EventBus订阅者。
     *
     * @param subscriber EventBus订阅者
     */
    public static void unRegisterEventBus(@Nullable Object subscriber) {
        // Unregistering runs only for registered subscribers, so a second call does nothing.
        if (getEventBus() != null && getEventBus().isRegistered(subscriber))
            if (subscriber != null)
                EventBus.getDefault().unregister(subscriber);
            else
                getLogger().e("取消订阅EventBus的参数不能为null");
    }

    /**
     * 发布事件。
     *
     * @param event 事件
     */
    public static void post(@Nullable Object event) {
        if (getEventBus() != null) {
            if (event != null)
                getEventBus().post(event);
            else
                getLogger().e("不能发布空的事件");
        }
    }

    /**
     * 发布粘性事件
     *
     * @param event 粘性事件
     */
    public static void postSticky(@Nullable Object event) {
        if (getEventBus() != null) {
            // A sticky event stays stored per event type after posting, so getStickyEvent and
            // later subscribers can still read it.
            if (event != null)
                getEventBus().postSticky(event);
            else
                getLogger().e("不能发布空的粘性事件");
        }
    }

    /**
     * 获取EventBus对象。
     *
     * @return EventBus对象，如果EventBus出现问题，可能为null。
     */
    @Nullable
    public static EventBus getEventBus() {
        if (EventBus.getDefault() == null)
            getLogger().e("获取EventBus对象时取到了null");

        // Returns whatever EventBus.getDefault returns; the null check only adds a log line.
        return EventBus.getDefault();
    }

    /**
     * 获取EventBus中保存的粘性事件。
     *
     * @param eventType 事件类型
     * @return 事件对象，如果没有，则为null。
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T getStickyEvent(@Nullable Class<T> eventType) {
        T result = null;
        // A null eventType yields null without querying the bus.
        if (getEventBus() != null && eventType != null)
            result = getEventBus().getStickyEvent(eventType);

        return result;
    }

    @NonNull
    private static Logger getLogger() {
        if (mLogger == null)
            mLogger = Logger.getInstance(EventBusUtil.class);

        return mLogger;
    }
}
