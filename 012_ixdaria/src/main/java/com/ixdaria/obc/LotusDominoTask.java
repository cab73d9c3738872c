package com.ixdaria.obc;

/** Task that provides the spool and upload task names for Lotus Domino data.
 * 
 */
public class LotusDominoTask extends LotusScheduler {
  private static final String SPOOL_COMMAND =
      (" SpoolLotusDominoData".trim());
  
  private static final String UPLOAD_COMMAND =
      (" UploadLotusDominoData".trim());
  
  /**
   * Construct a Lotus Domino task for the given backup set.
   * 
   * @param owner  The owner BackupFolder
   * @param os  The options
   * @param eventSource  The source of events
   */
  public LotusDominoTask(final BackupFolder owner, final Options os, 
      final BackupSetEventSource2 eventSource) {
    super(owner, os, eventSource);
  }
  
  /** Get the arguments for the spool task.
   *
   *  @return  arguments as specified in constant
   */
  public final String getSpoolTask() {
    return LotusDominoTask.SPOOL_COMMAND;
  }
  
  /** Get the arguments for the upload task.
   * 
   *  @return  arguments as specified in constant
   */
  public final String getUploadTask() {
    return LotusDominoTask.UPLOAD_COMMAND;
  }
}
