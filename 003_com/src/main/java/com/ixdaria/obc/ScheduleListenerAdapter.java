package com.ixdaria.obc;

/**
 * Passes schedule payloads of node events on to the owner.
 */
class ScheduleListenerAdapter extends EmptyBackupListener
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  private final ScheduleOwner owner;  // outer instance

  // ===============================================================================================
  // = Lifecycle ===================================================================================
  // ===============================================================================================

  /**
   * Constructor.
   *
   * @param owner The scheduling panel instance
   */
  ScheduleListenerAdapter (ScheduleOwner owner)
  {
    this.owner = owner;
  }

  // ===============================================================================================
  // = Methods =====================================================================================
  // ===============================================================================================

  /**
   * When a schedule is added, adds and selects it in the owner.
   */
  public final void onNodeAdded(PayloadEvent2 e)
  {
    Object obj = e.getPayload();
    if (obj instanceof BackupSchedule2)
    {
      BackupSchedule2 sched = (BackupSchedule2)obj;
      // Payloads that are not schedules are ignored. A matching schedule is both added and
      // selected in the owner.
      owner.addAndSelect(sched);
    }
  }

  /**
   * When a schedule is removed, passes it to the owner's replaceSelected.
   */
  public final void onNodeRemoved(PayloadEvent2 e)
  {
    Object obj = e.getPayload();
    if (obj instanceof BackupSchedule2)
    {
      BackupSchedule2 sched = (BackupSchedule2)obj;
      // Payloads that are not schedules are ignored. The removed schedule is handed to
      // replaceSelected.
      owner.replaceSelected(sched);
    }
  }

}
