package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * The restorer of a Microsoft Windows virtualization (Hyper-V) backup set: its virtual machine
 * files are listed and chosen as the files of a file set are.
 */
public class JMSVMRestorer extends JFileRestorer
{
	public JMSVMRestorer()
	{
		super();
	}
}
