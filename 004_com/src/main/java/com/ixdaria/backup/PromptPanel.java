package com.ixdaria.backup;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

/** <p/>
 ** Path panel that lets the user pick a new path in a dialog.
 */
public class PromptPanel
  extends PathChangePanel
{
  /**
   ** Creates the panel.
   **
   ** @param  bc                 the backup configuration of the panel.
   */
  public PromptPanel(BackupConfig bc)
  {
    super(bc);
  }

  /**
   ** Returns the backup configuration of the panel.
   **
   ** @return                   the backup configuration, or
   **                           <code>null</code> if there is none.
   */
  public final BackupConfig getBackupConfig()
  {
    // Returns null when pathInfo is not a BackupConfig.
    return (pathInfo instanceof BackupConfig) ? (BackupConfig)pathInfo : null;
  }

  /**
   ** Asks the user for a new path and applies it if one was chosen.
   **
   ** @param  title              the title of the dialog.
   ** @param  key                the caption used in the dialog.
   */
  protected final void showDialog(String title, String key)
  {
    Container    p = getTopLevelAncestor();
    BackupSetDialog d = null;
    // The dialog needs a Dialog or Frame owner. Without either, for example before the panel is
    // placed in a window, nothing is shown.
    if (p instanceof Dialog)
    {
      d = new RestoreDialog((Dialog)p, getBackupConfig(), title, key);
    }
    else if (p instanceof Frame)
    {
      d = new RestoreDialog((Frame)p, getBackupConfig(), title, key);
    }
    else
    {
      return;
    }
    d.setVisible(true);
    String   v = d.getResult();
    // A null result means no path was chosen, and the current path stays as it is.
    if (v != null)
    {
      setPath(v);
    }
  }
}
