/*
 * Runs without end, putting increasing Integer values into the queue about every 500 ms and
 * printing each one. Any exception stops the loop and is printed.
 */
package com.ixdaria.obc;

class QueueProducerThread extends Thread
{
    private EventPipe queue;
    TimedLatch sleeper;

    QueueProducerThread(EventPipe queue)
    {
        this.queue = queue;
        sleeper = new TimedLatch();
    }

    public final void run()
    {
        try
        {
            int i = 0;

            // The counter starts at 0 and wraps to negative values after Integer.MAX_VALUE.
            for( ; ; )
            {
                synchronized( queue )
                {
                    Integer intValue = new Integer( i++ );

                    queue.put( intValue );

                    System.out.println( DateUtil.getTimestamp() + "Enqueued i=" + intValue.toString() );
                }

                sleeper.await( 500 );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
}
