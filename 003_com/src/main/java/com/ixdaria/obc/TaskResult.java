package com.ixdaria.obc;

/**
 * The <code>TaskResult</code> is returned from methods which execute long time
 * processes.
 *  
 */
public class TaskResult
{
  /** <code>true</code> indicates the job is success, <code>false</code> otherwise */
  public boolean success = true;
  
  /** The number of millisecond took by the process */
  public long elapsed = 0L;

  /** A <code>Exception</code> issued by the process for the run */
  public Exception error = null;
  
}
