package com.ixdaria.afc.ui;

import javax.swing.JSplitPane;

/**
 * The split pane of the client's windows.
 */
public class JIxdariaSplitPane extends JSplitPane
{
	public JIxdariaSplitPane()
	{
		super();
	}
}
