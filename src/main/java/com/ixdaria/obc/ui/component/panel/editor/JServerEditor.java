/*
 * Shows a protocol combo and a host field in one grid row. They are backed by the
 * ConfigurationFile of the current job context, which is looked up again on every call. load runs
 * from the constructor. When there is no job context, load, commit and save all do nothing.
 */
package com.ixdaria.obc.ui.component.panel.editor;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.UIResources;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * The protocol and host of the backup server, as the configuration of the running client holds
 * them. commit writes the fields back into the configuration, save also writes it to disk.
 */
public class JServerEditor extends JPanel
{
	JIxdariaLabel jServerLabel = new JIxdariaLabel(UIResources.resources.getMessage("BACKUP_SERVER") + " :");
	JIxdariaComboBox jProtocolComboBox = new JIxdariaComboBox(new String[] { "http", "https" });
	JIxdariaTextField jHostTextField = new JIxdariaTextField();

	public JServerEditor()
	{
		super(new GridBagLayout());
		setOpaque(false);
		add(jServerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		add(jProtocolComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 4), 0, 0));
		// Only the host field has weightx 1, so it takes the row's extra width while the label and
		// combo keep their preferred sizes.
		add(jHostTextField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		load();
	}

	private ConfigurationFile getConfiguration()
	{
		JobContext jobContext = ProductContext.getJobContext();
		// Null when no job context exists; each caller then returns without touching the fields or
		// the file.
		return (jobContext == null) ? null : jobContext.getConfiguration();
	}

	/**
	 * Fills the fields from the configuration; without one they stay empty.
	 */
	public void load()
	{
		ConfigurationFile configuration = getConfiguration();
		if (configuration == null) return;
		// A null protocol leaves the combo's current item selected, which is "http" on the first
		// load.
		if (configuration.getProtocol() != null)
			jProtocolComboBox.setSelectedItem(configuration.getProtocol());
		jHostTextField.setText(configuration.getHost());
	}

	public void commit()
	{
		ConfigurationFile configuration = getConfiguration();
		if (configuration == null) return;
		configuration.setProtocol((String) jProtocolComboBox.getSelectedItem());
		// The host is stored trimmed, so surrounding spaces typed by the user are not saved.
		configuration.setHost(jHostTextField.getText().trim());
	}

	public void save() throws IOException
	{
		commit();
		// The configuration is looked up again after commit; with no job context nothing is
		// written and no exception is thrown.
		ConfigurationFile configuration = getConfiguration();
		if (configuration != null) configuration.save();
	}
}
