package com.ixdaria.afc.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The frame of the application. Closing the window calls closeWindow; Quit goes through
 * confirmQuit, which ends the frame and the application.
 */
public class JDefaultFrame extends JFrame
{
	public JDefaultFrame()
	{
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closeWindow();
			}
		});
	}

	/**
	 * The frame's action, run by its task: brings the texts to the current language.
	 */
	void runAction()
	{
		refreshLanguage();
	}

	protected void refreshLanguage()
	{
	}

	protected void closeWindow()
	{
		setVisible(false);
		dispose();
	}

	protected void confirmQuit()
	{
		setVisible(false);
		dispose();
		System.exit(0);
	}
}
