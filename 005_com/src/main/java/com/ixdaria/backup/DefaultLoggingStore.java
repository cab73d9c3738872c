package com.ixdaria.backup;

/**
 * Store built on a logging decorator over the default sink.
 *
 */
public class DefaultLoggingStore extends BaseStore
{
    public DefaultLoggingStore()
    {
        super(true, false, new LoggingDecorator(new DefaultSink()));
    }
}
