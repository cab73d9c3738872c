/*
 * Shows a message with an icon chosen by a JOptionPane message type and only an OK button.
 * Construction places an icon label, a scroll pane with a read-only word-wrapping text area, and a
 * single label into a message panel on the base panel. It also centres the south buttons, hides
 * cancel and switches to a white, shadowless style. The constructors that take a message then set
 * the type (title and icon) and the message text. setMessage measures the text and shows it in the
 * label, or in the scroll pane when it is wider than 600 pixels. In that case getPreferredSize
 * fixes the dialog at 450 by 200, so the long text wraps and scrolls.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.obc.ui.Fonts;
import com.ixdaria.obc.ui.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This dialog is used to display client message.
 * Fixed hight and width.
 * Number of line exceed visible region with vertical scroll bar on right.
 *
 */

public class JMessageDialog extends JBasicCtrlDialog
{
	/**
	 * Icons are loaded once per class from the classpath and shared by every instance.
	 */
	static Icon erroTypeIcon = new ImageIcon(JMessageDialog.class.getResource("/images/msgtype36_erro.png"));
	static Icon infoTypeIcon = new ImageIcon(JMessageDialog.class.getResource("/images/msgtype36_warn.png"));
	static Icon warnTypeIcon = new ImageIcon(JMessageDialog.class.getResource("/images/msgtype36_warn.png"));
	static Icon quesTypeIcon = new ImageIcon(JMessageDialog.class.getResource("/images/msgtype36_warn.png"));
	
	/**
	 * Returned by getPreferredSize only while multiLine is true, so long messages get this fixed
	 * size.
	 */
	protected Dimension fixedSize = new Dimension(450, 200);
	/**
	 * Set by setMessage; while false, the base class computes the preferred size.
	 */
	protected boolean multiLine = false;
	
	JPanel jMsgPanel = new JPanel();
	BorderLayout jMsgPanelBorderLayout = new BorderLayout(8, 0);
	JLabel jMsgTypeIconLabel = new JLabel();
	JIxdariaScrollPane jMsgScrollPane = new JIxdariaScrollPane();
	EmptyBorder jMsgPaneBorder = new MessagePaneBorder(this, 1, 1, 1, 1);
	JTextArea jMsgTextArea = new JTextArea();
	JIxdariaLabel jMsgLabel = new JIxdariaLabel();
	
	public JMessageDialog()
	{
		init();
	}

	public JMessageDialog(Frame owner)
	{
		super(owner);
		init();
	}
	
	public JMessageDialog(Dialog owner)
	{
		super(owner);
		init();
	}

	public JMessageDialog(Dialog owner, String message, int messageType)
	{
		// this(owner) runs init first, so the components exist before the type and message are
		// applied.
		this(owner);
		setMessageType(messageType);
		setMessage(message);
	}
	
	public JMessageDialog(Frame owner, String message, int messageType)
	{
		this(owner);
		setMessageType(messageType);
		setMessage(message);
	}
	
	private void init()
	{
		try
		{
			initComponents();
			layoutComponents();
			initStyle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void initComponents()
	{
		// panel setting
		jMsgPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));		
		jMsgPanel.setOpaque(false);
		jMsgPanel.setLayout(jMsgPanelBorderLayout);
		
		// icon label
		jMsgTypeIconLabel.setIcon(infoTypeIcon);
		jMsgTypeIconLabel.setVerticalAlignment(SwingConstants.TOP);
		
		jMsgTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		jMsgTextArea.setEditable(false);
		jMsgTextArea.setLineWrap(true);
		jMsgTextArea.setWrapStyleWord(true);
		
		// title
		setTitle(Message.bundle.getMessage("INFORMATION"));

		// combine
		jMsgPanel.add(jMsgTypeIconLabel, BorderLayout.WEST);
		jMsgPanel.add(jMsgScrollPane, BorderLayout.CENTER);
		// The text area is the scroll pane's view; the label on the east is the single-line
		// alternative, and setMessage shows one of the two and hides the other.
		jMsgScrollPane.getViewport().add(jMsgTextArea);
		jMsgPanel.add(jMsgLabel, BorderLayout.EAST);
		jMsgScrollPane.setBorder(jMsgPaneBorder);
	}
	
