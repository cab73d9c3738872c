package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * The restorer of a Microsoft Exchange Server 2010 (VSS) backup set: its database and log files
 * are listed and chosen as the files of a file set are.
 */
public class JMSExchangeVSSRestorer extends JFileRestorer
{
	public JMSExchangeVSSRestorer()
	{
		super();
	}
}
