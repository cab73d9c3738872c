/*
 * Waits up to config.timeoutMillis on its own monitor and then interrupts the target thread,
 * unless cancel() set finished first.
 */
package com.ixdaria.obc;

class TimeoutInterrupter extends Thread
{
    private final BaseConnection config;

    private boolean finished;
    private Thread target;

    public TimeoutInterrupter( BaseConnection config, Thread thread )
    {
        this.config = config;
        this.finished = false;
        this.target = thread;
    }

    public final synchronized void cancel()
    {
        finished = true;
        notify();
    }

    public final synchronized void run()
    {
        try
        {
            // Checked before waiting, so a cancel before the thread starts prevents the interrupt.
            if( finished ) return;

            // A timeout of 0 makes wait block until notify. Any Throwable is printed and the
            // target is still interrupted.
            wait( config.timeoutMillis );

            if( finished ) return;
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }

        target.interrupt();
    }
}
