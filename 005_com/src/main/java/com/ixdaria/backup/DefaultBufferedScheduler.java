package com.ixdaria.backup;

/**
 * Default buffered scheduler.
 *
 */
public class DefaultBufferedScheduler extends BufferWriter
{
    /**
     * Constructs a default buffered scheduler.
     */
    public DefaultBufferedScheduler()
    {
        // Always writes through a new IntTableBuffer, whose size is fixed at 8.
        super(new IntTableBuffer());
    }
}
