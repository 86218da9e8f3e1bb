package com.ixdanex.finger.event.abs;

/**
 * 事件基类
 */
public interface BaseEvent {
}
