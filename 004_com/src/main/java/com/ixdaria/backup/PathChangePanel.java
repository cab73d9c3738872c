/*
 * Read-only path field with a Change button. The change dialog opens from the panel's top-level
 * window, and the folder it returns is copied into the field. pathInfo is handed to the dialog as
 * its destination, and the static triggerChange is the entry point to onChangeClicked.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PathChangePanel extends JPanel
{
	/**
	 * The icon resource is looked up through the class named here, which is loaded into
	 * resourceClass on first use.
	 */
	private static final Icon changeIcon = new ImageIcon((PathChangePanel.resourceClass == null
		? (PathChangePanel.resourceClass = classForName("com.ixdaria.obc.nnd"))
		: PathChangePanel.resourceClass).getResource("/images/ico-b_change.png"));
	protected String changeLabel = UIResources.UI.getString("CHANGE_PATH");
	protected Destination pathInfo = null;

	BorderLayout layout = new BorderLayout(4, 0);
	GradientTextField pathField = new GradientTextField();
	AbstractIconTextPanel changeButton = new LinkItemButton(
		this,
		UIResources.UI.getString("CHANGE"),
		changeIcon);
	static Class resourceClass;

	public PathChangePanel(Destination pathInfo)
	{
		this.pathInfo = pathInfo;
		try
		{
			initComponents();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private final void initComponents()
	{
		this.setLayout(layout);
		this.setOpaque(false);
		pathField.setEditable(false);
		this.add(changeButton, BorderLayout.EAST);
		this.add(pathField, BorderLayout.CENTER);
	}

	private final void onChangeClicked()
	{
		showDialog(changeLabel, getPath());
	}

	protected void showDialog(String title, String initialFolder)
	{
		BackupSetDialog dialog = null;

		// The dialog needs a Dialog or Frame owner; a panel inside neither kind of window returns
		// without showing anything.
		Container parent = getTopLevelAncestor();

		if (parent instanceof Dialog)
		{
			dialog = new BackupSetDialog(
				(Dialog) parent,
				pathInfo,
				title,
				initialFolder);
		}
		else if (parent instanceof Frame)
		{
			dialog = new BackupSetDialog(
				(Frame) parent,
				pathInfo,
				title,
				initialFolder);
		}
		else
		{
			return;
		}

		dialog.setVisible(true);

		String selectedFolder = dialog.getResult();

		// A null result leaves the current path unchanged.
		if (selectedFolder != null)
		{
			setPath(selectedFolder);
		}
	}

	public final String getPath()
	{
		return pathField.getText();
	}

	public final void setPath(final String newValue)
	{
		pathField.setText(newValue);
		// Moving the caret to 0 keeps the start of a long path in view, while the tooltip shows
		// the full text.
		pathField.setCaretPosition(0);
		pathField.setToolTipText(newValue);
	}

	public final void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		pathField.setEnabled(enabled);
		changeButton.setEnabled(enabled);
	}

	public final void setPathInfo(Destination info)
	{
		this.pathInfo = info;
	}


	static final Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			// A missing class is rethrown as an Error; raised from the static icon initializer, it
			// makes PathChangePanel fail to initialize.
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}



	static final void triggerChange(PathChangePanel panel)
	{
		panel.onChangeClicked();
	}
}
