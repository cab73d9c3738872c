/*
 * Relays schedule events to a retention policy panel: an added BackupSchedule is passed to
 * addPolicy, a removed one only triggers refreshList, and payloads of other types are ignored.
 */
package com.ixdaria.obc;

/**
 * Forwards added and removed backup schedules to a <code>RetentionPolicyPanel</code>.
 */
class EventForwarder3 extends PayloadEventAdapter
{
  private final RetentionPolicyPanel target;

  EventForwarder3(RetentionPolicyPanel target)
  {
    this.target = target;
  }

  public final void onObjectAdded(PayloadEvent2 event)
  {
    Object porjectEvent = event.getPayload();
    if ( porjectEvent instanceof BackupSchedule )
    {
      target.addPolicy((BackupSchedule)porjectEvent);
    }
  }

  public final void onObjectRemoved(PayloadEvent2 event)
  {
    Object porjectEvent = event.getPayload();
    if ( porjectEvent instanceof BackupSchedule )
    {
      target.refreshList();
    }
  }

}
