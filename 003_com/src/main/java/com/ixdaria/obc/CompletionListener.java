/*
 * Records that a retry event arrived; done starts false and nothing here resets it.
 */
package com.ixdaria.obc;

public class CompletionListener extends AbstractLogListener
{
    protected boolean done= false;

    public final void onRetry(LogEvent event)
    {
        done = true;
    }

    public final boolean isDone()
    {
        return done;
    }
}
