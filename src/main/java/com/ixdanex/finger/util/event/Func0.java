/*
 * Callback with no arguments; overrides must repeat @Sync, because annotations on methods are not
 * inherited.
 */
package com.ixdanex.finger.util.event;

public abstract class Func0 extends Func {
    @Sync
    public abstract void func();
}
