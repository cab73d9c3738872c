/*
 * On each log event, tells the owning WindowsBackupSourcePanel to clear every selection except the
 * event's payload. A null event passes null instead.
 */
package com.ixdaria.obc;

class ValueListener
  implements LogEventListener2
{
  private final WindowsBackupSourcePanel owner;

  ValueListener(WindowsBackupSourcePanel paramWindowsBackupSourcePanel)
  {
    this.owner = paramWindowsBackupSourcePanel;
  }

  public final void onLogEvent(PayloadEvent2 paramPayloadEvent2)
  {
    this.owner.clearSelectionExcept(paramPayloadEvent2 != null ? paramPayloadEvent2.getPayload() : null);
  }
}
