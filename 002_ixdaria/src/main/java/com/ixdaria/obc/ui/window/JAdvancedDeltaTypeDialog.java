/*
 * A dialog that places a JAdvancedDeltaTypePanel in the inherited content panel, lets the user
 * edit the in-file delta settings of a BackupSet, and applies them on OK. The public constructors
 * build the layout first and then load the set's settings into the panel. The private no-argument
 * constructor builds the layout but loads no settings.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.JAdvancedDeltaTypePanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class JAdvancedDeltaTypeDialog extends JBasicCtrlDialog
{
	JAdvancedDeltaTypePanel jAdvancedDeltaTypePanel = new JAdvancedDeltaTypePanel();

	private JAdvancedDeltaTypeDialog()
	{
		initialize();
	}

	public JAdvancedDeltaTypeDialog(java.awt.Frame frame, BackupSet backupSet)
	{
		super(frame);

		initialize();
		// Settings are loaded only after initialize has set up and placed the panel.
		jAdvancedDeltaTypePanel.loadSettings(backupSet);
	}

	public JAdvancedDeltaTypeDialog(java.awt.Dialog dialog, BackupSet backupSet)
	{
		super(dialog);

		initialize();
		jAdvancedDeltaTypePanel.loadSettings(backupSet);

	}

	private void initialize()
	{
		try
		{
			configure();

			addDeltaPanel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void configure()
	{
		jAdvancedDeltaTypePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		this.setTitle(Messages.messages.getMessage("ADVANCED_IN_FILE_DELTA_TYPE"));
	}

	private void addDeltaPanel()
	{
		getContentPanel().add(jAdvancedDeltaTypePanel, BorderLayout.NORTH);
	}

	protected void onOk()
	{
		// Settings are written back before the base OK handling runs; no other handler here
		// applies them.
		jAdvancedDeltaTypePanel.applySettings();
		super.onOk();
	}

}
