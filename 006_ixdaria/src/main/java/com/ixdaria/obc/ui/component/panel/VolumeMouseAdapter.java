/*
 * Hands every mouse click to the volume backup-source panel's static handleMouseClicked, passing
 * the panel and the event; other mouse events are left unhandled.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VolumeMouseAdapter extends MouseAdapter
{
	private final JWinVolumeBuSrcPanel panel;

	VolumeMouseAdapter(JWinVolumeBuSrcPanel jwinvolumebusrcpanel)
	{
		panel = jwinvolumebusrcpanel;
	}

	public void mouseClicked(MouseEvent e)
	{
		JWinVolumeBuSrcPanel.handleMouseClicked(panel, e);
	}
}
