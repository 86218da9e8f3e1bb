/*
 * Two-argument callback; overrides must repeat @Sync, since FuncTool reads the concrete class.
 */
package com.ixdanex.finger.util.event;

public abstract class Func2<T1,T2> extends Func {

    @Sync
    public abstract void func(T1 t1,T2 t2);

}