	private void layoutComponents()
	{
		// add message panel to base panel
		JPanel basePPanel = getBasePanel();
		if (basePPanel != null)
		{		
			// Removing the border and making the panel transparent lets the white base background
			// show through.
			basePPanel.setBorder(null);
			basePPanel.setOpaque(false);
			basePPanel.add(jMsgPanel, BorderLayout.CENTER);
		}

		// ok button must center align
		JPanel southPanel = getSouthPanel();
		if (southPanel != null)
		{
			LayoutManager layout = southPanel.getLayout();
			// Only a FlowLayout can be recentred this way; any other south-panel layout is left as
			// it is.
			if (layout instanceof FlowLayout)
			{
				((FlowLayout)layout).setAlignment(FlowLayout.CENTER);
			}
		}
		
		// A zero minimum lets the dialog shrink to fit a short single-line message.
		minimumSize = new Dimension(0, 0);
		// jCancelButton is inherited; hiding it leaves OK as the only button.
		jCancelButton.setVisible(false);
	}

	private void initStyle()
	{
		// Inherited style fields: no shadow, a white base background and no separate content
		// background.
		shadow = false;
		baseBgColor = Color.white;
		contentBgColor = null;
	
		// only multi message line use jTextArea (display multi line message)
		jMsgTextArea.setFont(Fonts.getDefaultFont());
		jMsgTextArea.setForeground(Color.black);
		jMsgTextArea.setSelectedTextColor(Color.white);
		jMsgTextArea.setSelectionColor(ColorUtil.fromHex("0C4A7E"));
	}

	public Dimension getPreferredSize()
	{
		if (multiLine)
		{
			return fixedSize;
		}

		return super.getPreferredSize();
	}

	/**
	 * Sets the message content of the dialog
	 *
	 * @param message Message description
	 */
	protected synchronized void setMessage(String message)
	{
		// A null message leaves the current text, borders and visibility unchanged.
		if (message == null)
		{
			return;
		}

		// Width is measured with the icon label's font. For example, a message measuring 601
		// pixels goes to the scroll pane, and one measuring 600 stays in the label.
		FontMetrics fm = getFontMetrics(jMsgTypeIconLabel.getFont());
		multiLine = fm.stringWidth(message) > 600;

		if (multiLine)
		{
			// Long text keeps the tight padding from initComponents, while short text gets wider
			// padding around the label.
			jMsgPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
		}
		else
		{
			jMsgPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 16, 12));
		}

		jMsgScrollPane.setVisible(multiLine);
		jMsgLabel.setVisible(!multiLine);

		if (multiLine)
		{
			jMsgTextArea.setText(message);
		}
		else
		{
			jMsgLabel.setText(message);
		}
	}

	/**
	 * Sets the type of the message dialog
	 *
	 * @param messageType type of message
	 */
	private void setMessageType(int messageType)
	{
		// Any other value, such as JOptionPane.PLAIN_MESSAGE, keeps the current title and icon.
		switch (messageType)
		{
			case JOptionPane.ERROR_MESSAGE:		// Used for error messages.
			{
				setTitle(Message.bundle.getMessage("ERROR"));
				jMsgTypeIconLabel.setIcon(erroTypeIcon);
				break;
			}
			case JOptionPane.INFORMATION_MESSAGE:	// Used for information messages.
			{
				setTitle(Message.bundle.getMessage("INFORMATION"));
				jMsgTypeIconLabel.setIcon(infoTypeIcon);
				break;
			}
			case JOptionPane.WARNING_MESSAGE:		// Used for warning messages.
			{
				setTitle(Message.bundle.getMessage("WARNING"));
				jMsgTypeIconLabel.setIcon(warnTypeIcon);
				break;
			}
			case JOptionPane.QUESTION_MESSAGE:// Used for question messages.
			{
				setTitle(Message.bundle.getMessage("QUESTION"));
				jMsgTypeIconLabel.setIcon(quesTypeIcon);
				break;
			}
		}
	}

} // end of JMessageDialog
