package com.ixdaria.afc.ui;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * The list of the client's windows.
 */
public class JIxdariaList extends JList
{
	public JIxdariaList()
	{
		super();
	}

	/**
	 * The renderer of the client's lists; subclasses color or explain an entry.
	 */
	public static class IxdariaListCellRenderer extends DefaultListCellRenderer
	{
		public IxdariaListCellRenderer()
		{
			super();
		}
	}
}
