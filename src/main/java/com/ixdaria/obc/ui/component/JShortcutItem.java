package com.ixdaria.obc.ui.component;

import com.ixdaria.encryptedio.BackupSet;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A shortcut to a well-known folder in a backup source panel: its icon and name, with a check box
 * that selects or deselects all the folder's paths in the backup set at once.
 */
public class JShortcutItem extends JPanel
{
	protected JCheckBox jItemCheckBox = new JCheckBox();
	protected JLabel jItemLabel = new JLabel();

	protected BackupSet backupSet = null;
	protected ArrayList paths = new ArrayList();
	protected String userName = null;
	protected ArrayList listeners = new ArrayList();

	public JShortcutItem(Icon icon, String displayName)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jItemLabel.setIcon(icon);
		jItemLabel.setText(displayName);
		jItemCheckBox.setOpaque(false);
		setOpaque(false);
		add(jItemCheckBox);
		add(jItemLabel);
		jItemCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				applySelection(jItemCheckBox.isSelected());
			}
		});
	}

	/**
	 * Enables or disables the item together with its label.
	 */
	public void setItemEnabled(boolean enabled)
	{
		setEnabled(enabled);
		jItemLabel.setEnabled(enabled);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		jItemCheckBox.setEnabled(enabled);
	}

	public void setItemIcon(Icon icon)
	{
		jItemLabel.setIcon(icon);
	}

	public void setDisplayName(String displayName)
	{
		jItemLabel.setText(displayName);
	}

	/**
	 * The home shortcut shows the user's name after its own.
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
		jItemLabel.setText(jItemLabel.getText() + " (" + userName + ")");
	}

	public void setPaths(ArrayList paths)
	{
		this.paths = paths;
		deselect();
	}

	public void setBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		deselect();
	}

	public void addClickListener(ActionListener l)
	{
		listeners.add(l);
	}

	public void addSelectionListener(ActionListener l)
	{
		listeners.add(l);
	}

	/**
	 * Shows again what the backup set holds: checked only when every path of the item is selected.
	 */
	public void deselect()
	{
		boolean selected = backupSet != null && paths.size() > 0;
		for (int i = 0; selected && i < paths.size(); i++)
		{
			selected = backupSet.isSelected((String) paths.get(i));
		}
		jItemCheckBox.setSelected(selected);
	}

	/**
	 * Writes the choice into the backup set for each path, then tells the listeners (the panel
	 * deselects the other shortcuts).
	 */
	protected void applySelection(boolean selected)
	{
		if (backupSet != null)
		{
			for (int i = 0; i < paths.size(); i++)
			{
				if (selected)
				{
					backupSet.selectPath((String) paths.get(i));
				}
				else
				{
					backupSet.deselectPath((String) paths.get(i));
				}
			}
		}

		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, selected ? "selected" : "deselected");
		for (int i = 0; i < listeners.size(); i++)
		{
			((ActionListener) listeners.get(i)).actionPerformed(e);
		}
	}
}
