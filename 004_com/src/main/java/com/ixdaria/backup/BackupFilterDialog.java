/*
 * Dialog that creates or edits a FilterRule. A null rule passed in is replaced by a fresh one with
 * a generated unique name, and the name field and VolumeFilterPanel edit the rule. doOK rejects a
 * blank name or one already found in FilterRegistry, then applies the panel's changes and sets the
 * name. It then reports the rule to the EventDispatcher7 listener: fireStart for a new rule,
 * fireStop for an edited one.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;
import com.ixdaria.obc.MessageDialog;
import com.ixdaria.obc.FilterRule;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BackupFilterDialog extends BaseDialog
{
	/**
	 * Set by init when no rule was given; it chooses the duplicate check and the event doOK fires.
	 */
	boolean isNew = false;
	
	/**
	 * The trimmed name at open time; an edited rule may keep this name without failing the
	 * duplicate check.
	 */
	String originalName = "";
	
	FilterRule filter = null;
	
	EventDispatcher7 listener = null;
	
	HeightLabel nameLabel = new HeightLabel(Messages.UI.getString("NAME") + " :");
	
	GradientTextField nameField = new GradientTextField();
	
	BorderLayout headerLayout = new BorderLayout();
	
	JPanel headerPanel = new JPanel();
	
	BorderLayout bodyLayout = new BorderLayout();
	
	JPanel bodyPanel = new JPanel();
	
	VolumeFilterPanel filterPanel = new VolumeFilterPanel();
	
	public BackupFilterDialog(Dialog parent, FilterRule filter, EventDispatcher7 listener, String volumeMode)
	{
		super(parent);
		
		this.filter = filter;
		this.listener = listener;
		
		init();
		filterPanel.setVolumeMode(volumeMode);
	}
	
	public BackupFilterDialog(Frame parent, FilterRule filter, EventDispatcher7 listener, String volumeMode)
	{
		super(parent);
		
		this.filter = filter;
		this.listener = listener;
		
		init();
		filterPanel.setVolumeMode(volumeMode);
	}
	
	private final void init()
	{	
		headerLayout.setHgap(8);
		headerPanel.setLayout(headerLayout);
		bodyPanel.setOpaque(false);
		headerPanel.setOpaque(false);
		headerPanel.add(nameLabel, BorderLayout.WEST);
		headerPanel.add(nameField, BorderLayout.CENTER);
		
		bodyLayout.setVgap(2);
		bodyPanel.setLayout(bodyLayout);
		bodyPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		bodyPanel.add(headerPanel, BorderLayout.NORTH);
		bodyPanel.add(filterPanel, BorderLayout.CENTER);
		
		// Widens the dialog to at least 491 wide; a larger width is kept.
		if (dialogSize.width < 491)
			dialogSize.width = 491;
		
		if (filter == null)
		{
			isNew = true;
			// The new rule's id is the current time in milliseconds, as a string.
			filter = new FilterRule(Long.toString(System.currentTimeMillis()), generateNewFilterName(), "", "END_WITH", true, false, false, true, new ArrayList());
		}
		originalName = filter.getName().trim();
		nameField.setText(originalName);
		
		filterPanel.setFilter(filter);
		
		setTitle(Messages.UI.getString("BACKUP_FILTER"));
		getContentPanel().add(bodyPanel, BorderLayout.NORTH);
	}
	
	protected final String generateNewFilterName()
	{
		String se = Messages.UI.getString("NEW_BACKUP_FILTER");
		String tmp = se;
		int count = 1;
		
		// The first numbered candidate is " (2)"
		while (FilterRegistry.findFilter(tmp) != null)
		{
			// Example: with the base name and "base (2)" both registered, the loop ends on "base
			// (3)".
			count++;
			tmp = se + " (" + count + ")";
		}
		
		return tmp;
	}
	
	protected final void doOK()
	{
		setWaitCursor();
		
		String msg = null;
		
		try
		{
			String name = nameField.getText();
			
			// Check if filter name is blank
			if (name == null || "".equals(name))
			{
				msg = Messages.UI.getString("NAME_CANNOT_BE_LEFT_BLANK");
				(new MessageDialog(this, msg, 0)).setVisible(true);
				resetCursor();
				return;
			}
			
			// Check if filter name already exists
			if (isNew || !originalName.equals(name))
			{
				// A rule being edited skips this lookup when its name is unchanged, so it does not
				// collide with itself.
				if (FilterRegistry.findFilter(name) != null)
				{
					msg = Messages.UI.getString("THE_NAME_ALREADY_IN_USE") + " - \"" + name + "\"";
					(new MessageDialog(this, msg, 0)).setVisible(true);
					resetCursor();
					return;
				}
			}
			
			// applyChanges runs before setName, so an exception from it leaves the rule's name
			// untouched and is shown by the catch below.
			filterPanel.applyChanges();
			
			filter.setName(name);
		}
		catch (Exception e)
		{
			(new MessageDialog(this, e.getMessage(), 0)).setVisible(true);
			resetCursor();
			return;
		}
		
		// Only reached when every check passed; each failed check returns earlier and leaves the
		// dialog open.
		if (isNew)
		{
			listener.fireStart(filter);
		}
		else
		{
			listener.fireStop(filter);
		}
		
		resetCursor();
		
		super.doOK();
	}
}
