/*
 * Copies the object carried by each setting event into the file backup-source panel's selection; a
 * null event passes null instead.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.SettingEvent;
import com.ixdaria.obc.ui.component.SelectionListener;

class FileSourceSelectionListener implements SelectionListener
{
	private final JWinFileBuSrcPanel panel;

	FileSourceSelectionListener(JWinFileBuSrcPanel jwinfilebusrcpanel)
	{
		panel = jwinfilebusrcpanel;
	}

	public void valueChanged(SettingEvent e)
	{
		panel.setSelection(e==null?null:e.getObject());
	}
}
