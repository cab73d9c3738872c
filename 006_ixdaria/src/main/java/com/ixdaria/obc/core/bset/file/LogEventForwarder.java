/*
 * Forwards utility events from RemoteBdb's event queue to its backup set event channel, turning
 * each event value into text first. TemplateEvent values are rendered through
 * RemoteBdb.formatEvent and any other value uses toString. A null value therefore throws before
 * anything is fired, except in onDebug when debug logging is off.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.event.UtilEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.obc.core.AppLog;

class LogEventForwarder extends UtilEventAdapter
{
  private final RemoteBdb remoteBdb;
  
  LogEventForwarder(RemoteBdb remoteBdb)
  {
    this.remoteBdb = remoteBdb;
  }
  
  /**
   * Info text goes to both the log and the server log, and status events reuse this path.
   */
  @Override
  public synchronized void onInfo(UtilEventObject e)
  {
    Object o = e.getValue();
    String s = o.toString();
    if (o instanceof TemplateEvent)
    {
      s = remoteBdb.formatEvent((TemplateEvent)o);
    }
    remoteBdb.backupSetEvent.fireLogInfoEvent(s);
    remoteBdb.backupSetEvent.fireLogServerInfoEvent(s);
  }
  
  @Override
  public synchronized void onDebug(UtilEventObject e)
  {
    // Debug events are dropped unless AppLog.debug is set.
    if (AppLog.debug)
    {
      Object o = e.getValue();
      String s = o.toString();
      if (o instanceof TemplateEvent)
      {
        s = remoteBdb.formatEvent((TemplateEvent)o);
      }
      remoteBdb.backupSetEvent.fireInfoEvent(s);
    }
  }
  
  @Override
  public synchronized void onWarning(UtilEventObject e)
  {
    Object o = e.getValue();
    String s = o.toString();
    if (o instanceof TemplateEvent)
    {
      s = remoteBdb.formatEvent((TemplateEvent)o);
    }
    remoteBdb.backupSetEvent.fireLogWarnEvent(s);
  }
  
  /**
   * Errors are sent through the same log-warn call that warnings use.
   */
  @Override
  public synchronized void onError(UtilEventObject e)
  {
    Object o = e.getValue();
    String s = o.toString();
    if (o instanceof TemplateEvent)
    {
      s = remoteBdb.formatEvent((TemplateEvent)o);
    }
    remoteBdb.backupSetEvent.fireLogWarnEvent(s);
  }
  
  @Override
  public synchronized void onStatus(UtilEventObject e)
  {
    onInfo(e);
  }

}
