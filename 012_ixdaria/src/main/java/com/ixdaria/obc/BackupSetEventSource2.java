/*
 * Delivers backup-set log and interruption notices to registered listeners. Each fire method wraps
 * its argument in a BackupSetEvent with this object as source. It then calls the matching callback
 * on every listener, in the order the listeners were added. Every method synchronizes on this
 * object, so two threads never touch the listener list or the repeat-suppression state of
 * fireLogInfoEvent at once, and listeners run while that lock is held. Debug tracing is switched
 * on once, at class load, by a system property equal to "true" in any case.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>
 * Source of BackupSetEvent.
 * </p>
 */
public class BackupSetEventSource2 extends GeneralEventDebug implements BackupSetEventSource {
   /**
    * Debug flag controller.
    */
   public static final String debugSetting = System.getProperty("com.ixdaria.afc.event.BackupSetEvent.debug");

 /**
  * Debug flag.
  */
    public static final boolean debugEnabled2 = "true".equalsIgnoreCase(debugSetting);

   /**
    * Cache of last event text.
    */
   private String lastEventText = "";

   /**
    * Cache of last repeat count.
    */
   private int repeatCount = 0;

   /**
    * Listener list.
    */
   private LinkedList listeners = new LinkedList();

 /**
  * Fire LogInfoEvent.
  * @param obj information which the LogInfo event carries
  */
  public final synchronized void fireLogInfoEvent(Object obj) {
   // This is trace output only, but its obj.toString() means obj must be non-null while debugging
   // is on. MessageFormat turns '' into a single quote, and {3} receives the listener count.
   if(debugEnabled2) {
    String debugFormat = "{0} [BackupSetEvent.fireLogInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
    Object[] debugParameter = { DateUtil.getTimestamp(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size()) };
    System.out.println(MessageFormat.format(debugFormat, debugParameter));
   }

   // The text is taken on every call, so fireLogInfoEvent needs a non-null obj even with debugging
   // off.
   String sCurrentEventText = obj.toString();
   /**
    * Detect repeat text and reduce flush rate
    */
   if(lastEventText.equals(sCurrentEventText)) {
    // In a run of identical texts, the first is delivered and repeats are then dropped until
    // repeatCount reaches a multiple of 128. Repeats 1 to 127 mask to 1 to 127 and return; repeat
    // 128 masks to 0 and falls through to delivery.
    if(((++repeatCount) & 0x7f) > 0) return;
   }
   // Reached for new text or for the 128th repeat; the count restarts, so the next 127 repeats are
   // dropped again.
   repeatCount = 0;
   lastEventText = sCurrentEventText;

   BackupSetEvent event = new BackupSetEvent(this, obj);

  /**
   * Fire the event.
   */
   BackupSetEventListener listener;
   // Each element is cast to BackupSetEventListener, so any other EventListener given to
   // addListener fails here with ClassCastException. A callback must not add or remove listeners,
   // since that would change the list under this iterator.
   Iterator iterator = listeners.iterator();
   while(iterator.hasNext()) {
    listener = (BackupSetEventListener)iterator.next();
    listener.onLogInfo(event);
   }
  }

 /**
  * Unlike info events, errors are never suppressed as repeats; every call reaches every listener.
  */
 public final synchronized void fireLogErrorEvent(Object obj) {
   if(debugEnabled2) {
    String debugFormat = "{0} [BackupSetEvent.fireLogErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
    Object[] debugParameter = { DateUtil.getTimestamp(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size()) };
    System.out.println(MessageFormat.format(debugFormat, debugParameter));
   }

   BackupSetEvent event = new BackupSetEvent(this, obj);

  /**
   * Fire the event.
   */
   BackupSetEventListener listener;
   Iterator iterator = listeners.iterator();
   while(iterator.hasNext())
   {
    listener = (BackupSetEventListener)iterator.next();
    listener.onLogError(event);
   }
  }

 /**
  * Delivered on every call, with no repeat check.
  */
 public final synchronized void fireInterruptedByUserEvent(Object obj) {
   if(debugEnabled2) {
    String debugFormat = "{0} [BackupSetEvent.fireInterruptedByUserEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
    Object[] debugParameter = { DateUtil.getTimestamp(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size()) };
    System.out.println(MessageFormat.format(debugFormat, debugParameter));
   }

   BackupSetEvent event = new BackupSetEvent(this, obj);

  /**
   * Fire the event.
   */
   BackupSetEventListener listener;
   Iterator iterator = listeners.iterator();
   while(iterator.hasNext())
   {
    listener = (BackupSetEventListener)iterator.next();
    listener.onInterruptedByUser(event);
   }
  }

 /**
  * Delivered on every call, with no repeat check.
  */
 public final synchronized void fireInterruptedBySchedulerEvent(Object obj) {
  if(debugEnabled2) {
   String debugFormat = "{0} [BackupSetEvent.fireInterruptedBySchedulerEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
   Object[] debugParameter = { DateUtil.getTimestamp(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size()) };
   System.out.println(MessageFormat.format(debugFormat, debugParameter));
  }

  BackupSetEvent event = new BackupSetEvent(this, obj);

  /**
   * Fire the event.
   */
  BackupSetEventListener listener;
  Iterator iterator = listeners.iterator();
  while(iterator.hasNext())
  {
   listener = (BackupSetEventListener)iterator.next();
   listener.onInterruptedByScheduler(event);
  }
 }

 /**
  * There is no duplicate check, so a listener added twice receives each event twice.
  */
 public final synchronized void addListener(EventListener listener) {
   if(debugEnabled2) {
    String debugFormat = "{0} [BackupSetEvent.addListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
    Object[] debugParameter = { DateUtil.getTimestamp(), Thread.currentThread().getName(), listener.toString(), Integer.toString(listeners.size()), Integer.toString(listener.hashCode()) };
    System.out.println(MessageFormat.format(debugFormat, debugParameter));
   }

   listeners.add(listener);
  }

 public final synchronized void removeListener(EventListener listener) {
   if(debugEnabled2) {
    String debugFormat = "{0} [BackupSetEvent.removeListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
    Object[] debugParameter = { DateUtil.getTimestamp(), Thread.currentThread().getName(), listener.toString(), Integer.toString(listeners.size()), Integer.toString(listener.hashCode()) };
    System.out.println(MessageFormat.format(debugFormat, debugParameter));
   }

   // LinkedList.remove drops only the first element equal to listener, so a listener added twice
   // needs two removals. Removing one that is absent does nothing.
   listeners.remove(listener);
  }
}
