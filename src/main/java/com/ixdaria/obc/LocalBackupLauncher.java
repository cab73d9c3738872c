package com.ixdaria.obc;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.window.JMultitaskBackupProgressDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;

/**
 * Starts the backup of a set chosen in the backup options dialog and shows its progress, as the
 * main window does. A start that fails reaches the caller as an IOException.
 */
public class LocalBackupLauncher
{
   public static void launchWithDialogOwner(Dialog owner, BackupSetInfo backupSet, String destination, String backupMode) throws IOException
   {
      launch(null, backupSet, destination, backupMode);
   }

   public static void launchWithFrameOwner(Frame owner, BackupSetInfo backupSet, String destination, String backupMode) throws IOException
   {
      launch(owner, backupSet, destination, backupMode);
   }

   public static void launchWithoutOwner(BackupSetInfo backupSet, String destination, String backupMode) throws IOException
   {
      launch(null, backupSet, destination, backupMode);
   }

   /**
    * The backup mode is the in-file delta mode the run takes ("F", "D" or "I").
    */
   private static void launch(Frame owner, BackupSetInfo backupSet, String destination, String backupMode) throws IOException
   {
      try
      {
         JMultitaskBackupProgressDialog.showDialog(owner, backupSet, destination, backupSet.getBackupType(), backupMode);
      }
      catch (IOException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new IOException(e.getMessage(), e);
      }
   }
}
