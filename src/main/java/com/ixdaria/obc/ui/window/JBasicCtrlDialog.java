package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.ui.LoginSettingsStore;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.SecurityHelper;
import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The modal dialog every setting and wizard dialog of the UI builds on: a base panel for the
 * content and, below it, a button bar whose button panel holds OK and Cancel.
 */
public class JBasicCtrlDialog extends JDialog
{
	/**
	 * The dialog is never packed smaller than this.
	 */
	protected Dimension minimumSize = new Dimension(400, 200);
	protected boolean shadow = true;
	protected Color baseBgColor = new Color(0xD3E3F0);
	protected Color contentBgColor = Color.white;

	protected JTextIconButton jOKButton = new JTextIconButton(Messages.bundle.getMessage("OK"), null);
	protected JTextIconButton jCancelButton = new JTextIconButton(Messages.bundle.getMessage("CANCEL"), null);

	JPanel jMainPanel = new JPanel(new BorderLayout());
	JPanel jBasePanel = new JPanel(new BorderLayout());
	JPanel jSouthPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
	JPanel jButtonBar = new JPanel(new BorderLayout());
	JPanel jButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

	public JBasicCtrlDialog()
	{
		super((Frame) null, true);
		init();
	}

	public JBasicCtrlDialog(Frame owner)
	{
		super(owner, true);
		init();
	}

	public JBasicCtrlDialog(Dialog owner)
	{
		super(owner, true);
		init();
	}

	private void init()
	{
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				onCancel();
			}
		});

		jOKButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onConfirm();
			}
		});
		jCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		});

		jBasePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		jMainPanel.add(jBasePanel, BorderLayout.CENTER);

		jButtonPanel.setOpaque(false);
		jButtonPanel.add(jOKButton);
		jButtonPanel.add(jCancelButton);
		jButtonBar.setOpaque(false);
		jButtonBar.add(jButtonPanel, BorderLayout.EAST);
		jSouthPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		jSouthPanel.add(jButtonBar);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jMainPanel, BorderLayout.CENTER);
		getContentPane().add(jSouthPanel, BorderLayout.SOUTH);
	}

	public void setVisible(boolean b)
	{
		if (b)
		{
			jMainPanel.setBackground(baseBgColor);
			jBasePanel.setBackground(contentBgColor);
			jBasePanel.setOpaque(contentBgColor != null);
			pack();
			Dimension size = getSize();
			setSize(Math.max(size.width, minimumSize.width), Math.max(size.height, minimumSize.height));
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(b);
	}

	/**
	 * The panel the dialog content goes into (BorderLayout).
	 */
	public JPanel getBasePanel()
	{
		return jBasePanel;
	}

	public JPanel getContentPanel()
	{
		return jBasePanel;
	}

	/**
	 * The panel holding the base panel; setMainPanel puts another panel in its place.
	 */
	public JPanel getMainPanel()
	{
		return jMainPanel;
	}

	public void setMainPanel(JPanel panel)
	{
		jMainPanel.removeAll();
		jMainPanel.add(panel, BorderLayout.CENTER);
		jMainPanel.revalidate();
	}

	public JPanel getSouthPanel()
	{
		return jSouthPanel;
	}

	/**
	 * The bar along the bottom (BorderLayout); the button panel is at its EAST side.
	 */
	public JPanel getButtonBar()
	{
		return jButtonBar;
	}

	public JPanel getButtonPanel()
	{
		return jButtonPanel;
	}

	public void enableConfirmButton()
	{
		jOKButton.setEnabled(true);
	}

	public void disableConfirmButton()
	{
		jOKButton.setEnabled(false);
	}

	protected void onConfirm()
	{
		onOk();
	}

	/**
	 * Closes the dialog; a settings dialog with a saveSettings of its own saves first, as the
	 * new-set wizard's automatic OK does with it.
	 */
	protected void onOk()
	{
		try
		{
			if (getClass().getMethod("saveSettings").getDeclaringClass() != JBasicCtrlDialog.class)
				saveSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		closeDialog();
	}

	protected void onCancel()
	{
		closeDialog();
	}

	protected void onClose()
	{
		closeDialog();
	}

	protected void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	/**
	 * Saves the profile to the server and the configuration file with the language, as
	 * ActionHandler.saveSettings does.
	 */
	public void saveSettings() throws Exception
	{
		ProfileHandler.saveProfile();
		ConfigurationFile configFile = LoginSettingsStore.getConfig();
		configFile.setLanguage(SecurityHelper.getSettings());
		configFile.save();
	}

	protected void startBusy()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	protected void stopBusy()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Before the content is swapped: busy until endUpdate.
	 */
	protected void beginUpdate()
	{
		startBusy();
	}

	/**
	 * After the content is swapped: laid out and painted again, no longer busy.
	 */
	protected void endUpdate()
	{
		validate();
		repaint();
		stopBusy();
	}
}
