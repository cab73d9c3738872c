/*
 * Shows an icon button beside a text label; mouse clicks on either go to click handlers built with
 * this panel. The panel holds a backup set and a list of selected items. applyToItems passes each
 * item's string to backupSet.backupPath, then fires this panel to the registered
 * ShortcutListeners. refreshState sets the button state from the status of those items. Setting
 * the backup set or the selection triggers a refresh.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ShortcutPanel extends JPanel
{
	protected Color panelBackground = ColorUtil.fromHex("ECECEC");

	protected BackupSet backupSet;
	protected ArrayList selectedItems;

	protected EventDispatcher3 listeners = new EventDispatcher3();

	BorderLayout layout = new BorderLayout(10, 0);
	EmptyBorder border = new BottomLineBorder(this, 8, 20, 9, 20);

	IconButton iconButton = new IconButton();
	HeightLabel shortcutLabel = new HeightLabel("Shortcut");

	public ShortcutPanel()
	{
		super();

		try
		{
			layoutComponents();
			resetBackground();
			addListeners();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public ShortcutPanel(Icon icon, String shortcutLabel)
	{
		this();

		setIcon(icon);
		setText(shortcutLabel);
	}

	private final void layoutComponents()
	{
		setLayout(layout);
		setBorder(border);
		setOpaque(false);

		this.add(iconButton, BorderLayout.WEST);
		this.add(shortcutLabel, BorderLayout.CENTER);
	}

	private final void resetBackground()
	{
		panelBackground = ColorUtil.fromHex("ECECEC");
	}

	private final void addListeners()
	{
		iconButton.addMouseListener(new ClickHandler2(this));

		shortcutLabel.addMouseListener(new ClickHandler(this));
		
		// The panel registers an EventForwarder built with itself, so its own fired events reach
		// that forwarder.
		addListener(new EventForwarder(this));
	}

	public final void addListener(ShortcutListener listener)
	{
		listeners.addListener(listener);
	}

	protected final void applyToItems()
	{
		// Does nothing without a set and a non-empty selection, so listeners are not fired in that
		// case.
		if(backupSet == null) { return; }
		if(selectedItems == null) { return; }
		if(selectedItems.size() <= 0) { return; }

		for(int i=0; i<selectedItems.size(); i++)
		{
			String backupPath = selectedItems.get(i).toString();
			backupSet.backupPath(backupPath);
		}

		if(listeners == null) { return; }
		listeners.fireEvent(this);
	}
	
	public final void refreshState()
	{
		// With no set, no list or an empty list, the button shows state 0.
		if(backupSet == null)
		{
			iconButton.setState(0);
			return;
		}
		if(selectedItems == null)
		{
			iconButton.setState(0);
			return;
		}
		if(selectedItems.size() <= 0)
		{
			iconButton.setState(0);
			return;
		}

		// If all items share one status, that status is shown; a mix gives 2, and so does 3 when
		// there are several items. Example: statuses 1,1 give 1; 1,0 give 2; 3,3 give 2; a single
		// item keeps its own status, even 3.
		int tempState = BackupSetStatusUtil.getBackupSetStatus(backupSet, selectedItems.get(0).toString());
		if(tempState != 2)
		{
			for(int i=1; i<selectedItems.size(); i++)
			{
				if(tempState == 3 || tempState != BackupSetStatusUtil.getBackupSetStatus(backupSet, selectedItems.get(i).toString()))
				{
					tempState = 2;
					break;
				}					
			}
		}
		
		iconButton.setState(tempState);
	}

	public final void setBackupSet(BackupSet backupSet)
	{	
		this.backupSet = backupSet;
		
		refreshState();
	}
	
	public final void setEnabled(boolean enabled)
	{
		// Returns early when the value is unchanged; otherwise the button and label follow the
		// panel.
		if(isEnabled() == enabled) { return; }
		
		super.setEnabled(enabled);
		iconButton.setEnabled(enabled);
		shortcutLabel.setEnabled(enabled);
	}

	public final void setIcon(Icon icon)
	{
		shortcutLabel.setIcon(icon); 
	}
	
	public final void setText(String text)
	{
		shortcutLabel.setText(text);	
	}

	public final void setSelectedItems(ArrayList itmes)
	{
		this.selectedItems = itmes;
		
		refreshState();
	}
}
