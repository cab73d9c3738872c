package com.ixdaria.obc;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JFrame;

/**
 * The message dialogs of the screens of this package: an information (type 0) or warning (type 1)
 * MessageDialog owned by the Dialog or Frame given, or by a passing JFrame, as SettingsStore shows
 * them. The job starts and checks are SettingsStore's own.
 */
public class ActionHandler4
{
	public static void showInfoDialog(Container c, String message)
	{
		showDialog(c, message, 0);
	}

	public static void showWarningDialog(Container c, String message)
	{
		showDialog(c, message, 1);
	}

	private static void showDialog(Container c, String message, int type)
	{
		if (c instanceof Dialog)
		{
			new MessageDialog((Dialog) c, message, type).setVisible(true);
		}
		else if (c instanceof Frame)
		{
			new MessageDialog((Frame) c, message, type).setVisible(true);
		}
		else
		{
			JFrame f = new JFrame();
			new MessageDialog(f, message, type).setVisible(true);
			f.dispose();
		}
	}
}
