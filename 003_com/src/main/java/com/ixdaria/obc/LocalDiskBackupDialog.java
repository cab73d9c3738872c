package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Special class that shows the status of a backup including the logging dialog.
 */
public class LocalDiskBackupDialog
   extends BackupProgressDialog
{

   //////////////
   //Constructors
   //////////////
   
   /**
    * Hidden constructor; use the factory methods instead.
    */
   protected LocalDiskBackupDialog()
   {
      // The constructors are protected; the static factory methods below create the dialog and
      // start the backup.
      super();
      init();
   }
   
   /**
    * Hidden constructor; use the factory methods instead.
    */
   protected LocalDiskBackupDialog(Frame owner)
   {
      super(owner);
      init();
   }

   /**
    * Hidden constructor; use the factory methods instead.
    */
   protected LocalDiskBackupDialog(Dialog owner)
   {
      super(owner);
      init();
   }

   ///////////////
   //Initialization
   ///////////////
   
   /**
    * Initialize application specific components.
    */
   private final void init()
   {
      // Failures are printed and swallowed, so the dialog can be left without its title or spool
      // label.
      try
      {
         jbInit();
         initProgress();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Lays out the GUI of this dialog.
    */
   private final void jbInit()
   {
      
      //Set the title for this window
      this.setTitle(UIRes.res.getMessage("BACKUP_TO_LOCAL_HARD_DISK"));
   }
   
   /**
    * Initializes all labels on the progress panel.
    */
   private final void initProgress()
   {
      //The received byte counter is the spool size
      this.uploadedLabel.setText(new StringBuffer().append(UIRes.res.getMessage("SPOOLED")).append(" :").toString());
   }
   
   /////////////
   //Backup management
   /////////////
   
   /**
    * Displays a complete log of the current job in a log reader.
    */
   protected final void showReport(String report)
   {
      // Without a backup set, no log is shown.
      if (backupSet == null)
      {
         return;
      }
      
      //Display the log
      SeedLoadLogDialog slld=new SeedLoadLogDialog(this, backupSet.getId(), logFileName, report);
      // The log viewer opens without its toolbar and filter.
      slld.setShowToolbar(false);
      slld.setShowFilter(false);
      slld.setVisible(true);
   }

   /**
    * Starts the backup of the given backup set; closes the dialog and shows the error if it cannot be started.
    */
   private final void startBackup(BackupSet source, String outpath, String filename)
      throws
         LotusExpt,
         MSExchangeExpt,
         SQLServerExpt.SQLServerNotInstalled,
         SQLServerExpt.UnableToLoadLibrary,
         SystemStateExpt.SystemStateNotAvailable,
         Windows2008Exception,
         IOException, SQLException
   {
      // A null source returns without starting a backup or raising an error; the factory methods
      // then still show the dialog.
      if (source == null)
      {
         return;
      }
      
      //Set a reference to the source backup set
      backupSet = source;
      
      //Attach the events
      BackupSetEvent bse = attachEvent();
      
      try
      {
         // The returned log file name is kept for showReport().
         logFileName = SettingsStore.startBackupThread(backupSet, bse, outpath, filename);
      }
      catch (Throwable e)
      {
         // On any failure the backup is finished and the message shown before the error is
         // rethrown. The caller then closes the dialog as well.
         finishBackup();
         ActionHandler4.showInfoDialog(this,e.getMessage());
      
         // e is never reassigned, so the rethrow can only raise the checked exceptions declared
         // above, or unchecked ones.
         throw e;
      }
   }
   
   //////////////
   //Job Management
   //////////////
   
   /**
    * Nothing to clean up.
    */
   protected final void cleanupTempFiles()
   {

   }
   
   //////////////
   //Factory Methods
   //////////////
   
   /**
    * Creates a system backup dialog box.
    */
   public final static void showInDialog(Dialog owner, BackupSet source, String outpath, String filename)
      throws
         LotusExpt, 
         MSExchangeExpt,
         SQLServerExpt.SQLServerNotInstalled,
         SQLServerExpt.UnableToLoadLibrary,
         SystemStateExpt.SystemStateNotAvailable,
         Windows2008Exception,
         IOException, SQLException
   {
      LocalDiskBackupDialog dialog = new LocalDiskBackupDialog(owner);
      
      
      // The worker is started before the backup, and the dialog is only shown if startBackup()
      // returns normally.
      dialog.startWorker();
      try
      {
         dialog.startBackup(source, outpath, filename);
         
         //Show the dialog box here.
         dialog.setVisible(true);
      }
      catch(Throwable e)
      {
         // The dialog is closed before the error goes on to the caller.
         dialog.onClose();
         
         throw e;
      }
   }
   
   /**
    * Creates a system backup dialog box.
    */
   public final static void showInFrame(Frame owner, BackupSet source, String outpath, String filename)
      throws
         LotusExpt, 
         MSExchangeExpt,
         SQLServerExpt.SQLServerNotInstalled,
         SQLServerExpt.UnableToLoadLibrary,
         SystemStateExpt.SystemStateNotAvailable,
         Windows2008Exception,
         IOException, SQLException
   {
      LocalDiskBackupDialog dialog = new LocalDiskBackupDialog(owner);
      
      dialog.startWorker();
      try
      {
         dialog.startBackup(source, outpath, filename);
         
         //Show the dialog box here.
         dialog.setVisible(true);
      }
      catch(Throwable e)
      {
         dialog.onClose();
         
         throw e;
      }
   }
   
   /**
    * Creates a system backup dialog box without an owner.
    */
   public final static void show(BackupSet source, String outpath, String filename)
      throws
         LotusExpt, 
         MSExchangeExpt,
         SQLServerExpt.SQLServerNotInstalled,
         SQLServerExpt.UnableToLoadLibrary,
         SystemStateExpt.SystemStateNotAvailable,
         Windows2008Exception,
         IOException, SQLException
   {
      // The same sequence as the other factories, but with no owner window.
      LocalDiskBackupDialog dialog = new LocalDiskBackupDialog();
      
      dialog.startWorker();
      try
      {
         dialog.startBackup(source, outpath, filename);
         
         //Show the dialog box here.
         dialog.setVisible(true);
      }
      catch(Throwable e)
      {
         dialog.onClose();
         
         throw e;
      }
   }

}
