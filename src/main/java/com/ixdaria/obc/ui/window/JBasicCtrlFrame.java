package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The frame the login and registration windows build on: a center panel for the content and, in
 * the base panel below it, a south panel whose right side holds OK and Cancel. OK (or Enter in a
 * field that has keyListener) goes to onNext, which logs in; Cancel (or Escape) goes to doNothing,
 * which closes the frame.
 */
public class JBasicCtrlFrame extends JFrame
{
	/**
	 * False while a request to the server is running.
	 */
	protected boolean ready = true;

	protected JTextIconButton jOKButton = new JTextIconButton(UIResources.resources.getMessage("OK"), null);
	protected JTextIconButton jCancelButton = new JTextIconButton(UIResources.resources.getMessage("CANCEL"), null);

	protected KeyListener keyListener = new KeyAdapter()
	{
		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				onNext();
			}
			else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				doNothing();
			}
		}
	};

	JPanel jCenterPanel = new JPanel(new BorderLayout());
	protected JPanel jBasePanel = new JPanel(new BorderLayout());
	JPanel jSouthPanel = new JPanel(new BorderLayout());
	JPanel jButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

	public JBasicCtrlFrame()
	{
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		jOKButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onNext();
			}
		});
		jCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doNothing();
			}
		});

		jButtonPanel.setOpaque(false);
		jButtonPanel.add(jOKButton);
		jButtonPanel.add(jCancelButton);
		jSouthPanel.setOpaque(false);
		jSouthPanel.add(jButtonPanel, BorderLayout.EAST);
		jBasePanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 8, 8));
		jBasePanel.add(jSouthPanel, BorderLayout.CENTER);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jCenterPanel, BorderLayout.CENTER);
		getContentPane().add(jBasePanel, BorderLayout.SOUTH);
	}

	public JPanel getCenterPanel()
	{
		return jCenterPanel;
	}

	public JPanel getSouthPanel()
	{
		return jSouthPanel;
	}

	protected void onNext()
	{
		doLogin();
	}

	/**
	 * Called once logged in: the frame is done.
	 */
	protected void doLogin()
	{
		closeFrame();
	}

	protected void doNothing()
	{
		closeFrame();
	}

	protected void onBeforeLogin()
	{
		beginRequest();
	}

	protected void onAfterLogin()
	{
		endRequest();
	}

	/**
	 * OK and Cancel stay disabled and the cursor waits until endRequest.
	 */
	protected void beginRequest()
	{
		ready = false;
		jOKButton.setEnabled(false);
		jCancelButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	protected void endRequest()
	{
		setCursor(Cursor.getDefaultCursor());
		jOKButton.setEnabled(true);
		jCancelButton.setEnabled(true);
		ready = true;
	}

	protected void refreshLabels()
	{
		jOKButton.setText(UIResources.resources.getMessage("OK"));
		jCancelButton.setText(UIResources.resources.getMessage("CANCEL"));
	}

	public void adjustLocation()
	{
		setLocationRelativeTo(null);
	}

	public void setVisible(boolean visible)
	{
		if (visible)
		{
			refreshLabels();
			pack();
			adjustLocation();
		}
		super.setVisible(visible);
	}

	public void closeFrame()
	{
		setVisible(false);
		dispose();
	}
}
