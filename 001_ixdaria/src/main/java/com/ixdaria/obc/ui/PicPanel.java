/*
 * Title bar panel for the login frame, holding a caption label, minimize and close buttons with
 * rollover icons, and a background title image, each given fixed pixel bounds. Minimize iconifies
 * the JLoginFrame passed in, and close ends the whole JVM.
 */
package com.ixdaria.obc.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PicPanel extends JPanel
{
	public JButton jMinbt;

	public PicPanel(JLoginFrame jf)
	{
		setLayout(new BorderLayout());
		init_1(jf);
	}

	public void init_1(final JLoginFrame jlf)
	{
		Icon hIcon = null;
		final JLabel jlbl = new JLabel();
		JLabel jf = new JLabel("示例备份 v6.15");
		jf.setForeground(new Color(255, 255, 255));
		jf.setBorder(null);
		jf.setOpaque(false);
		jf.setFocusable(false);
		jf.setBounds(47, 12, 162, 18);
		add(jf);
		// Each image path starts with a slash, so Class.getResource looks it up from the classpath
		// root through JLoginFrame's class loader.
		hIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/title.png"));

		jlbl.setIcon(hIcon);


		jlbl.setBounds(0, 0, 399, 34);
		JButton jMinbt = new JButton();
		hIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/min_normal.png"));
		// The buttons paint only their icons: no border, no content fill and no focus ring, and
		// with focusable off they cannot take keyboard focus.
		jMinbt.setBorder(null);
		jMinbt.setContentAreaFilled(false);
		jMinbt.setFocusPainted(false);
		jMinbt.setDoubleBuffered(true);
		jMinbt.setIcon(hIcon);
		jMinbt.setBounds(328, 0, 35, 34);
		jMinbt.setOpaque(false);
		jMinbt.setFocusable(false);
		jMinbt.setSelected(false);
		// Setting a rollover icon makes Swing show this image while the pointer is over the
		// button.
		hIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/min_hover.png"));
		jMinbt.setRolloverIcon(hIcon);

		jMinbt.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Iconifies the frame through its extended state; the frame is not disposed.
				jlf.setExtendedState(Frame.ICONIFIED);
			}
		});
		add(jMinbt);




		final JButton jCloseBt = new JButton();
		hIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/close_normal.png"));
		jCloseBt.setBorder(null);
		jCloseBt.setContentAreaFilled(false);
		jCloseBt.setFocusPainted(false);
		jCloseBt.setDoubleBuffered(true);
		jCloseBt.setIcon(hIcon);
		jCloseBt.setBounds(363, 0, 39, 34);
		jCloseBt.setOpaque(false);
		jCloseBt.setFocusable(false);
		jCloseBt.setSelected(false);
		hIcon = new ImageIcon(JLoginFrame.class.getResource("/images/panpu/close_hover.png"));
		jCloseBt.setRolloverIcon(hIcon);

		jCloseBt.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Terminates the JVM with status 0 at once, without passing through the frame's
				// window-closing listeners.
				System.exit(0);
			}
		});
		add(jCloseBt);
		add(jlbl);
	}
}
