/*
 * Dialog that lets the user edit search criteria on a clone. The selected, excluded and file-entry
 * lists are written back to the caller's CopyConfig only when OK is pressed.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

public class SearchDialog extends BaseDialog
{
	protected CopyConfig workingCriteria = null;
	protected CopyConfig criteria = null;
	
	protected SearchPanel searchPanel = null;
	
	@SuppressWarnings("unused")
	private SearchDialog()
	{
		initialize(null, null);
	}

	public SearchDialog(Frame owner, CopyConfig criteria, String locations)
	{
		super(owner);
		initialize(criteria,	locations);
	}

	public SearchDialog(Dialog owner, CopyConfig criteria, String locations)
	{
		super(owner);
		initialize(criteria, locations);
	}
	
	/**
	 * The panel must be built before setCriteria and setSearchText run, because both pass values
	 * to searchPanel. A failure while building is only printed and is not rethrown.
	 */
	private final void initialize(CopyConfig criteria, String locations)
	{
		try
		{
			jbInit();
			setupLayout();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		setCriteria(criteria);
		setSearchText(locations);
	}
	
	private final void jbInit()
	{
		this.setTitle(UIRes.res.getMessage("SEARCH"));
	}
	
	private final void setupLayout()
	{
		setResizable(true);
		createPanel();
	}
	
	protected void createPanel()
	{
		searchPanel = new SearchPanel(this);
		this.getCenterPanel().add(searchPanel, BorderLayout.CENTER);
	}
	
	/**
	 * copyConfig must be non-null because it is cloned. The panel edits the clone, so the original
	 * changes only through doOK.
	 */
	public void setCriteria(CopyConfig copyConfig)
	{
		criteria = copyConfig;
		workingCriteria = (CopyConfig)copyConfig.clone();
		searchPanel.setSource(workingCriteria);
	}
	
	public final void setSearchText(String locations)
	{
		searchPanel.setLocation(locations);
	}
	
	/**
	 * New ArrayLists are made so that the two configs never share list objects after the copy.
	 */
	protected static final void copyCriteriaLists(CopyConfig copyFrom, CopyConfig copyTo)
	{
		copyTo.setSelectedPaths(new ArrayList(copyFrom.getSelectedPaths()));
		copyTo.setExcludedPaths(new ArrayList(copyFrom.getExcludedPaths()));
		copyTo.setFileEntries(new ArrayList(copyFrom.getFileEntries()));
	}
	
	protected final void doOK()
	{
		copyCriteriaLists(workingCriteria, criteria);
		
		super.doOK();
	}
}
