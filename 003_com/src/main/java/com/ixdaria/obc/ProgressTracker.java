package com.ixdaria.obc;

/**
 * Public API for classes that limit rate of progress..
 */
public abstract class ProgressTracker
{
    /** 
     * "Property" set to turn on / off debug messages in this class
     */
    private static final String debugProperty =
        System.getProperty ("throttle.debug");

    /**
     * True if we should say messages to help debug this package.
     */
    protected static final boolean debugEnabled = "true".equalsIgnoreCase (debugProperty);

    //
    // Abstract methods to implement..
    //
    public abstract void delay (long baseProgress);

    public abstract boolean shouldThrottle ();

    public abstract void setLimit (int pct);
    
    /**
     * Always returns a new RateLimit. The debug flag is read once at class load and is on only for
     * "true", in any case.
     */
    public static final ProgressTracker create ()
    {
        return new RateLimit ();
    }
    
}
