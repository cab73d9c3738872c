/*
 * Change listener that reloads the file restorer every time a change notification arrives.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ui.component.panel.ChangeListenerAdapter;

class FileRestorerRefreshListener extends ChangeListenerAdapter
{
	private final JFileRestorer restorer;

	FileRestorerRefreshListener(JFileRestorer restorer)
	{
		this.restorer = restorer;
	}

	public void onChanged()
	{
		this.restorer.reload();
	}
}
