package com.ixdaria.obc;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a message or an error in a MessageDialog (type 1 information, type 0 error) owned by the
 * window of the component given.
 */
public class DialogUtil
{
	public static void showMessage(Component c, String message)
	{
		showDialog(c, message, 1);
	}

	public static void showError(Component c, String message)
	{
		showDialog(c, message, 0);
	}

	private static void showDialog(Component c, String message, int type)
	{
		Window w = c instanceof Window ? (Window) c : c == null ? null : SwingUtilities.getWindowAncestor(c);
		if (w instanceof Dialog)
		{
			new MessageDialog((Dialog) w, message, type).setVisible(true);
		}
		else if (w instanceof Frame)
		{
			new MessageDialog((Frame) w, message, type).setVisible(true);
		}
		else
		{
			JFrame f = new JFrame();
			new MessageDialog(f, message, type).setVisible(true);
			f.dispose();
		}
	}
}
