package com.ixdaria.obc;

/**
 * Follows the encryption panel of an EncryptKeyDialog: repacks the dialog when the panel changes
 * and enables OK while the panel is valid.
 */
class UcStateAdapter implements TaskListener
{
	private final EncryptKeyDialog dialog;

	UcStateAdapter(EncryptKeyDialog dialog)
	{
		this.dialog = dialog;
	}

	public final void onStarted()
	{
		EncryptKeyDialog.doPackDialog(dialog);
	}

	public final void onFinished(boolean valid)
	{
		EncryptKeyDialog.doSetOkEnabled(dialog, valid);
	}
}
