package com.ixdaria.afc.ui;

import javax.swing.JScrollPane;

/**
 * The scroll pane of the client's windows.
 */
public class JIxdariaScrollPane extends JScrollPane
{
	public JIxdariaScrollPane()
	{
		super();
	}
}
