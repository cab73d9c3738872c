package com.ixdaria.obc.ui;

import java.awt.Component;

/**
 * Error message dialogs of the UI.
 */
public class MessageDialogs
{
	public static void showErrorMessage(Component parent, String message)
	{
		Dialogs.showError(parent, message);
	}
}
