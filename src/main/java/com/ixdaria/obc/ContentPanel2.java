package com.ixdaria.obc;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A panel headed by one component (its content), with the given gap below the head; what the
 * panel holds is added below it.
 */
public class ContentPanel2 extends JPanel
{
	protected JComponent content;

	public ContentPanel2()
	{
		super(new BorderLayout());
		setOpaque(false);
	}

	public void setContentComponent(JComponent component, int gap)
	{
		if (content != null)
		{
			remove(content);
		}
		content = component;
		content.setBorder(new EmptyBorder(0, 0, gap, 0));
		add(content, BorderLayout.NORTH);
	}
}
