/*
 * Fills the owner dialog with a MySqlDatabaseTreePanel in the centre.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

/**
 * This panel holds a database tree builder for the owner dialog.
 *
 */
public class DialogContentPanel extends JobUtil
{
  MySqlDatabaseTreePanel selector = null;
  BorderLayout layout = new BorderLayout();
  
  public DialogContentPanel(Dialog owner)
  {
    super();
    selector = new MySqlDatabaseTreePanel(owner);
    setLayout(layout);
    setOpaque(false);
    add(selector, BorderLayout.CENTER);
  }

   public final void reset()
   {
     ;
   }
   
   public final void setBackupSet(BackupSet bset)
   {
     // Stores the set in this panel first, then gives the same set to the tree selector so both
     // show it.
     super.setBackupSet(bset);
     selector.setBackupSet(bset);
   }
}
