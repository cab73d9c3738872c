/*
 * Watches an IdleConnection from its own thread and closes it once it has gone unused for the
 * configured timeout. run samples every five seconds, sometimes sends a keep-alive, and compares
 * the time since the connection's last access against the timeout. cancelAndWait, called from
 * another thread, marks the connection closed, wakes the sampler and blocks until run has
 * finished.
 */
package com.ixdaria.backup;

/**
 * <b>Timeout Detector</b> automatically closes an idled connection
 */
class TimeoutDetector implements Runnable
{
    /**
     * The sampling wait interval
     */
    private static final long samplePeriod = 1000L*5;

    /**
     * Written only in run's finally block; volatile so the polling loop in cancelAndWait sees the
     * update.
     */
    private volatile boolean finished;

    private PauseGate sleeper;

    private final IdleConnection connection;

    private TimeoutDetector(IdleConnection connection)
    {
    	this.connection = connection;
        finished = false;
        this.sleeper = new PauseGate();
    }

    public final void run()
    {
        try
        {
            long timeoutPeriod = IdleConnection.getSettings(connection).getTimeoutMillis();
            
            byte timeoutCounter = 1;
            
            if(DebugFlags.verbose) IdleConnection.getLogger(connection).debug("[TimeoutDetector]Started");
            while(!IdleConnection.isClosed(connection))
            {
                sleeper.await(samplePeriod);
                // keepAlive is sent only when the counter masked with 0x111 is zero. Because the
                // counter starts at 1, the first sample skips it and the second (value 2) sends
                // it.
                if((timeoutCounter++ & 0x111) == 0)
                	connection.keepAlive(IdleConnection.getSettings(connection), IdleConnection.getSessionId(connection), IdleConnection.getSessionInfo(connection));
                // With a 60000 ms timeout and the last access 58000 ms ago, 2000 ms remain and the
                // loop samples again.
                long timeoutLeft =  timeoutPeriod - (System.currentTimeMillis() - connection.getLastAccessTime());
                if(timeoutLeft > 0L)
                {
                    if(DebugFlags.verbose) IdleConnection.getLogger(connection).debug((new StringBuffer()).append("Timeout in ").append(Long.toString(timeoutLeft)).append("ms").toString());
                    continue;
                }
                IdleConnection.setClosed(connection, true);
                // The warning shows the configured timeout, not the measured idle time, split into
                // the h, m and s parts from splitSeconds.
                int time[] = DateUtil.splitSeconds(timeoutPeriod / 1000L);
                IdleConnection.getLogger(connection).warn((new StringBuffer()).append("Timeout ! Connection has been idled for more than ").append(time[0]).append("h").append(time[1]).append("m").append(time[2]).append("s").toString());
                connection.closeConnection();
                
                // there is no point to keep on sleeping if the connection is already closed
                break;
            }
            if(DebugFlags.verbose) IdleConnection.getLogger(connection).debug("[TimeoutDetector]Ended");
        }
        finally
        {
            // Set in finally so cancelAndWait also returns when run ends by an exception.
            finished = true;
        }
    }

    public final void cancelAndWait()
    {
        // Setting closed ends run's loop at its next check. Releasing the gate wakes the sampler
        // from its five-second wait, so that check comes sooner.
        IdleConnection.setClosed(connection, true);
        sleeper.release();
        while(!finished)
        {
            // wait to be sure the thread is cleared
            PauseGate pg = new PauseGate();
            while(!finished) pg.await(200L);
        }
    }
}
