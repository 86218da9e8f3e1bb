/*
 * Retained at runtime so FuncTool can read it by reflection; value selects the thread, ASYNC by
 * default.
 */
package com.ixdanex.finger.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})

public @interface Sync {
    SyncType value() default SyncType.ASYNC;
}
