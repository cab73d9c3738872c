/*
 * Fills a backup-source panel with a JSystemStateTreeExplorer at CENTER and passes every backup
 * set given to setBackupSet on to that explorer as well as to the base panel. The explorer is
 * built with the newBackupSet flag, so the flag must be set before initPanel runs.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.component.panel.explorer.JSystemStateTreeExplorer;

import java.awt.BorderLayout;

public class JSystemStateBuSrcPanel extends JBuSrcPanel
{
	JSystemStateTreeExplorer jSysStateTreeExplorer = null;
    BorderLayout borderLayout1 = new BorderLayout();
    
	public JSystemStateBuSrcPanel()
	{
		super();
		
    	initPanel();
	}
	
	public JSystemStateBuSrcPanel(BackupSet aBackupSet, boolean isNewBackupSet)
	{
		// This must come before initPanel, because initExplorer reads newBackupSet when it builds
		// the explorer.
		newBackupSet = isNewBackupSet;
		
    	initPanel();
    	
        setBackupSet(aBackupSet);
	}

    private void initPanel()
    {
        try
        {
            initExplorer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
    private void initExplorer(){
    	jSysStateTreeExplorer = new JSystemStateTreeExplorer(newBackupSet);
        this.setLayout(borderLayout1);
        this.setOpaque(false);
        this.add(jSysStateTreeExplorer, BorderLayout.CENTER);
        
    }
    
	/**
	 * Reload does nothing for this source type.
	 */
	public void reload() 
	{
	}
	
    public void setBackupSet(BackupSet aBackupSet)
    {
    	// The base class stores the set first, then the explorer gets the same set, so both see
    	// one selection source.
    	super.setBackupSet(aBackupSet);
    	this.jSysStateTreeExplorer.setBackupSet(aBackupSet);
    }
}
