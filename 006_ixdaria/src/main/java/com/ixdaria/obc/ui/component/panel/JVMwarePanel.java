/*
 * Swing panel for the VMware host connection of a backup set: user name, password, host, port and
 * application version. setSourceConfig loads a BackupSet into the fields and applyChanges writes
 * them back, so the panel does nothing until a config has been set. The real password lives in the
 * password member while the field shows a mask; maskPassword and restorePassword swap the shown
 * text, and updatePassword copies typed text into the member. The version appears as a fixed label
 * when the stored value is found in VMwareBackupManager.appVersions, otherwise as a combo box the
 * user picks from.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetVersion;
import com.ixdaria.backup.SectionBorder;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

public class JVMwarePanel extends JDefaultTitledLineBorderPanel
{
	/**
	 * Loaded once from the classpath and shared by every instance of the panel.
	 */
	private static final Icon titleIcon = new ImageIcon(JVMwarePanel.class.getResource("/images/subtitle_app_vmware.gif"));

	/**
	 * Null until setSourceConfig is called; while null, updatePassword and applyChanges return at
	 * once.
	 */
	protected BackupSet sourceConfig = null;
	// The real password is kept here while the field shows a mask
	protected String password = "";
	// false while the fields are being changed from code
	protected boolean suppressEvents = true;
	BorderLayout thisBorderLayout = new BorderLayout();
	JPanel jVmCtPanel = new JPanel();
	BorderLayout vmCtborderLayout = new BorderLayout();
	JPanel jUserPanel = new JPanel();
	JPanel jAddressPanel = new JPanel();
	/**
	 * An 8-pixel horizontal gap separates the label column (WEST) from the field column (CENTER).
	 */
	BorderLayout userBorderLayout = new BorderLayout(8, 0);
	JPanel jWUserPanel = new JPanel();
	JPanel jCUserPanel = new JPanel();
	/**
	 * Zero rows means any number of rows in one column with a 2-pixel vertical gap, so the label
	 * column lines up row by row with the field column.
	 */
	GridLayout wUserGridLayout = new GridLayout(0, 1, 0, 2);
	GridLayout cUserGridLayout = new GridLayout(0, 1, 0, 2);
	JIxdariaLabel jUserNameLabel = new JIxdariaLabel(Messages.messages.getMessage("VMWARE_USERNAME") + " :");
	JIxdariaLabel jUserPasswordLabel = new JIxdariaLabel(Messages.messages.getMessage("VMWARE_PASSWORD") + " :");
	JIxdariaTextField jUserNameTextField = new JIxdariaTextField();
	JIxdariaPasswordField jUsePasswordField = new JIxdariaPasswordField();
	BorderLayout addressBorderLayout = new BorderLayout(8, 0);
	JPanel jCAddressPanel = new JPanel();
	JPanel jWAddressPanel = new JPanel();
	GridLayout cAddressGridLayout = new GridLayout(0, 1, 0, 2);
	GridLayout wAddressGridLayout = new GridLayout(0, 1, 0, 2);
	JIxdariaLabel jHostLabel = new JIxdariaLabel(Messages.messages.getMessage("HOST") + " :");
	JIxdariaLabel jPortLabel = new JIxdariaLabel(Messages.messages.getMessage("PORT") + " :");
	JIxdariaTextField jHostTextField = new JIxdariaTextField();
	JIxdariaTextField jPortTextField = new JIxdariaTextField();
	SectionBorder addressPanelBorder = new SectionBorder();
	SectionBorder userPanelBorder = new SectionBorder();

	// start: Backup set version control
	JIxdariaLabel jBSetVersionLabel = new JIxdariaLabel(Messages.messages.getMessage("BSET_VERSION") + " :");
	/**
	 * Visible only when the stored version is not found in VMwareBackupManager.appVersions.
	 */
	JIxdariaComboBox jBSetVersionComboBox = new JIxdariaComboBox();
	JPanel jVersionPanel = new JPanel();
	BorderLayout versionBorderLayout = new BorderLayout(8, 0);
	JPanel jBSetVersionPanel = new JPanel();
	BorderLayout bSetVersionBorderLayout = new BorderLayout();
	/**
	 * Shows the display name of a stored version that was found.
	 */
	JIxdariaLabel jBSetVersionVLabel = new JIxdariaLabel();
	// end: Backup set version control

	public JVMwarePanel()
	{
		super(Messages.messages.getMessage("VMWARE_HOST"), null);
		// Exceptions during construction are printed and swallowed, so the constructor still
		// returns a panel.
		try
		{
			initLayout();
			initVersionComboBox();
			addListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Labels go in a WEST grid and fields in a CENTER grid in the same order, so row n of each
	 * grid belongs together; jVmCtPanel stacks version (NORTH), user (CENTER) and address (SOUTH).
	 */
	private void initLayout()
	{
		this.setLayout(thisBorderLayout);
		this.setTitleIcon(titleIcon);
		// 2 pixels of padding at the top, 20 at each side and 10 at the bottom.
		jVmCtPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		jVmCtPanel.setOpaque(false);
		jVmCtPanel.setLayout(vmCtborderLayout);
		jUserPanel.setLayout(userBorderLayout);
		jWUserPanel.setLayout(wUserGridLayout);
		jCUserPanel.setLayout(cUserGridLayout);
		jAddressPanel.setLayout(addressBorderLayout);
		jCAddressPanel.setLayout(cAddressGridLayout);
		jAddressPanel.setBorder(addressPanelBorder);
		jAddressPanel.setOpaque(false);
		jCAddressPanel.setOpaque(false);
		jUserPanel.setOpaque(false);
		jWUserPanel.setOpaque(false);
		jCUserPanel.setOpaque(false);
		jWAddressPanel.setOpaque(false);
		jWAddressPanel.setLayout(wAddressGridLayout);

		// Layout
		this.add(jVmCtPanel, BorderLayout.NORTH);

		jUserPanel.add(jWUserPanel, BorderLayout.WEST);
		jWUserPanel.add(jUserNameLabel);
		jWUserPanel.add(jUserPasswordLabel);

		jUserPanel.add(jCUserPanel, BorderLayout.CENTER);
		jUserPanel.setBorder(userPanelBorder);

		jCUserPanel.add(jUserNameTextField);
		jCUserPanel.add(jUsePasswordField);

		jAddressPanel.add(jCAddressPanel, BorderLayout.CENTER);

		jCAddressPanel.add(jHostTextField);
		jCAddressPanel.add(jPortTextField);

		jWAddressPanel.add(jHostLabel);
		jWAddressPanel.add(jPortLabel);

		jAddressPanel.add(jWAddressPanel, BorderLayout.WEST);

		jBSetVersionPanel.setLayout(bSetVersionBorderLayout);
		jBSetVersionPanel.setOpaque(false);
		jVersionPanel.setOpaque(false);
		jVersionPanel.setLayout(versionBorderLayout);
		jVersionPanel.add(jBSetVersionLabel, BorderLayout.WEST);
		jVersionPanel.add(jBSetVersionPanel, BorderLayout.CENTER);
		jBSetVersionPanel.add(jBSetVersionVLabel, BorderLayout.NORTH);
		jBSetVersionPanel.add(jBSetVersionComboBox, BorderLayout.CENTER);

		jVmCtPanel.add(jAddressPanel, BorderLayout.SOUTH);
		jVmCtPanel.add(jUserPanel, BorderLayout.CENTER);
		jVmCtPanel.add(jVersionPanel, BorderLayout.NORTH);
	}

	private void initVersionComboBox()
	{
		// The list order is the order of the appVersions array, the same array setSourceConfig
		// searches by index.
		DefaultComboBoxModel model = new DefaultComboBoxModel(VMwareBackupManager.appVersions);
		jBSetVersionComboBox.setModel(model);
	}

	private void addListeners()
	{
		// Both helpers receive this panel as their target.
		jUsePasswordField.addFocusListener(new PanelFocusAdapter(this));
		jUsePasswordField.getDocument().addDocumentListener(new DocumentChangeListener(this));
	}

	/**
	 * Turns the field's character array into a String and keeps it as the real password.
	 */
	protected void updatePassword(DocumentEvent e)
	{
		if (sourceConfig == null)
		{
			return;
		}
		password = new String(jUsePasswordField.getPassword());
	}

	/**
	 * Puts the real password back into the field; synchronized with maskPassword so their flag
	 * changes on this panel cannot interleave.
	 */
	protected synchronized void restorePassword(FocusEvent e)
	{
		suppressEvents = false;
		jUsePasswordField.setText(password);
		suppressEvents = true;
	}

	/**
	 * Only the shown text changes; the password member is left as it was.
	 */
	protected synchronized void maskPassword(FocusEvent e)
	{
		suppressEvents = false;
		jUsePasswordField.setText("*******");
		suppressEvents = true;
	}

	/**
	 * The password comes from the member rather than the field, since the field may hold the mask;
	 * the port is stored as text.
	 */
	public void applyChanges()
	{
		if (sourceConfig == null)
		{
			return;
		}
		sourceConfig.setUserName(jUserNameTextField.getText());
		sourceConfig.setPassword(password);
		sourceConfig.setHost(jHostTextField.getText());
		sourceConfig.setPort(jPortTextField.getText());

		// Set selected application version in the component
		if ((sourceConfig != null) && (jBSetVersionComboBox.isVisible()))
		{
			Object selectedItem = jBSetVersionComboBox.getSelectedItem();
			if (!(selectedItem instanceof BackupSetVersion))
			{
				return;
			}
			else
			{
				sourceConfig.setApplicationVersion(((BackupSetVersion)selectedItem).getVersion());
			}
		}
	}

	public void setSourceConfig(BackupSet sourceConfig)
	{
		// Empty defaults let a null config clear every field.
		String userName = "";
		String host = "";
		String port = "";
		String applicationVersion = "";

		// Held false for the whole load and set back to true at the end.
		suppressEvents = false;
		this.sourceConfig = sourceConfig;
		// Reset first so a null config leaves no earlier password behind.
		password = "";
		if (sourceConfig != null)
		{
			userName = sourceConfig.getUserName();
			password = sourceConfig.getPassword();
			host = sourceConfig.getHost();
			port = sourceConfig.getPort();
			applicationVersion = sourceConfig.getApplicationVersion();
		}
		jUserNameTextField.setText(userName);
		// The mask is shown even when the password is empty; the real value stays in the password
		// member.
		jUsePasswordField.setText("*******");
		jHostTextField.setText(host);
		jPortTextField.setText(port);

		// Show the stored version as a label, or let the user pick one if it is unknown
		int index = BackupSetVersion.findIndex(VMwareBackupManager.appVersions, applicationVersion);

		if (index < 0)
		{
			jBSetVersionVLabel.setVisible(false);
			jBSetVersionComboBox.setVisible(true);
		}
		else
		{
			jBSetVersionVLabel.setVisible(true);
			jBSetVersionComboBox.setVisible(false);
			BackupSetVersion selected = VMwareBackupManager.appVersions[index];
			jBSetVersionVLabel.setText(selected.getDisplayName());
		}

		suppressEvents = true;
	}
}
