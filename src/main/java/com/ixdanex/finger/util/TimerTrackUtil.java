/*
 * Measures per-thread CPU time between begin and end; end throws NullPointerException unless begin
 * ran on that thread.
 */
package com.ixdanex.finger.util;

import android.os.SystemClock;

public class TimerTrackUtil
{
	private static ThreadLocal<Long> __start = new ThreadLocal<Long>();
	public static void begin(){
		__start.set(SystemClock.currentThreadTimeMillis());
	}
	public static long end(){
		return SystemClock.currentThreadTimeMillis() - __start.get();
	}
}
