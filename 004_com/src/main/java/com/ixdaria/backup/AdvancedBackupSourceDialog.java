/*
 * Dialog for editing a backup set's source selection on a cloned working copy. setSource clones
 * the given set, and both the tree panel and the filter browser edit that clone. doOK copies the
 * clone's selected paths, deselected paths and filters back to the original, but only when at
 * least one path or filter is selected. The public constructors call setSource before init, so the
 * tree panel already holds the working copy when it is laid out. The filter link beside the title
 * icon is hidden when ClientContext.isObm() returns true.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class AdvancedBackupSourceDialog extends BaseDialog
{
	/**
	 * The Class found by classForName is cached in classLoaderRef; that field has no initializer
	 * of its own, so the static initialization after this line leaves the cached value in place.
	 */
	private static final Icon icon = new ImageIcon((AdvancedBackupSourceDialog.classLoaderRef == null ? (AdvancedBackupSourceDialog.classLoaderRef = classForName("com.ixdaria.obc.pj")) : AdvancedBackupSourceDialog.classLoaderRef).getResource("/images/subtitle_filter.png"));

	protected BackupSet sourceOriginal = null;
	
	protected BackupSet sourceWorking = null;
	
	BackupSelectionPanel treePanel = new BackupSelectionPanel();
	
	JPanel buttonPanel = new JPanel();
	
	BorderLayout borderLayout = new BorderLayout(4,0);
	
	HeightLabel titleLabel = new HeightLabel(icon);
	
	AbstractClickablePanel browseButton = new FilterBrowserLink(this, Messages.UI.getString("BACKUP_FILTER"), null);

	static Class classLoaderRef;
	
	/**
	 * Leaves both source fields null, so doOK skips its check and its copy-back until setSource is
	 * called.
	 */
	protected AdvancedBackupSourceDialog()
	{
		super();
		init();
	}
	
	public AdvancedBackupSourceDialog(Frame frame, BackupSet source)
	{
		super(frame);        
		
		setSource(source);        
		init();
	}
	
	public AdvancedBackupSourceDialog(Dialog dialog, BackupSet source)
	{
		super(dialog);
		
		setSource(source);
		init();
	}
	
	/**
	 * A failure while building the layout is printed and swallowed, so construction still
	 * completes.
	 */
	private final void init() 
	{
		try
		{
			jbInit();
			layoutPanels();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}        
	}

	private final void jbInit() 
	{    
		treePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setResizable(true);        
		setTitle(Messages.UI.getString("ADVANCED_BACKUP_SOURCE"));
		buttonPanel.setLayout(borderLayout);
		buttonPanel.setOpaque(false);
		buttonPanel.add(titleLabel, BorderLayout.WEST);
		buttonPanel.add(browseButton, BorderLayout.CENTER);  
	}
	
	private final void layoutPanels()
	{
		getContentPanel().add(treePanel, BorderLayout.CENTER);        
		getButtonPanel().add(buttonPanel, BorderLayout.WEST);
		buttonPanel.setVisible(!ClientContext.isObm());
	}    
	
	/**
	 * Selected paths and filters that are null stay null; each non-null list becomes a new
	 * ArrayList, so later edits to one set's lists do not change the other's.
	 */
	protected static final void copySourceLists(BackupSet original, BackupSet target)
	{
		target.setSelectedPaths(original.getSelectedPaths() == null ? null : new ArrayList(original.getSelectedPaths()));
		target.setDeselectedPaths(new ArrayList(original.getDeselectedPaths()));
		target.setSourceFilters(original.getSourceFilters() == null ? null : new ArrayList(original.getSourceFilters()));
	}
	
	/**
	 * Refuses to close when the working copy has no selected paths and no filters, counting a null
	 * list as empty; for example, zero paths with one filter passes. On success the working lists
	 * replace the original's before the base OK handling runs.
	 */
	protected final void doOK() 
	{
		boolean doNotContinue = false;
		
		if (sourceWorking != null)
		{
			ArrayList files = sourceWorking.getSelectedPaths();
			ArrayList filters = sourceWorking.getSourceFilters();
			
			if ((files == null || files.size() <= 0) && (filters == null || filters.size() <= 0))
			{
				doNotContinue = true;
			}
		}
		
		if (doNotContinue)
		{
			ActionHandler.showInfoDialog(this, 
					Messages.UI.getString("PLEASE_SELECT_FILES_DIRS_TO_BACKUP"));
			return;
		}
		
		if (sourceWorking != null)
		{
			copySourceLists(sourceWorking, sourceOriginal);
		}
		
		super.doOK();
	}
	
	/**
	 * The filter dialog is given sourceWorking itself, so the tree is refreshed afterwards to show
	 * any filters it changed.
	 */
	protected final void openFilterBrowser() 
	{
		BackupFilterListDialog dlg = new BackupFilterListDialog(this, sourceWorking);
		dlg.setVisible(true);
		treePanel.refreshTree();
	}
	
	public final void setSource(BackupSet source)
	{
		sourceOriginal = source;
		// A null source gives a null working copy; otherwise the clone receives every edit until
		// doOK copies it back.
		sourceWorking = (source != null ? (BackupSet)source.clone() : null);
		
		treePanel.setJobSource(sourceWorking);
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an error so this can be called from the static
	 * icon initializer.
	 */
	static final Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
