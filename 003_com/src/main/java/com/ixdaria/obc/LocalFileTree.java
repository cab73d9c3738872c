/*
 * Builds a browsable tree of the entries stored in a backup set's archive. browse opens the
 * archive, lists the "Current" entries at the top level, adds a key for each to a new ROOT node
 * and descends into it with browseDirectory. browseDirectory recurses through directory entries
 * and adds keys for everything it meets. A static cancelled flag, cleared at the start of browse,
 * stops both loops early. A listener is registered on the backup event only while browse runs.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * File Tree implementation.
 */
public class LocalFileTree extends DirectoryList
{
   private static final boolean DEBUG = LicenseFlags.IS_WINDOWS_2000_OR_LATER;

   /**
    * Registered in browse and removed in its finally block, so it only receives events while a
    * browse runs.
    */
   private BackupListener listener2 = new TrackerStateListener( this );

   /**
    * Static, so one flag is shared by every instance and every concurrent browse. browse resets it
    * to false, and setting it true ends the loops in browse and browseDirectory after the current
    * entry.
    */
   public static boolean cancelled = false;

   protected static final Comparator comparator = new QueueEntryComparator();

   public LocalFileTree( SftIndexFile treeSource, BackupSetEvent backupEvent )
   {
      this( treeSource, "", backupEvent );
   }

   public LocalFileTree( SftIndexFile treeSource, String path, BackupSetEvent backupEvent )
   {
      this( treeSource, path, 0L, "", backupEvent );
   }

   public LocalFileTree( SftIndexFile treeSource, String path, long time, String permissions, BackupSetEvent backupEvent )
   {
      super( treeSource, path, time, permissions, 0L, backupEvent );
   }

   public final DirectoryList browse( BackupSet backupSet, String backupPath  )
      throws IOException,  InterruptedException
   {
      cancelled = false;

      backupEvent.addListener( listener2 );
      try
      {
         LocalFileTree root = new LocalFileTree( getDirectory(), "ROOT", backupEvent );
   
         File dir = new File( backupPath );
   
         File df = new File( dir, backupSet.getID() );
   
         // Opened with mode "rw"; the inner finally closes it even if listing or recursion throws.
         ArchiveAccessor accessor =
         (ArchiveAccessor) BackupContext.manager.openArchive( dir.getAbsolutePath(), backupSet.getID(), backupSet.getArchiveKey(), "rw", backupEvent, backupEvent );
         try
         {
            Vector roots = new Vector( 10, 100 );
            Collection latestFiles = BackupRestoreHelper.getLatestFiles( accessor, "Current", "" );
            
            Iterator it = latestFiles.iterator();
            while ( it.hasNext() && !cancelled )
            {
              BackupFile file = (BackupFile) it.next();
              IdMapping.debug( "FileTreeLocal Roots", file.getClientPath() );
              
              String timeS = file.getLastTime();
              // A missing or empty last time becomes 0; any other non-numeric text makes
              // Long.parseLong throw NumberFormatException.
              if ( ( timeS == null ) || ( "".equals( timeS ) ) )
                timeS = "0";
              long time = Long.parseLong( timeS );

              FileListNode fNode = new LocalFileTree( treeSource, file.getClientPath(), time, file.getFPermit(), backupEvent );
              
              // Only the key goes under root; fNode collects whatever browseDirectory finds
              // beneath this entry.
              root.addFile( new TypedBinaryKey( file ) );
              browseDirectory( accessor, file, fNode, backupSet );
            }
            
         }
         finally
         {
            BackupContext.manager.closeArchive( accessor );
         }
   
         getDirectory().flush();
   
         return root;
      } //try
      finally
      {
         backupEvent.removeListener( listener2 );
      }
   } //browse

   private final void browseDirectory( ArchiveAccessor accessor, BackupFile dNode, FileListNode fNode, BackupSet backupSet ) throws IOException
   {
      String partialMsg = messages.getMessage( "BS_LOCAL_BROWSING_DIR", dNode.getFbJob() );

      backupEvent.fireShowMainWindowStatus( partialMsg );

      // An entry whose type is non-zero is treated as a leaf and added as its own key; only
      // type-zero entries are listed and descended into.
      if ( dNode.isTypeNonZero() )
      {
      	fNode.addFile( new TypedBinaryKey( dNode ) );
      }
      else
      {
         Vector files = new Vector( 10, 100 );
         
         Collection latestFiles = BackupRestoreHelper.getLatestFiles( accessor, "Current", dNode.getClientPath() );
         
         Iterator it = latestFiles.iterator();
         while ( it.hasNext() && !cancelled )
         {
         	BackupFile file = (BackupFile)  it.next();
         	if ( file.isTypeNonZero() )
         	{
         		fNode.addFile( new TypedBinaryKey( file ) );
         	}
         	else
         	{
         		String path = file.getClientPath();
         		// The time is parsed from dNode, the entry being browsed, not from the child file.
         		String timeS = dNode.getLastTime();
         		if ( ( timeS == null ) || ( "".equals( timeS ) ) )
         			timeS = "0";
         		long time = Long.parseLong( timeS );
         		LocalFileTree branch = new LocalFileTree( getDirectory(), path, time, file.getFPermit(), backupEvent );
         		fNode.addFile( new TypedBinaryKey( file ) );
         		browseDirectory( accessor, file, branch, backupSet );
         	}
         }
         latestFiles.clear();
      }
   }

   public static final SftIndexFile createTree( File box ) throws BackupException
   {
      return new SftIndexFile( box, "LocalBackupTree", new FileBase(), 15 );
   }

} //LocalFileTree
