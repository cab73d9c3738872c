package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class DialogPanel3 extends JobUtil
{
  MailTablePanel contentPanel = null;
  BorderLayout   layout = new BorderLayout();  

  public DialogPanel3( Dialog parent )
  {
    // The parent dialog is handed to the table panel.
    contentPanel = new MailTablePanel( parent );
    
    setLayout( layout );
    setOpaque( false );
    add( contentPanel, BorderLayout.CENTER );
  } // end DialogPanel3( Dialog parent )

  
  public final void setBackupSet( BackupSet set )
  {
    super.setBackupSet( set );
    
    // The table filter follows the newly bound backup set.
    contentPanel.setItemFilter( set );
  } // end public final void setBackupSet( BackupSet set )

  /**
   * Does nothing, so edits made in this panel never mark anything as modified.
   */
  public final void markModified()
  {
  } // end public final void markModified()  
    
} // end public class DialogPanel3 extends JobUtil
