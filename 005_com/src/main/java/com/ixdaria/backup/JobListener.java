/*
 * Declares listener callbacks for the start and the end of a job.
 */
package com.ixdaria.backup;

import java.util.EventListener;

/** Generic JobEvent Listener **/
public interface JobListener extends EventListener
{
    public void onJobStarted(JobEvent event);
    public void onJobFinished(JobEvent event);
}
