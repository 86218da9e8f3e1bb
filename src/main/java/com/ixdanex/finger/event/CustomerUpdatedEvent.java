package com.ixdanex.finger.event;

import com.ixdanex.finger.event.abs.SimpleEvent;

/**
 * Customer已经更新了
 */

public class CustomerUpdatedEvent extends SimpleEvent {
}
