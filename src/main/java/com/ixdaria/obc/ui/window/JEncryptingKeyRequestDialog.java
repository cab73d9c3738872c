package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.obc.ui.EncryptKeyDialog;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Asks for the encrypting key of a file being restored: OK takes the key entered (result 1), Skip
 * leaves the file out (2), Skip All leaves out every file no known key opens (3), Cancel or closing
 * the window gives up asking (0). The restore engine shows it through EncryptKeyDialog from its
 * task threads.
 */
public class JEncryptingKeyRequestDialog extends JBasicCtrlDialog implements EncryptKeyDialog
{
	protected JLabel jMessageLabel = new JLabel();
	protected JIxdariaPasswordField jKeyPasswordField = new JIxdariaPasswordField(24);
	protected JTextIconButton jSkipButton = new JTextIconButton(Messages.messages.getMessage("SKIP_FILE"), null);
	protected JTextIconButton jSkipAllButton = new JTextIconButton(Messages.messages.getMessage("SKIP_ALL"), null);

	/**
	 * The button the dialog was last left with.
	 */
	protected int actionResult = 0;

	public JEncryptingKeyRequestDialog(Frame frame)
	{
		super(frame);
		jbInit();
	}

	public JEncryptingKeyRequestDialog(Dialog owner)
	{
		super(owner);
		jbInit();
	}

	private void jbInit()
	{
		setTitle(Messages.messages.getMessage("ENCRYPTING_KEY_REQUEST"));
		JPanel jKeyPanel = new JPanel(new BorderLayout(0, 4));
		jKeyPanel.setOpaque(false);
		jKeyPanel.add(jMessageLabel, BorderLayout.NORTH);
		jKeyPanel.add(jKeyPasswordField, BorderLayout.CENTER);
		getBasePanel().add(jKeyPanel, BorderLayout.NORTH);
		// Skip and Skip All stand before OK and Cancel
		getButtonPanel().add(jSkipButton, 0);
		getButtonPanel().add(jSkipAllButton, 1);
		jSkipButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSkip();
			}
		});
		jSkipAllButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSkipAll();
			}
		});
	}

	/**
	 * Shows the request for the file (and what the server said of the key it needs) and returns
	 * once the user has answered.
	 */
	public void showRequest(String msg, String keyId)
	{
		String text = Messages.messages.getMessage("ENCRYPTKEY_REQUEST_INSTRUCTION");
		if (msg != null && !"".equals(msg))
			text = text + " " + msg;
		if (keyId != null && !"".equals(keyId))
			text = text + " (" + keyId + ")";
		jMessageLabel.setText(text);
		actionResult = 0;
		setVisible(true);
	}

	/**
	 * From a restore task's thread the request is shown on the event thread, which it waits for.
	 */
	public void show(final String msg, final String keyId)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			showRequest(msg, keyId);
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					showRequest(msg, keyId);
				}
			});
		}
		catch (InterruptedException e)
		{
			actionResult = 0;
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			actionResult = 0;
		}
	}

	public int getStatus()
	{
		return actionResult;
	}

	public String getKey()
	{
		return getEnteredKey();
	}

	public String getEnteredKey()
	{
		return jKeyPasswordField.getPasswordText();
	}

	/**
	 * The key entered when the dialog was left with OK, else "".
	 */
	public String getResult()
	{
		return actionResult == 1 ? getEnteredKey() : "";
	}

	protected void onOk()
	{
		actionResult = 1;
		hideDialog();
	}

	protected void onSkip()
	{
		closeWithResult(2);
	}

	protected void onSkipAll()
	{
		closeWithResult(3);
	}

	protected void onCancel()
	{
		onClose();
	}

	protected void onClose()
	{
		closeWithResult(0);
	}

	protected void closeWithResult(int result)
	{
		actionResult = result;
		hideDialog();
	}

	protected void hideDialog()
	{
		setVisible(false);
	}
}
