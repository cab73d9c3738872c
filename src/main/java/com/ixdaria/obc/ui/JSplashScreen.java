package com.ixdaria.obc.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window with the logo and the product name shown while the client starts. It stays until
 * the main window (or the registration wizard) closes it, or until it is clicked.
 */
public class JSplashScreen
{
	private static JWindow splash;

	private static JWindow create()
	{
		JWindow window = new JWindow();
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(148, 171, 193)),
			BorderFactory.createEmptyBorder(20, 40, 20, 40)));
		panel.add(new JLabel(AppBranding.getLogoIcon()), BorderLayout.CENTER);
		panel.add(new JLabel(AppBranding.getProductName(), SwingConstants.CENTER), BorderLayout.SOUTH);
		window.getContentPane().add(panel);
		window.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				close();
			}
		});
		window.pack();
		window.setLocationRelativeTo(null);
		return window;
	}

	/**
	 * Shows the splash unless it is already up.
	 */
	public static synchronized void show()
	{
		if (splash == null)
		{
			splash = create();
		}
		splash.setVisible(true);
	}

	public static synchronized void close()
	{
		if (splash != null)
		{
			splash.setVisible(false);
			splash.dispose();
			splash = null;
		}
	}

	public static void closeSplash()
	{
		close();
	}
}
