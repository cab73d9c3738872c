package com.ixdaria.backup;

/**
 * <p>A speed throttle that can add delays between data transmission.</p>
 */
class RateThrottle extends ThrottleBase
{
    /**
     * <p>The maximum number of bytes to be transmitted per second.</p>
     */
    private long bytesPerSec;

    /**
     * <p>The running tab of transmitted bytes since last throttle check.</p>
     */
    private int pendingBytes;

    /**
     * <p>The absolute time for last throttle check.</p>
     */
    private long lastTimeMillis;



    public RateThrottle()
    {
        this(0);
    }

    public RateThrottle(long bitsPerSec)
    {
        super();
        setLimit(bitsPerSec);
    }


    /**
     * <p>Sets the upper limit in bits per second. No validation will be
     * performed against any input value (0 means no limit).</p>
     */
    public final void setLimit(long bitsPerSec)
    {
        // Bits become bytes, e.g. 8000 gives 1000; any limit below 8 becomes 0 and turns
        // throttling off.
        bytesPerSec = bitsPerSec >> 3; // divide by 8
    }

    /**
     * <p>Returns whether this throttle is currently in effect.</p>
     */
    public final boolean isLimited()
    {
        return bytesPerSec != 0;
    }


    /**
     * <p><b>(Internal)</b> Checks the specified number of transmitted bytes.</p>
     *
     * <p>If the throttle limit is currently defined, this method may sleep
     * long enough to ensure that the outbound rate is within the limit.</p>
     */
    public final void throttle(int transmitted)
    {
        if (bytesPerSec == 0) { return; }

        // The first call only starts the window and never waits.
        if (pendingBytes <= 0)
        {
            // initialize to start recording
            pendingBytes += transmitted;

            lastTimeMillis = System.currentTimeMillis();

            return;
        }

        long now = System.currentTimeMillis();

        // A gap of more than five minutes restarts the window with just the current bytes.
        if (now - lastTimeMillis > 300000)
        {
            // excessive delay; ignore previous bytes
            pendingBytes = transmitted;
            lastTimeMillis = now;
            return;
        }

        long elapsed = now - lastTimeMillis;

        // allowed time span in milliseconds
        long timeSpan = pendingBytes * 1000L / bytesPerSec;

        if (elapsed < timeSpan)
        {
            long sleepTime = timeSpan - elapsed;

            try
            {
                synchronized (this)
                {
                    if (debug)
                    {
                        System.out.println(DateUtil.formatCurrentTime() +
                                           "Waiting for " + sleepTime + " ms...");
                    }

                    // Waits on this object, so an interrupt or a notify on it ends the delay
                    // early.
                    wait(sleepTime);
                }

            }
            catch (InterruptedException x) { Thread.currentThread().interrupt(); }
        }

        // reserve for next throttle call
        pendingBytes += transmitted;
    }
}
