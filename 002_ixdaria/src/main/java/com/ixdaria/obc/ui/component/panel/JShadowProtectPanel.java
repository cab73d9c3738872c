/*
 * Edits the ShadowProtect file path of one BackupSet, shown as a label above a JFilePathItem under
 * a titled border with an icon. setBackupSet copies the set's path into the field and keeps the
 * set. savePath later writes the field back, so setBackupSet must come first, or saving does
 * nothing. Layout errors in the constructor are printed and swallowed.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JFilePathItem;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JShadowProtectPanel extends JDefaultTitledLineBorderPanel
{
	private final static Icon titleIcon = new ImageIcon(JShadowProtectPanel.class.getResource("/images/subtitle_app_shadowProtect.gif"));

    protected BackupSet backupSet = null;
    BorderLayout thisBorderLayout = new BorderLayout();
    JPanel jPathPanel = new JPanel();
    /**
     * The vertical gap of 2 puts a little space between the label at NORTH and the path item at
     * CENTER.
     */
    BorderLayout pathBorderLayout = new BorderLayout(0, 2);
    JIxdariaLabel jShadowProtectLabel = new JIxdariaLabel(Messages.bundle.getMessage("PATH_TO_FILE", Messages.bundle.getMessage("SHADOW_PROTECT"))+" :");
    JFilePathItem jShadowProtectItem = new JFilePathItem(Messages.bundle.getMessage("PATH_TO_FILE", Messages.bundle.getMessage("SHADOW_PROTECT")));

    public JShadowProtectPanel()
    {
    	super(Messages.bundle.getMessage("SHADOW_PROTECT"), titleIcon);
    	
        try
        {
            initLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initLayout()
    {
        this.setLayout(thisBorderLayout);
        jPathPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        jPathPanel.setOpaque(false);
        jPathPanel.setLayout(pathBorderLayout);
        this.add(jPathPanel, BorderLayout.NORTH);
        jPathPanel.add(jShadowProtectLabel, BorderLayout.NORTH);
        jPathPanel.add(jShadowProtectItem, BorderLayout.CENTER);
    }

	public void savePath()
	{
		// With no backup set bound, the typed path is dropped, not saved.
		if (backupSet == null)
		{
			return;
		}
		
		String path = jShadowProtectItem.getPath();
		backupSet.setShadowProtectPath(path);
	}

    public void setBackupSet(BackupSet aBackupSet)
    {
    	// A null set still resets the field to an empty path, so the path of a previous set does
    	// not linger on screen.
    	String path = "";
    	
    	this.backupSet = aBackupSet;
    	if(aBackupSet != null)
    	{
    		path = aBackupSet.getShadowProtectPath();    		
    	}
    	this.jShadowProtectItem.setPath(path);
    }
    
}
