package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.util.FileHandler;

/**
 * Implementation of <code> FileHandler </code> for handling<br>
 * events in the plain file system.
 **/	
public class FileEventListener extends FileHandler
{

  private final BackupSetTask backupSet;


  /**
   * Public constructor of a <code> FileEventListener </code>.
   **/
  public FileEventListener(final BackupSetTask backupSet)
  {
    super();
    this.backupSet = backupSet;
  }
 
  
  /**
   * Handler of informative log events.
   **/
  public void onInfo(final ListenerEvent event)
  {
     backupSet.backupEvent.fireLogInfoEvent(event);
  }

  
  /**
   * Handler of setup warning log events.
   **/
  public void onWarn(final ListenerEvent event)
  {
     backupSet.backupEvent.fireLogWarnEvent(event);
  }


  /**
   * Handler of setup log events.
   **/
  public void onError(final ListenerEvent event)
  {
     backupSet.backupEvent.fireLogErrorEvent(event);
  }


  /**
   * This is an event that will be triggered when<br>
   * a file is skipped due to unsufficient permission.
   * @param absolutePath The path of the file that was skipped.
   * @param source The Object from which the event is triggered.
   **/
  public void onPermissionError(final String absolutePath, final String source)
  {
    	// Only paths that are in the backup set, or are parents of included paths, produce a
    	// warning. Permission errors on all other paths are ignored.
    	if (backupSet.backupSet.isIncluded(absolutePath) || backupSet.backupSet.isIncludedParent(absolutePath)) {
           backupSet.backupEvent.fireLogWarnEvent(
              backupSet.resource.getMessage("BS_FILE_PERMISSION_ERROR", absolutePath, source));
    	}
  }

}
