/*
 * Relays payload events to the owner DirectoryList's backup event, mapping started to info,
 * finished to warning and failed to error. It also logs a permission warning when a changed
 * property names a selected source path or one of its parents.
 */
package com.ixdaria.obc;

public class LogForwarder2 extends NoOpEventListener
{
  /**
   * Creates a new log forwarder
   */
  public LogForwarder2(DirectoryList fileTree)
  {
    this.owner = fileTree;
  }

  public final void taskStarted(PayloadEvent event)
  {
    owner.backupEvent.fireLogInfoEvent(event);
  }

  public final void taskFinished(PayloadEvent event)
  {
    owner.backupEvent.fireLogWarnEvent(event);
  }

  public final void taskFailed(PayloadEvent event)
  {
    owner.backupEvent.fireLogErrorEvent(event);
  }

  public final void propertyChanged(String prop, String value)
  {
    if (DirectoryList.getSelection(owner).isSourcePath(prop) || DirectoryList.getSelection(owner).isSourceParentPath(prop))
    {
      String message =
        DirectoryList.messages.getMessage("BS_FILE_PERMISSION_ERROR", prop, value); //$NON-NLS-1$

      owner.backupEvent.fireLogWarnEvent(message);
    }
  }

  private final DirectoryList owner;
}
