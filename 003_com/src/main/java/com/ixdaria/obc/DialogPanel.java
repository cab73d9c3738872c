/*
 * Wraps an MssqlRecoveryTreePanel, built with the parent dialog, in a transparent panel and passes
 * every backup set it receives on to that inner panel.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class DialogPanel extends BackupSourcePanel
{
    MssqlRecoveryTreePanel mainPanel = null;
    BorderLayout borderLayout = new BorderLayout();
    
    public DialogPanel(Dialog parentDlg)
    {
        mainPanel = new MssqlRecoveryTreePanel(parentDlg);
        
        setLayout(borderLayout);
        setOpaque(false);
        add(mainPanel, BorderLayout.CENTER);
    }   
    
    public final void setBackupSet(BackupSet abs)
    {
        super.setBackupSet(abs);
        
        mainPanel.setBackupSet(abs);
    }   
    
    /**
     * Does nothing, so a refresh leaves the inner tree panel as it is.
     */
    public final void refresh()
    {  
    }
}
