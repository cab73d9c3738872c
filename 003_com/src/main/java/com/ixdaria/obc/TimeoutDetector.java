/*
 * Watches a RequestHandler connection. run wakes every 5 s, refreshes the session on some passes,
 * and closes the connection once it has been idle longer than the server timeout. awaitStop sets
 * the shared stopped flag, wakes the waiting loop and blocks until run has finished. finished is
 * volatile because the run thread writes it and the stopping thread polls it.
 */
package com.ixdaria.obc;

/**
 * Checks whether the connection has been idle for too long and closes it if so.
 * <p> 
 */ 
class TimeoutDetector implements Runnable
{
    private final RequestHandler owner;

    private volatile boolean         finished;
    private TimedLatch       waiter;
    
    /**
     * Constructor for TimeoutDetector.
     */
    private TimeoutDetector(RequestHandler handler)
    {
        owner= handler;

        finished= false;
        waiter= new TimedLatch();
    }
    
    /**
     * Keep running until timeout.
     */    
    public final void run()
    {
        try
        {
            long timeout= RequestHandler.serverOf( owner ).getTimeout();
            byte counter= 0x01;
    
            if ( RpsConfig.DEBUG )
            {
                RequestHandler.loggerOf( owner ).debug( "[TimeoutDetector]Started" );
            }
    
            while ( ! RequestHandler.stoppedOf( owner ) )
            {
                long inactive;
    
                waiter.await( 5000 );

                // Refresh runs only on passes where the counter before incrementing has no bit of
                // the mask 0x111 set; pass one (1) skips it, pass two (2) refreshes.
                if ( ( ( counter++ ) & 0x111 ) == 0 )
                {
                    owner.refreshSession( RequestHandler.serverOf( owner ), RequestHandler.outputCipherOf( owner ),
                               RequestHandler.inputCipherOf( owner ) );
                }

                // Remaining idle time: e.g. a 300000 ms timeout with the last access 280000 ms ago
                // leaves 20000 ms, so no close yet.
                inactive= timeout - ( System.currentTimeMillis() - owner.getLastAccessTime() );                  
                if( inactive > 0 )
                {
                    if( RpsConfig.DEBUG )
                    {
                        RequestHandler.loggerOf( owner ).debug( "Timeout in " + Long.toString( inactive ) +  "ms" );
                    }
                }                    
                else //timeout. destroy itself
                {
                    // Stopped is set before the close, so the loop and any awaitStop see the
                    // handler as stopped.
                    RequestHandler.setStoppedOf( owner, true );
                    
                    //write into connection log
                    int[] time= DateUtil.splitSeconds( timeout / 1000 );
                    
                    String result= "Timeout ! Connection has been idled for more than " + 
                                   time[ 0 ] + "h" + time[ 1 ] + "m" + time[ 2 ] + "s";
                    RequestHandler.loggerOf( owner ).log( result );
                    
                    // close the connection
                    owner.close();
                    break;
                }
            }
    
            if ( RpsConfig.DEBUG )
            {
                RequestHandler.loggerOf( owner ).debug( "[TimeoutDetector]Ended" );
            }
        }
        finally
        {
            // Set in finally so awaitStop returns even when run ends with an exception.
            finished= true;
        }

    }

    /**
     * Stops the timeout detector.
     */    
    public final void awaitStop()
    {
        RequestHandler.setStoppedOf( owner, true );
        
        // Releasing the latch cuts the current 5 s wait short so run sees the stopped flag
        // quickly; finished is then polled every 200 ms.
        waiter.release();
        
        while ( ! finished )
        {
            TimedLatch stopWaiter= new TimedLatch();

            while ( ! finished )
            {
                stopWaiter.await( 200 );
            }
        }
    }
}
