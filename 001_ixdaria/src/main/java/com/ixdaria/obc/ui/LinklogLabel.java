/*
 * A Swing label drawn as a hyperlink that underlines itself on hover and opens its URL in the
 * system browser on click.
 */
package com.ixdaria.obc.ui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

class LinklogLabel extends JLabel
{
	private String text;
	private String url;
	private boolean isSupported;
	


	public LinklogLabel(String text, String url)

	{
		this.text = text;
		this.url = url;
		try {
			// Browse support is probed once; any exception from the probe counts as unsupported,
			// and the label then never underlines.
			this.isSupported = (Desktop.isDesktopSupported()) && (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) ;
		} catch (Exception e) {
			this.isSupported = false;
		}

		setText(false);
		addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e) {
				setText(LinklogLabel.this.isSupported);
			}


			public void mouseExited(MouseEvent e) {
				setText(false);
			}


			public void mouseClicked(MouseEvent e)
			{
				// Clicks attempt browsing even when unsupported; any failure, including a
				// malformed URI, is ignored.
				try {
					Desktop.getDesktop().browse(new URI(LinklogLabel.this.url));
				} catch (Exception e1) {}
			}
		});
	}

	private void setText(boolean underline)
	{
		if (!underline)
			setText("<html><font style='color:rgb(67,138,204)' >" + this.text);
		else
			setText("<html><font style='color:rgb(67,138,204)' ><u>" + this.text);
	}
}
