package com.ixdaria.obc.ui;

/**
 * A dialog that asks the user to confirm a step of a restore; getResult gives the button chosen.
 */
public interface ConfirmDialog
{
	public void show(int msgType, String title, String msg, String strYesBtn, String strNoBtn);

	public int getResult();
}
