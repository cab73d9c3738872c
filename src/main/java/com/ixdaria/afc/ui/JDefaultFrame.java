package com.ixdaria.afc.ui;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The frame of the application. Closing the window calls closeWindow; Quit goes through
 * confirmQuit, which ends the frame and the application.
 */
public class JDefaultFrame extends JFrame
{
	/**
	 * The frame is never shown smaller than this.
	 */
	protected Dimension minimumSize = new Dimension(400, 300);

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

	public void setVisible(boolean b)
	{
		if (b)
		{
			pack();
			Dimension size = getSize();
			setSize(Math.max(size.width, minimumSize.width), Math.max(size.height, minimumSize.height));
		}
		super.setVisible(b);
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
