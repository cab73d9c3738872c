package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.encryptedio.VmType;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.StorageQuota;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.explorer.ExplorerNode2;
import com.ixdaria.obc.ui.component.panel.explorer.JVMwareTreeExplorer;
import com.ixdaria.obc.ui.component.panel.explorer.VmTreeNode2;
import com.ixdaria.obc.ui.window.JVMwareExplorerDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Backup source panel for VMware sets. Building it connects to the set's VM host and shows a tree
 * of that host with an Advanced button.
 */
public class JVMwareBuSrcPanel extends JBuSrcPanel
{
	/**
	 * Enabled when this system property equals "true", ignoring case. It controls stack traces and
	 * progress lines only.
	 */
	public final static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.JVMwareBuSrcPanel.debug"));
	
	protected final static Icon advancedBIcon = new ImageIcon(JVMwareBuSrcPanel.class.getResource("/images/ico-b_rightarrow.png"));

	JVMwareTreeExplorer jFolderTreeExplorer = null;
	VmHost vmHost = null;
	protected boolean hostReady = false;
	
	BorderLayout thisBorderLayout = new BorderLayout();
	JPanel jButtonPanel = new JPanel();
	FlowLayout jButtonPanelFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);
	JTextIconButton jAdvancedButton = new JTextIconButton(Messages.bundle.getMessage("ADVANCED"),
    		advancedBIcon)
	{
		private static final long serialVersionUID = -3303267865497229198L;

		protected void initComponent()
		{
			super.initComponent();

			setPaintTextEnabled(false);
			
			validate();
			updateUI();
		}
		
	};
    
    public JVMwareBuSrcPanel(Dialog teachbackDialog, BackupSet aBackupSet, boolean isNewBackupSet, ArrayList selectedItems)
    {
        // Both fields are set before initExplorer(), because the explorer is built with
        // newBackupSet and later dialogs use selectedItems.
        newBackupSet = isNewBackupSet;
        this.selectedItems = selectedItems;
        initExplorer(teachbackDialog, aBackupSet);
        
        setBackupSet(aBackupSet);

    }
    
    private void initExplorer(Dialog teachbackDialog, BackupSet aBackupSet)
    {
        try
        {
        	// Any failure here, including a null aBackupSet, goes to the catch block. There the
        	// error is shown, hostReady stays false and jFolderTreeExplorer stays null.
        	VmType vmType = VmType.fromAppVersion(aBackupSet.getAppVersion());
        	vmHost = VmHost.createHost(aBackupSet.getVmHost(), aBackupSet.getVmPort(), aBackupSet.getVmUser(), 
        			aBackupSet.getVmPassword(), aBackupSet.getVmOption(), new BackupSetEvent(), vmType);
        	jFolderTreeExplorer = new JVMwareTreeExplorer(vmHost, newBackupSet);
			
        	hostReady = true;
        }
        catch (Exception e) 
        {
        	if (debugEnabled) e.printStackTrace();
        	
        	Dialogs.showError(teachbackDialog, e.getMessage());
        	this.removeAll();
		}
        
        this.setLayout(thisBorderLayout);
        this.setOpaque(false);
        // Without an explorer the panel stays empty: no Advanced button and no selection listener
        // are added.
        if (jFolderTreeExplorer == null) return;
        this.add(jFolderTreeExplorer, BorderLayout.CENTER);
        
        jButtonPanel.setLayout(jButtonPanelFlowLayout);
        jButtonPanel.setOpaque(false);
        jButtonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
        jButtonPanel.add(jAdvancedButton);
        this.add(jButtonPanel, BorderLayout.SOUTH);
        
        jFolderTreeExplorer.addNodeSelectionListener(new VMwareSelectionListener(this));
    	
    }
    
    /**
     * Calls refresh() on the host. Anything thrown is caught here, so this method never throws.
     */
    public void closeHost()
    {
        if (vmHost != null)
        {
        	try
        	{
        		if (debugEnabled) System.out.println("[JVMwareBuSrcPanel][closeVMHost] Start");
        		vmHost.refresh();
        		if (debugEnabled) System.out.println("[JVMwareBuSrcPanel][closeVMHost] End");
        	}
        	catch (Throwable t)
        	{
        		if (debugEnabled) t.printStackTrace();
        	}
        }
    }
    
    private void updateAdvancedButton(ExplorerNode2 node)
    {
    	Object o = node.getUserObject();
    	// Advanced is enabled only while the selected node holds a VmHost.
    	jAdvancedButton.setEnabled(o instanceof VmHost);
    }
	
    /**
	 * Count the number of VMs included in other VMware backup sets.
	 * 
	 * @param selectedItems ArrayList of backup sets to count, or <tt>null</tt> to use the registered backup sets.
	 * @param currentBackupSet BackupSet which is excluded from the count, or <tt>null</tt>.
	 * @return count 
	 */
	private static int countOtherVMs (ArrayList selectedItems, BackupSet currentBackupSet)
	{
		int count = 0; 
		// A null list means the registered backup sets are counted. Only sets of type "VMware
		// Virtualization" count, and the current set is skipped by matching ID.
		ArrayList backupSets = (selectedItems != null ? selectedItems : UploadBase.getBackupSets());
		
		if (backupSets == null) return 0;
		
		for(int i = 0; i < backupSets.size(); i++)
		{
			BackupSet backupSet = (BackupSet) backupSets.get(i);
			
			if (!"VMware Virtualization".equals(backupSet.getType())) continue;

			if( currentBackupSet == null || !currentBackupSet.getID().equals(backupSet.getID()))
			{
				List vmSelectionList = backupSet.getSelectedSourceList();
				
				count += vmSelectionList.size();
			}
		}
		return count;
	}

	/**
	 * Check the user quota against the number of VMs selected for backup
	 * in the current backup set and other backup sets.
	 * If the quota is exceeded, an Exception is thrown.
	 * Additionally, if the current backup set contains no VMs while the quota
	 * still allows more, an Exception is thrown. 
	 * 
	 * @param selectedItems ArrayList of backup sets to count, or <tt>null</tt> to use the registered backup sets.
	 * @param currentBackupSet BackupSet which is the current backup set, or <tt>null</tt>.
	 * 
	 * @throws Exception containing message to display to user explaining listing the number allowed versus the number selected.
	 */
	public static void validateQuota (ArrayList selectedItems, BackupSet currentBackupSet) throws Exception
	{
		// Example: a quota of 10 with 7 VMs in other sets leaves 3. Selecting 4 throws the quota
		// message showing 10 allowed and 11 selected. A null current set counts as 0 selected.
		int currentVmCount = (currentBackupSet != null ? currentBackupSet.getSelectedSourceList().size() : 0);
		int maxVmCount = StorageQuota.getVmQuota();
		int totalOtherVmCount = countOtherVMs(selectedItems, currentBackupSet);
		int remainingVmCount = maxVmCount - totalOtherVmCount;
		
		// An empty current set passes without error when no quota is left (remaining of 0 or
		// less).
		if (currentBackupSet != null && currentVmCount == 0 && remainingVmCount <= currentVmCount)
			return;
		if (remainingVmCount < currentVmCount)
		{
			throw new Exception(
				Messages.bundle.getMessage("VM_QUOTA_EXCEEDED_MSG",
					Messages.bundle.getMessage("BSETTYPE_VMWARE"),
					Integer.toString(maxVmCount),
					Integer.toString(totalOtherVmCount + currentVmCount)));
		}
		else if (currentBackupSet != null && currentVmCount == 0)
		{
			throw new Exception(Messages.bundle.getMessage("SELECT_VM_MSG"));
		}
	}
	
	/**
	 * Check the user quota against the number of VMs selected for backup
	 * in the current backup set and other backup sets.
	 * 
	 * @throws Exception containing message to display to user explaining listing the number allowed versus the number selected.
	 */
	public void verifySelection () throws Exception
	{
		// Uses the list and backup set this panel holds, so a null list falls back to the
		// registry.
		validateQuota(selectedItems, backupSet);
	}
	
    public void setBackupSet(BackupSet aBackupSet)
    {
    	super.setBackupSet(aBackupSet);
    	if (this.jFolderTreeExplorer != null)
    	{
    		this.jFolderTreeExplorer.setBackupSet(aBackupSet);
    	}
    }

	public void reload()
	{
	}
	
	protected void showExplorerDialog()
	{
		// A dialog opens only when the top-level ancestor is a Dialog or a Frame. The repaint runs
		// in every case. Requires the explorer to exist.
		Container parent = getTopLevelAncestor();
		VmTreeNode2 vmTreeNode = jFolderTreeExplorer.getSelectedVmNode();

		if (parent instanceof Dialog)
			new JVMwareExplorerDialog((Dialog)parent, vmTreeNode, backupSet, selectedItems).setVisible(true);
		else if (parent instanceof Frame)
			new JVMwareExplorerDialog((Frame)parent, vmTreeNode, backupSet, selectedItems).setVisible(true);
		jFolderTreeExplorer.repaint();
	}

	// Lets the selection listener update the Advanced button.
	static void updateAdvancedButtonOf(JVMwareBuSrcPanel panel, ExplorerNode2 node) {
		panel.updateAdvancedButton(node);
	}

}
