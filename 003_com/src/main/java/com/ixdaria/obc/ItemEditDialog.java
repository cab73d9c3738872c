/*
 * Search dialog that shows a SearchResultPanel and edits a clone of the criteria it receives.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.awt.Frame;

public class ItemEditDialog extends SearchDialog
{
	public ItemEditDialog(Frame parent, DecryptSetOptions criteria, String set)
	{
		super(parent, criteria, set);
	}
	
	public ItemEditDialog(Dialog parent, DecryptSetOptions criteria, String set)
	{
		super(parent, criteria, set);
	}
	
	protected final void createPanel()
	{
		this.searchPanel = new SearchResultPanel(this);
		// Places the result panel in the center of the dialog's center panel.
		this.getCenterPanel().add(this.searchPanel, "Center");
	}

	public final void setCriteria(CopyConfig criteria)
	{
		// For DecryptSetOptions, the given object is kept and the panel gets a separate clone
		// object as its working criteria. Other criteria types go to the parent class.
		if(criteria instanceof DecryptSetOptions)
		{
			this.criteria = criteria;
			this.workingCriteria = (DecryptSetOptions)((DecryptSetOptions)criteria).clone();
			this.searchPanel.setSource(this.workingCriteria);
		}
		else
		{
			super.setCriteria(criteria);
		}
	}
}
