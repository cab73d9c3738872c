package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Listener for job log and file events.
 */
public interface LogEventListener
    extends EventListener
{

  /**
   * Logs information messages regarding a job.
   */
  public void doInfo(PayloadEvent evt);

  /**
   * Logs warning messages regarding a job.
   */
  public void doWarn(PayloadEvent evt);

  /**
   * Logs error messages regarding a job.
   */
  public void doError(PayloadEvent evt);

  /**
   * Logs debugging messages.
   */
  public void doDebug(PayloadEvent evt);

  /**
   * Every implementer must provide all of these methods; adding one here means changing every
   * implementing class.
   */
  public void doStartRefreshFile(PayloadEvent evt);

  public void doEndRefreshFile(PayloadEvent evt);

  public void doStartReplicateFileUnsync(PayloadEvent evt);

  public void doEndReplicateFileUnsync(PayloadEvent evt);

  public void onFileReplicated(PayloadEvent evt);

  public void onFileSkipped(PayloadEvent evt);

  public void doPreReplicateFile(PayloadEvent evt);

  public void doPostReplicateFile(PayloadEvent evt);

  public void doListFile(PayloadEvent evt);

  public void doDeleteFile(PayloadEvent evt);

  public void onFileRestored(PayloadEvent evt);

  public void onFileEvent(PayloadEvent evt);

  public void onFileFailed(PayloadEvent evt);

}
