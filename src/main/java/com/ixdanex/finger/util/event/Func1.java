/*
 * One-argument callback; overrides must repeat @Sync, since FuncTool reads the concrete class.
 */
package com.ixdanex.finger.util.event;

public abstract class Func1<T1> extends Func {
    @Sync
    public abstract void func(T1 t1);
}
