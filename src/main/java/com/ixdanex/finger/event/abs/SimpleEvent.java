/*
 * Base for event objects that post themselves through EventBusUtil, either normally or as sticky
 * events, and share one lazily created logger across all subclasses.
 */
package com.ixdanex.finger.event.abs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.Logger;

/**
 * 事件抽象基类,本类已经包含最基本的操作
 */
public abstract class SimpleEvent implements BaseEvent {
    /**
     * 日志记录器
     */
    @Nullable
    private static Logger mLogger;

    /**
     * 获取日志记录器,如果尚未创建则直接创建一个
     *
     * @return 日志记录器
     */
    @NonNull
    protected static Logger getLogger() {
        // The logger is created on first use and then reused by every subclass; it is obtained for
        // EventBusUtil's class rather than for the subclass.
        if (mLogger == null) {
            mLogger = Logger.getInstance(EventBusUtil.class);
        }
        return mLogger;
    }

    /**
     * post事件
     */
    protected void post() {
        EventBusUtil.post(this);
    }

    /**
     * postSticky事件
     */
    protected void postSticky() {
        EventBusUtil.postSticky(this);
    }
}
