package com.ixdaria.afc.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel whose content goes in getContentPanel(); with a border, a line is drawn around it.
 */
public class JTitledPanel extends JPanel
{
	protected JPanel contentPanel = new JPanel(new BorderLayout());

	/** Shown above the content once a title is set. */
	protected JLabel titleLabel;

	public JTitledPanel()
	{
		this(false);
	}

	public JTitledPanel(boolean bordered)
	{
		super(new BorderLayout());
		if (bordered)
			contentPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		add(contentPanel, BorderLayout.CENTER);
	}

	public JPanel getContentPanel()
	{
		return contentPanel;
	}

	/** The first component put in the content panel, null if none is. */
	public Component getContentComponent()
	{
		return contentPanel.getComponentCount() == 0 ? null : contentPanel.getComponent(0);
	}

	public void setTitle(String title)
	{
		if (titleLabel == null)
		{
			titleLabel = new JLabel();
			add(titleLabel, BorderLayout.NORTH);
		}
		titleLabel.setText(title);
	}
}
