package com.ixdaria.obc;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JPanel;

/**
 * A BaseDialog whose body is filled with the dialog's back color (see BackgroundPanel).
 */
public class OkCancelDialog extends BaseDialog
{
	public OkCancelDialog()
	{
		super();
	}

	public OkCancelDialog(Frame owner)
	{
		super(owner);
	}

	public OkCancelDialog(Dialog owner)
	{
		super(owner);
	}

	protected JPanel createBodyPanel()
	{
		return new BackgroundPanel(this);
	}
}
