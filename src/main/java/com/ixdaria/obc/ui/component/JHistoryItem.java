/*
 * Lays out one history entry as a bold title label above a detail label on a transparent panel;
 * the texts are fixed at construction.
 */
package com.ixdaria.obc.ui.component;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One entry of the summary's latest backups: the title in bold above its detail line.
 */
public class JHistoryItem extends JPanel
{
	private final String title;

	private final String detail;

	protected JLabel jTitleLabel = new JLabel();

	protected JLabel jDetailLabel = new JLabel();

	public JHistoryItem(String title, String detail)
	{
		super(new BorderLayout());
		this.title = title;
		this.detail = detail;
		setOpaque(false);
		jTitleLabel.setFont(jTitleLabel.getFont().deriveFont(Font.BOLD));
		add(jTitleLabel, BorderLayout.NORTH);
		add(jDetailLabel, BorderLayout.CENTER);
		refreshTexts();
	}

	/**
	 * Puts the constructor's texts back, overwriting any text set directly on the protected
	 * labels.
	 */
	public void refreshTexts()
	{
		jTitleLabel.setText(title);
		jDetailLabel.setText(detail);
	}
}
