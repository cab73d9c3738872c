/*
 * Enables the owner's permission check box only when an application context exists, it is not an
 * applet, and the selected path is not empty; otherwise the box is also cleared.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.component.panel.explorer.PathSelectionAdapter;

class RestorePathListener extends PathSelectionAdapter
{
    private final JRestoreWizardDialog owner;
    RestorePathListener(JRestoreWizardDialog owner)
    {
    	super();
        this.owner = owner;
    }
    
    public void onPathSelected(String selectedPath)
    {
    	BackupContext appCtx = AppContext.getContext();
    	boolean ret = appCtx != null && !appCtx.isApplet() && !"".equals(selectedPath);
        owner.jPermissionCheckBox.setEnabled(ret);
        if(!ret)
        {
            owner.jPermissionCheckBox.setSelected(false);
        }        
    }
}
