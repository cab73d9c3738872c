/*
 * Writes log events to standard output. Info events print as they are, while warnings and errors
 * get the current thread's name and a level tag in front, with no space between them.
 */
package com.ixdaria.obc;

class ConsoleLogger
  extends LogAdapter
{
  private final LogOwner owner;
  
  ConsoleLogger(LogOwner owner)
  {
    this.owner = owner;
  }
  
  public final void doLogInfo(LogEvent event)
  {
    System.out.println(event.toString());
  }
  
  public final void doLogWarn(LogEvent event)
  {
    System.out.println(Thread.currentThread().getName() + "[Warn] " + event.toString());
  }
  
  public final void doLogError(LogEvent event)
  {
    System.out.println(Thread.currentThread().getName() + "[Error] " + event.toString());
  }
}
