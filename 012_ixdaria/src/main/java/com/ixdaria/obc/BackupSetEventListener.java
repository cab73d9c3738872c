package com.ixdaria.obc;

import java.util.EventListener;

public interface BackupSetEventListener extends EventListener {

  public abstract void onStarted(BackupSetEvent event);

  public abstract void onCompleted(BackupSetEvent event);

  public abstract void onFailed(BackupSetEvent event);

  public abstract void onInterrupted(BackupSetEvent event);
}
