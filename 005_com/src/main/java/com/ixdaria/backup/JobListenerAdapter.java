package com.ixdaria.backup;

/**
 * An adapter class for JobListener that provides default no-op implementation for all the listener methods.
 * @see JobListener
 */
public abstract class JobListenerAdapter implements JobListener
{
    /**
     * Both callbacks do nothing, so subclasses override only the events they need.
     */
    public void onJobStarted(JobEvent event) {}
    public void onJobFinished(JobEvent event) {}
}
