package com.ixdanex.finger.event.abs;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * 后台运行状态下的事件,如果有UI操作的业务建议不要继承本类
 */
public abstract class BackGroundEvent extends SimpleEvent {
    /**
     * do work
     * 运行在后台线程
     *
     * @param context 上下文, 可为空
     */
    public abstract void doWork(@Nullable Context context);
}
