package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contains methods to merge the encrypted delta files to a corresponding full file and then
 * decrypt the recreated full file
 */
public class DeltaDecryptTask extends FileDecryptor {
 /**
  * The method for sorting the deltaFiles
  */
 protected Comparator sortComparator = new BackupFolderComparator(this);
 /**
  * Message used when decrypting a delta file
  */
 protected final String deltaFileMessage = messages.getMessage("DECRYPT_DELTA_FILE");
 protected File outputFile;
 protected File tempDir;
 /**
  * The list of the delta files to be decrypted and merged
  */
 private ArrayList deltaFiles;
 private BackupFile backupSet;
 private File targetDir;
 private LocalDecryptCommand context;
 private BackupIndex merger;
 private String sessionId;

 public DeltaDecryptTask(ArrayList deltaFiles, BackupFile backupSet, File tempDir, File outputFile, File targetDir, EncryptionEventDispatcher progressSource, LocalDecryptCommand context, BackupIndex merger, String sessionId) {
  super(progressSource);
  this.tempDir = tempDir;
  this.outputFile = outputFile;
  this.deltaFiles = deltaFiles;
  this.backupSet = backupSet;
  this.targetDir = targetDir;
  this.context = context;
  this.merger = merger;
  this.sessionId = sessionId;
 }

 /**
  * Decrypts all the delta files in the given ArrayList into temporary files, then runs the merge
  * of those files into outputFile and a FileDecryptTask in two threads.
  * The temporary files are deleted afterwards.
  *
  * @throws IOException
  * @throws UtilException.NotInGZIPFormatException
  * @throws InvalidKeyException
  * @throws ErrorDetail
  * @throws NoSuchAlgorithmException
  * @throws NoSuchPaddingException
  * @throws AbortException
  * @throws DeltaException
  *
  */
 public final void decryptDeltas() throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, ErrorDetail, AbortException, DeltaException, IOException, InvalidKeyException, NoSuchAlgorithmException {
  // Decrypt all the delta files into temporary files
  ArrayList tmpDeltas = new ArrayList();

  // With no deltas, neither the merge nor the decrypt thread is started.
  if (deltaFiles.size() == 0) {
   return;
  }

  // Sort the delta files
  Collections.sort(deltaFiles, sortComparator);

  // Decrypt all the delta files into temporary files
  for (int i = 0; i < deltaFiles.size(); i++) {
   BackupFile deltaFile = (BackupFile) deltaFiles.get(i);
   String encryptMode = deltaFile.getCrypto();
   String name = deltaFile.getBackupJob();
   // getLastTime must hold a decimal number; otherwise NumberFormatException ends the whole run.
   long len = Long.parseLong(deltaFile.getLastTime());
   // Temp files are named _DecryptDelta0.tmp, _DecryptDelta1.tmp and so on in tempDir.
   File tempFile = new File(tempDir, "_DecryptDelta" + i + ".tmp");
   String msg;

   // write the temporary files to tempDir directory
   // with name _DecryptDelta(n).tmp
   msg = messages.getMessage("BS_GENERAL_MSG", deltaFileMessage, name);
   progressSource.fireLogInfo(msg);
   progressSource.fireLog(msg, sessionId, -1);
   boolean decrypted = false;
   try {
    decryptFile(deltaFile.getFile(), tempFile, encryptMode, 1536, len, context, deltaFile.getSize(), msg, sessionId);
    decrypted = true;
   }
   finally {
    if (!decrypted) {
     tempFile.delete();
     for (int j = 0; j < tmpDeltas.size(); j++) {
      ((File) tmpDeltas.get(j)).delete();
     }
    }
   }

   tmpDeltas.add(tempFile);
  }

  // Not every delta file was decrypted
  if (deltaFiles.size() != tmpDeltas.size()) {
   progressSource.fireLogWarn(messages.getMessage("DELTA_CORRUPT"));
   return;
  }
  if (tmpDeltas.size() > 1) {
   progressSource.fireLogInfo(messages.getMessage("DELTA_MERGE"));
   progressSource.fireLog(messages.getMessage("DELTA_MERGE"), "", -1);
  }

  // The merge and the decrypt run at the same time, and both are joined before the temp deltas are
  // deleted. The decrypt thread runs at maximum priority.
  DeltaMergeTask mergeTask = new DeltaMergeTask(merger, tmpDeltas, outputFile);
  Thread th = new Thread(mergeTask, "[Thread][LocalDecryptCmd][Full]");
  FileDecryptTask decryptTask = new FileDecryptTask(backupSet, tempDir, targetDir, progressSource, context, sessionId);
  Thread th2 = new Thread(decryptTask, "[Thread][LocalDecryptCmd][Full]");
  th2.setPriority(Thread.MAX_PRIORITY);
  try {
   th.start();
   th2.start();

   th.join();
   th2.join();
  }
  catch (Exception ex) {
   // log the exception
   progressSource.fireLogError(ex.getMessage());
   if (ex instanceof InterruptedException) {
    Thread.currentThread().interrupt();
    throw new InterruptedIOException(ex.getMessage());
   }
   return;
  }
  finally {
   boolean interrupted = Thread.interrupted();
   if (th.isAlive()) {
    th.interrupt();
   }
   if (th2.isAlive()) {
    th2.interrupt();
   }
   while (th.isAlive() || th2.isAlive()) {
    try {
     th.join();
     th2.join();
    }
    catch (InterruptedException ie) {
     interrupted = true;
    }
   }
   if (interrupted) {
    Thread.currentThread().interrupt();
   }
   // Temp deltas are deleted whether the wait ended normally or failed.
   for (int i = 0; i < tmpDeltas.size(); i++) {
    ((File) tmpDeltas.get(i)).delete();
   }
  }

 }

}
