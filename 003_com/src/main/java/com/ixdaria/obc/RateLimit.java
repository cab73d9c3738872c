/*
 * Paces transfers by waiting until the bytes counted in the current window fit the configured
 * rate; a zero rate disables it.
 */
package com.ixdaria.obc;

/**
 * Throttle that waits until the bytes counted keep to the set rate.
 */
class RateLimit extends ProgressTracker
{
    private long bytesPerSecond;
    private long windowStart;
    private long windowBytes;

    public RateLimit()
    {
        this(0);
    }

    public RateLimit(long maxbps)
    {
        delay(maxbps);
    }


    public final void delay(long maxbps)
    {
        // Divides bits per second by 8 to get bytes per second, e.g. 8000 gives 1000;
        // RpsHandler.applyRateLimits shifts its value left by 3 before calling, which this undoes.
        bytesPerSecond = maxbps >> 3;
    }


    public final boolean shouldThrottle()
    {
        return bytesPerSecond != 0;
    }


    public final void setLimit(int size)
    {
        if (bytesPerSecond == 0) return;

        // The first call only records the size and starts the window, without waiting.
        if (windowBytes <= 0)
        {
            windowBytes += size;
            windowStart = System.currentTimeMillis();
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Restart schedule if it is called five minutes between reading
        if (currentTime - windowStart > 1000 * 60 * 5)
        {
            windowStart = currentTime;
            windowBytes = size;
            return ;
        }

        long windowTime = currentTime - windowStart;
        // Time the window's bytes should take at this rate: 5000 bytes at 1000 per second is 5000
        // ms, so with 2000 ms elapsed the caller waits 3000 ms.
        long windowLimit = (1000L * windowBytes) / bytesPerSecond;

        if (windowTime < windowLimit)
        {
            long waitTime = windowLimit - windowTime;

            try
            {
                synchronized (this)
                {
                    if (debugEnabled)
                        System.out.println(DateUtil.getTimeStamp() + "Waiting for " + waitTime + " ms...");

                    // wait needs this object's monitor, hence the synchronized block; an interrupt
                    // just ends the wait early.
                    wait(waitTime);
                }
            }
            catch (InterruptedException e) {}
        }

        // The size is counted after any wait, so it only affects later calls.
        windowBytes += size;
    }
}
