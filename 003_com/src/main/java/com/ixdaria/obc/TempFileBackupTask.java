/*
 * Supplies each list-processing method of RequestGenerator with the Class of a matching request
 * type, for new, updated, deleted and moved files. Each process method builds an instance with
 * empty strings and port 0 only to obtain its Class, which the base method receives.
 * deleteTempFile leaves the work to the base class except on Windows Server 2008, Vista and 7. On
 * those systems it logs a deletion message and checks the image backup destination instead.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Backup task that processes the new, updated, deleted and moved file lists and removes the
 * temporary file afterwards.
 */
public class TempFileBackupTask extends RequestGenerator
{
  public TempFileBackupTask(BackupParams param, BackupSetEvent eventHandler,
      BackupSet backupSet, String bkLocation, WorkQueue tskQueue,
      SequenceCounter voucher, BackupContext context, String realPath)
  {
    super(param, eventHandler, backupSet, bkLocation, tskQueue, voucher,
        context, realPath);
  }

  protected final void processNewFiles() throws NoSuchPaddingException,
      ErrorDetail,
      IOException,
      IllegalAccessException,
      InstantiationException,
      InterruptedException,
      NoSuchMethodException,
      InvocationTargetException,
      InvalidKeyException,
      NoSuchAlgorithmException
  {
    // This instance is not used beyond getClass(), so its empty arguments and zero port have no
    // effect here; the other three process methods follow the same pattern.
    NewFileLog2 newFileTask = new NewFileLog2("", "", "", "", 0, getContext());
    Class klass = newFileTask.getClass();

    processNewFileList(klass);
  }

  protected final void processUpdatedFiles() throws IllegalAccessException,
      InstantiationException,
      InterruptedException,
      NoSuchMethodException,
      InvocationTargetException
  {
    UpdatedFileRecord updatedFileTask = new UpdatedFileRecord("", "", "", "", 0, getContext());
    Class klass = updatedFileTask.getClass();

    processUpdatedFileList(klass);
  }

  protected final void processDeletedFiles() throws ClassNotFoundException,
      IllegalAccessException,
      InstantiationException,
      InterruptedException,
      NoSuchMethodException,
      InvocationTargetException
  {
    DeletedFileLogInfoFile deletedFileTask = new DeletedFileLogInfoFile("", "", "", "", 0, getContext());
    Class klass = deletedFileTask.getClass();

    processDeletedFileList(klass);
  }
  
  protected final void processMovedFiles() throws ClassNotFoundException,
      IllegalAccessException,
      InstantiationException,
      InterruptedException,
      NoSuchMethodException,
      InvocationTargetException
  {
    MovedFileRecord movedFileTask = new MovedFileRecord("", "", "", "", 0, getContext());
    Class klass = movedFileTask.getClass();
    
    processMovedFileList(klass);
  }

  protected final void deleteTempFile(String remoteFile)
  {
    // Outside Windows Server 2008, Vista and 7, the base class deletes the temp file.
    if (!SystemEnvironment.IS_WINDOWS_2008 && !SystemEnvironment.IS_WINDOWS_VISTA && !SystemEnvironment.IS_WINDOWS_7)
    {
      super.deleteTempFile(remoteFile);
      return;
    }

    String str = null;
    // The image backup path of this set is built from the set name and is shown in the log
    // messages.
    String baseDir = DestinationDirs.buildImageBackupPath(backupSet.getName());

    // Both conditions must hold; otherwise nothing happens on these Windows versions.
    if ((backupSet.isDeleteTempFile()) && (isDatabaseApplication()))
    {
      str = messages.getMessage("BS_DELETE_TEMP_FILE");
      String generalStr = messages.getMessage(
          "BS_GENERAL_MSG",
          str,
          baseDir);
      // The message carries progress counts, so with processedCount 3 and totalCount 10 the
      // general message is formatted together with 3 and 10 through BS_COUNT.
      eventHandler.fireLogInfoEvent(messages.getMessage(
          "BS_COUNT",
          new Integer(processedCount),
          new Integer(totalCount),
          generalStr));

      // Like the other log events in this program, the key holds the message, here with the base
      // directory as its value and index -1.
      BackupLogEvent bakEvent = new BackupLogEvent();
      bakEvent.key = str;
      bakEvent.value = baseDir;
      bakEvent.index = -1;
      eventHandler.fireLogBackupEvent(bakEvent);

      DestinationDirs.isDestinationEmpty(backupSet, eventHandler);
    }
  }
}
