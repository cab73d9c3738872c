/*
 * Shows a path in a read-only text field beside a change button. onChangeClicked opens a
 * BackupTypeDialog2 titled with the change message, seeded with the current path and owned by the
 * top-level window. A non-null result from that dialog replaces the shown path. The CopyConfig
 * given to the constructor or to setConfig is handed to the dialog.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PathPanel extends JPanel
{
	/**
	 * Loaded once for the class from the classpath and shared by all panels.
	 */
	private static final Icon changeIcon = new ImageIcon(tad.class.getResource("/images/ico-b_change.png"));

	protected String changeTitle;

	protected CopyConfig config;

	BorderLayout layout;

	TextField pathField;

	IconButton3 changeButton;

	public PathPanel(CopyConfig config)
	{
		this.changeTitle = UIRes.resources.getMessage("CHANGE_PATH");

		this.config = null;

		this.layout = new BorderLayout(4, 0);

		this.pathField = new TextField();

		this.changeButton = new ActionIconButton( this, UIRes.resources.getMessage("CHANGE"), changeIcon);

		this.config = config;

		try
		{
			this.initLayout();
		}
		catch (Exception e)
		{
			// A failure while building the layout is only printed; the panel is still constructed.
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		this.setLayout( this.layout);

		this.setOpaque( false);

		this.pathField.setEditable( false);

		this.add( this.changeButton, "East");

		this.add( this.pathField, "Center");
	}

	private final void openChangeDialog()
	{
		this.showDialog( this.changeTitle, this.getPath());
	}

	protected void showDialog( String title, String title2)
	{
		Object parent = this.getTopLevelAncestor();
		Object dialog = null;

		// The dialog needs a Dialog or Frame owner; a panel not yet inside either kind of window
		// opens nothing.
		if ( parent instanceof Dialog)
			dialog = new BackupTypeDialog2( (Dialog)parent, this.config, title, title2);
		else if ( parent instanceof Frame)
			dialog = new BackupTypeDialog2( (Frame)parent, this.config, title, title2);
		else
			return;

		((BackupTypeDialog2)dialog).setVisible( true);

		// Read after setVisible returns; a null result leaves the path unchanged.
		String value = ((BackupTypeDialog2)dialog).getResult();

		if ( value != null)
			this.setPath( value);
	}

	public final String getPath()
	{
		return this.pathField.getText();
	}

	public final void setPath( String title)
	{
		this.pathField.setText( title);
		// Putting the caret at 0 keeps the start of a long path visible, while the tooltip shows
		// it in full.
		this.pathField.setCaretPosition( 0);
		this.pathField.setToolTipText( title);
	}

	public final void setEnabled( boolean flag)
	{
		super.setEnabled( flag);
		// The children are disabled too, since disabling a JPanel alone does not disable its
		// components.
		this.pathField.setEnabled( flag);
		this.changeButton.setEnabled( flag);
	}

	public final void setConfig( CopyConfig config)
	{
		this.config = config;
	}

	final static void onChangeClicked( PathPanel pathpanel)
	{
		pathpanel.openChangeDialog();
	}
}
