package com.ixdaria.channel;

/**
 * Stop flag shared by a service, its monitor thread and the collectors.
 */
public class Lifecycle
{
  private volatile boolean stopped = false;

  public void stop()
  {
    stopped = true;
  }

  public boolean isStopped()
  {
    return stopped;
  }
}
