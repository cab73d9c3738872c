/*
 * A volume table that lists the system's root drives and, when a volume is opened, adds its path
 * to the backup source set. openFile refuses the Windows C:\ root and any path that is a prefix of
 * the backup destination, and shows a message in the second case.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.MessageDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;

public class SourceFileChooser
  extends VolumeTablePanel
{
  protected SourceFileChooser()
  {
    initialize();
  }
  
  private final void initialize()
  {
    this.table.setPopupMenu(new SystemDriveContextMenu());
  }
  
  protected final boolean openFile(File file)
  {
    String path = file.getPath();
    // Root drives skip the destination check; on Windows only C:\ is refused.
    if (sourceSet.isRootDrive(file))
    {
      if ((PlatformFlags.IS_WINDOWS) && ("C:\\".equals(path))) {
        return false;
      }
    }
    else if (sourceSet.getBackupDestination().startsWith(path))
    {
      // The message dialog uses whichever Dialog or Frame holds this panel; with neither, no
      // message is shown but the path is still refused.
      Container topLevelAncestor = getTopLevelAncestor();
      if ((topLevelAncestor instanceof Dialog)) {
        new MessageDialog((Dialog)topLevelAncestor, Messages.UI.getMessage("BU_SOURCE_CANNOT_INCLUDE_TEMP_DIR_MSG"), 2).setVisible(true);
      } else if ((topLevelAncestor instanceof Frame)) {
        new MessageDialog((Frame)topLevelAncestor, Messages.UI.getMessage("BU_SOURCE_CANNOT_INCLUDE_TEMP_DIR_MSG"), 2).setVisible(true);
      }
      return false;
    }
    sourceSet.backupPath(path);
    
    return true;
  }
  
  protected final void loadVolumeList()
  {
    // Roots are filtered by type before listing; a null or empty result leaves the table with no
    // rows.
    File[] roots = FileIcons.filterByType(DriveTree.getSystemRoots());
    
    Vector nodes = new Vector();
    if ((roots != null) && (roots.length > 0)) {
      for (int i = 0; i < roots.length; i++)
      {
        Icon icon = FileIcons.getFileIconOrRoot(roots[i]);
        
        nodes.add(new FileNode(roots[i], this.sourceSet, icon, FileIcons.getDisplayName(roots[i]), true, true, false));
      }
    }
    this.tableModel.setRows(nodes);
  }
}
