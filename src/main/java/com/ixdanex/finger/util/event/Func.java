/*
 * Base for FuncTool callbacks, offering interrupt checks and sleeping that propagate
 * InterruptedException.
 */
package com.ixdanex.finger.util.event;

public class Func {
    protected void throwInterrupt() throws InterruptedException{
        if(Thread.currentThread().isInterrupted()){
            throw new InterruptedException();
        }
    }
    protected void sleep(long time) throws InterruptedException{
        Thread.sleep(time);
    }


}
