/*
 * Static helpers that start and stop a repeating RxJava subscription posting a SyncCustomerEvent
 * on the event bus. The caller keeps the returned Subscription and passes it back to stop or
 * restart the timer.
 */
package com.ixdanex.finger.util.timer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.event.SyncCustomerEvent;
import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.abs.BaseUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * Timer that posts a customer sync event every 3 seconds
 */
public class SyncCustomerTimer extends BaseUtil {

    /**
     * Stops the given subscription before starting a new one, so a restart does not leave the old
     * timer posting as well.
     */
    public static Subscription start(@Nullable Subscription timer)
    {
        stop( timer );
        return start( );
    }

    public static Subscription start( )
    {
        // The first event is posted at once, then one more every three seconds until unsubscribed.
        return Observable.interval( 0, 3, TimeUnit.SECONDS )
                .subscribe( new Subscriber<Long>( )
                {
                    @Override
                    public void onCompleted( )
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // An error ends the subscription, so posting stops until start is called
                        // again.
                        getLogger( ).i( "在轮询Customers时发生错误" );
                    }

                    @Override
                    public void onNext(Long aLong)
                    {
                        EventBusUtil.post( new SyncCustomerEvent( ) );
                    }
                } );
    }

    public static void stop(@Nullable Subscription timer)
    {
        // Null or already unsubscribed timers are ignored, so stop can be called more than once.
        if (timer != null && !timer.isUnsubscribed( ))
        {
            timer.unsubscribe( );
        }
    }

    @NonNull
    protected static Logger getLogger( )
    {
        return mLogger == null ? mLogger = Logger.getInstance( EventBusUtil
                .class ) : mLogger;
    }
}
