package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The Cancel button of a BaseDialog. It carries an action name ("CANCEL", "CLOSE") that its
 * dialog reads to know what a click means; a click runs the dialog's doCancel.
 */
class DialogCancelButton extends IconButton3
{
	private final BaseDialog dialog;

	private String action = "CANCEL";

	DialogCancelButton(BaseDialog dialog, String label, Icon icon)
	{
		super(label, icon);
		this.dialog = dialog;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getAction()
	{
		return action;
	}

	public void handleMouse(MouseEvent e)
	{
		dialog.doCancel();
	}
}
