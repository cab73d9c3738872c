/*
 * An encrypting-key request for a backup set that accepts the entered key only if its encoded form
 * equals the expected key given to showRequest. The skip buttons are hidden, and Skip or closing
 * the window first asks the user to confirm continuing without encryption. The outcome is left in
 * actionResult: 1 for a matching key, 0 for skip, -1 for close.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.ui.Messages;

public class JBSetEncryptingKeyRequestDialog extends JEncryptingKeyRequestDialog
{
	/**
	 * This value must already be in encoded form, because onOk compares it with StringUtil.encode
	 * of the entered key.
	 */
	private String expectedKey = "";

	public JBSetEncryptingKeyRequestDialog(java.awt.Frame frame)
	{
		super(frame);

		hideSkipButtons();
	}

	private void hideSkipButtons()
	{
		jSkipButton.setVisible(false);
		jSkipAllButton.setVisible(false);
	}

	protected void onSkip()
	{
		closeWithResult(0);
	}

	protected void closeWithResult(int result)
	{
		// ask the user to confirm continuing without encryption
		int confirm = JBasicConfirmDialog.showConfirm(this,
				Messages.messages.getMessage("CONFIRM_NO_ENCRYPTION_TITLE"),
																													Messages.messages.getMessage("CONFIRM_NO_ENCRYPTION"));

		// Any answer other than 0 returns early, leaving the dialog open and actionResult
		// unchanged.
		if (confirm != 0)
			return;

		// The password field is cleared so that no typed key stays in the hidden dialog.
		jKeyPasswordField.setPasswordText("");

		actionResult = result;

		hideDialog();
	}

	protected void onClose()
	{
		closeWithResult(-1);
	}

	protected void onOk()
	{
		// On a mismatch an error message is shown and the dialog stays open with actionResult
		// unchanged.
		if( ! this.expectedKey.equals(StringUtil.encode(this.getEnteredKey())))
		{
			new JMessageDialog(this, Messages.messages.getMessage("INCORRECT_ENCRYPTING_KEY"), 0).setVisible(true);

			return;
		}

		actionResult = 1;

		hideDialog();
	}

	protected void hideDialog()
	{
		this.setVisible(false);
	}

	public void showRequest(String hostName, String expectedKey)
	{
		// With an empty host name the existing title is kept.
		if (!"".equals(hostName))
			this.setTitle(Messages.messages.getMessage("ENCRYPTING_KEY_REQUEST") + " (" + hostName + ")");

		this.expectedKey = expectedKey;

		// The expected key is stored before the base showRequest is called, since onOk reads it.
		// The base method gets empty strings, so the host name appears only in the title set here.
		super.showRequest("", "");

	}

}
