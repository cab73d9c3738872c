/*
 * Callback interface receiving a BackupSetEvent at each stage of a backup-set run: started,
 * completed, failed or interrupted.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.util.EventListener;

public interface BackupSetEventListener extends EventListener {

  public abstract void onStarted(BackupSetEvent event);

  public abstract void onCompleted(BackupSetEvent event);

  public abstract void onFailed(BackupSetEvent event);

  public abstract void onInterrupted(BackupSetEvent event);
}
