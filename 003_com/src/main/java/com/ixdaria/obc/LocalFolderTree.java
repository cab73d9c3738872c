/*
 * Builds a tree of the files kept in a backup set's local destination folder. Each node gets a
 * path relative to that folder and, for Exchange backups, a type label. scan rolls the folder
 * forward to the running job, records its absolute path in rootPath and walks it with
 * scanDirectory, which recurses through versioned entries and hands files to addFile.
 * scanDirectory and addFile both strip rootPath, so scan must set it first; the aborted flag stops
 * the walk.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

public class LocalFolderTree
extends DirectoryList
{
  private DirectoryCleaner timedFolderManager = new DirectoryCleaner();

  /**
   * Set only by scan, on the instance it runs on; branch nodes created during the walk keep null
   * here.
   */
  private String rootPath;

  private BackupContext storage;

  public LocalFolderTree( SftIndexFile treeSource, BackupContext storage, BackupSetEvent backupEvent )
  {
    this( treeSource, "", storage, backupEvent );
  }

  public LocalFolderTree( SftIndexFile treeSource, String disName, BackupContext storage, BackupSetEvent backupEvent )
  {
    super( treeSource, disName, backupEvent );
    this.storage = storage;
  }

  public final LocalFolderTree scan( BackupSet backupSet, BackupSetEvent backupEvent, long runningJobId )
    throws MSExchangeExpt.ExchangeNotInstalled,
           IOException
  {
    aborted = false;
    backupEvent.addListener( treeListener );
    try
    {
      LocalFolderTree root = new LocalFolderTree( getDirectory(), "ROOT", storage, this.backupEvent );

      File fs = new File( backupSet.getLocalDestination(), backupSet.getID() );
      IdMapping.debug( "LocalTree", fs.getAbsolutePath() );
      // Runs before any listing, so listFiles and parseFileName see the folder after rollForward
      // has acted on it for this job.
      timedFolderManager.rollForward( fs, runningJobId, true );
      IdMapping.debug( "rollForward", Long.toString( runningJobId ) );

      rootPath = fs.getAbsolutePath();

      scanDirectory( fs, root, backupSet, runningJobId );

      return root;
    }
    catch ( Exception ex )
    {
      throw ex;
    }
    finally
    {
      backupEvent.removeListener( treeListener );
    }

  }
  private final void scanDirectory( File file, FileListNode parent, BackupSet backupSet, long runningJobId )
    throws MSExchangeExpt.ExchangeNotInstalled,IOException
  {
    if ( aborted )
      return;

    String path = file.getAbsolutePath();
    IdMapping.debug( "LocalTree", path );
    // An unreadable entry is logged to both the local and server warning logs and skipped, along
    // with everything under it.
    if ( !file.canRead() )
    {
      String message = messages.getMessage( "BS_ACCESS_DENIED", file.getAbsolutePath() );
      backupEvent.fireLogWarnEvent( message );
      backupEvent.fireLogServerWarnEvent( message );
      return;
    }

    if ( file.isFile() )
    {
      IdMapping.debug( "Add file", file.getAbsolutePath() + " is File" );
      addFile( file, parent, backupSet );
    }
    else if ( file.isDirectory() )
    {
      IdMapping.debug( "FileTree", file.getAbsolutePath() + " is Dir" );
      if ( !file.exists() )
      {
        String message = messages.getMessage( "BS_FILE_DOES_NOT_EXIST", path );
        backupEvent.fireLogWarnEvent( message );
        backupEvent.fireLogServerWarnEvent( message );
        return;
      }

      Collection c = timedFolderManager.listFiles( file, runningJobId );
      IdMapping.debug( "List", file.getAbsolutePath() );
      IdMapping.debug( file.getAbsolutePath(), Integer.toString( c.size() ) );
      Iterator pos = c.iterator();
      while ( pos.hasNext() )
      {
        VersionedFile nFile = (VersionedFile) pos.next();
        File f = nFile.getFile();
        IdMapping.debug( "TimedFolder", f.getAbsolutePath() );
        if ( f.isFile() )
        {
          // Files found in a directory go back through scanDirectory, so they get the read check
          // again before addFile adds them to the same parent.
          scanDirectory( f, parent, backupSet, runningJobId );
        }
        else if ( f.isDirectory() )
        {
          // Drops rootPath plus one separator: with rootPath /dest/SET1 and /dest/SET1/a/b,
          // decodeRootPath receives "a/b". A path no longer than rootPath throws
          // StringIndexOutOfBoundsException.
          String originalPath = decodeRootPath( f.getAbsolutePath().substring( rootPath.length() + 1 ) );
          LocalFolderTree branch = new LocalFolderTree( getDirectory(), originalPath, storage, backupEvent );

          IdMapping.debug( "Add dir", f.getAbsolutePath() );
          String exchangeVersion = ExchangeBackupJob.getVersionMajor();
          String folderType = "";
          // A label is chosen only for Exchange 2010: names ending in components.xml or
          // writers.xml get HIDDEN, and others get the node type. Any other version leaves the
          // label empty.
          if ( ExchangeBackupJob.isExchange2010( exchangeVersion ) )
          {
            if( originalPath.endsWith( "components.xml" ) || originalPath.endsWith( "writers.xml" ) )
              folderType = "HIDDEN";
            else
              folderType = MSExchangeBackupManager.getNodeType( originalPath );
          }

          // The display name is set to the type label, not to originalPath, which went to the
          // constructor.
          branch.setDisplayName( folderType );
          parent.addChild( branch );
          scanDirectory( f, branch, backupSet, runningJobId );
        } //else
      } //while
    }
  }

  private final void addFile( File file, FileListNode parent, BackupSet backupSet )
      throws MSExchangeExpt.ExchangeNotInstalled, IOException
  {
    if ( aborted )
      return;

    String path = file.getAbsolutePath();

    TimedFileView view = timedFolderManager.parseFileName( path );
    String originalFile = view.getOriginalFile();

    IdMapping.debug( "TimedFolder.FileView ", originalFile );

    // This check only logs a warning and does not return, so a missing entry still goes on to the
    // read check below.
    if(!file.exists() || !file.isFile())
    {
      backupEvent.fireLogWarnEvent("File expected");
    }
    if(!file.canRead())
    {
      backupEvent.fireLogWarnEvent(messages.getMessage( "BS_ACCESS_DENIED", originalFile ));
      backupEvent.fireLogServerWarnEvent(messages.getMessage( "BS_ACCESS_DENIED", originalFile ));
      return;
    }
    String originalPath = decodeRootPath( originalFile.substring( rootPath.length() + 1 ) );
    IdMapping.debug( "revert2OriginalPath ", originalPath );
    String exchangeVersion = ExchangeBackupJob.getVersionMajor();
    String folderType = "";
    if ( ExchangeBackupJob.isExchange2010( exchangeVersion ) )
    {
      if( originalPath.endsWith( "components.xml" ) || originalPath.endsWith( "writers.xml" ) )
        folderType = "HIDDEN";
      else
        folderType = MSExchangeBackupManager.getNodeType( originalPath );
    }
    else
    {
      // Unlike directories, files from a version starting with 8 get the label 2007.
      if ( exchangeVersion.startsWith( "8" ) )
        folderType = "2007" ;
      else
        folderType = "";
    }
    parent.addFile( new NamedFile( file, originalPath, folderType ) );
  }
}
