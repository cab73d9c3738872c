/*
 * Builds a modal dialog of three label-and-field rows, filled from the set's current Windows
 * domain, user name and access password, above right-aligned OK and Cancel buttons. OK writes all
 * three back through setWindowsUser and disposes of the dialog, while Cancel only disposes of it.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the Windows domain, user name and password a backup set runs under and keeps them in the
 * set when OK is pressed; Cancel leaves the set unchanged.
 */
public class JWindowsAuthenticationDialog extends JDialog
{
	private final BackupSetInfo backupSet;

	private final JTextField jDomainField = new JTextField(20);
	private final JTextField jUserField = new JTextField(20);
	private final JPasswordField jPasswordField = new JPasswordField(20);

	public JWindowsAuthenticationDialog(Dialog owner, BackupSetInfo backupSet)
	{
		// Modal, so a caller's setVisible(true) returns only after OK or Cancel has disposed of
		// the dialog.
		super(owner, true);
		this.backupSet = backupSet;
		init();
	}

	public JWindowsAuthenticationDialog(Frame owner, BackupSetInfo backupSet)
	{
		super(owner, true);
		this.backupSet = backupSet;
		init();
	}

	private void init()
	{
		jDomainField.setText(backupSet.getWindowsDomain());
		jUserField.setText(backupSet.getWindowsUserName());
		jPasswordField.setText(backupSet.getAccessPassword());

		JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
		fields.add(new JLabel(UIResources.resources.getMessage("DOMAIN") + " :"));
		fields.add(jDomainField);
		fields.add(new JLabel(UIResources.resources.getMessage("LOGIN_NAME") + " :"));
		fields.add(jUserField);
		fields.add(new JLabel(UIResources.resources.getMessage("PASSWORD") + " :"));
		fields.add(jPasswordField);

		JButton jOkButton = new JButton(UIResources.resources.getMessage("OK"));
		jOkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Domain and user name are trimmed, but the password is kept exactly as typed; all
				// three are written in one call.
				backupSet.setWindowsUser(jDomainField.getText().trim(), jUserField.getText().trim(),
					new String(jPasswordField.getPassword()));
				dispose();
			}
		});
		JButton jCancelButton = new JButton(UIResources.resources.getMessage("CANCEL"));
		jCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jOkButton);
		buttons.add(jCancelButton);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Packing first gives the dialog its size, which setLocationRelativeTo needs in order to
		// centre it over the owner.
		pack();
		setLocationRelativeTo(getOwner());
	}
}
