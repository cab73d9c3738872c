/*
 * A yes/no/cancel confirmation dialog that shows a type icon, up to three message lines and an
 * apply-to-all checkbox, and stores the user's answer as a numeric code in dialogResult. Each
 * constructor calls initialize, which fills the message panel and then rearranges the inherited
 * content and button panels. showMessage picks the icon, sets the title and lines, then calls the
 * overridden setVisible, which resets dialogResult to -1 before showing. Each button handler
 * writes its code and then calls onClose.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JAdvancedConfirmDialog extends JBasicConfirmDialog implements ConfirmDialog
{
	private static final Icon yesButtonIcon = new ImageIcon(JAdvancedConfirmDialog.class.getResource("/images/ico-b_yes.png"));
	private static final Icon noButtonIcon = new ImageIcon(JAdvancedConfirmDialog.class.getResource("/images/ico-b_no.png"));

	private static final Icon typeWarningIcon = new ImageIcon(JAdvancedConfirmDialog.class.getResource("/images/msgtype36_warn.png"));
	private static final Icon typeQuestionIcon = new ImageIcon(JAdvancedConfirmDialog.class.getResource("/images/msgtype36_ques.png"));
	private static final Icon typeInformationIcon = new ImageIcon(JAdvancedConfirmDialog.class.getResource("/images/msgtype36_info.png"));
	private static final Icon typeErrorIcon = new ImageIcon(JAdvancedConfirmDialog.class.getResource("/images/msgtype36_erro.png"));

	// %%%%%%%%%% CONFIRM DIALOG COMPONENTS %%%%%%%%%
	JPanel jMsgPanel = new JPanel();
	/**
	 * This layout is bound to jMsgPanel, so it must be installed on that same panel, as
	 * buildMessagePanel does; it stacks the three labels top to bottom.
	 */
	BoxLayout jMsgBoxLayout = new BoxLayout(jMsgPanel, BoxLayout.Y_AXIS);
	JIxdariaLabel jMsgLabel1 = new JIxdariaLabel("[Msg Line 1]");
	JIxdariaLabel jMsgLabel2 = new JIxdariaLabel("[Msg Line 2]");
	JIxdariaLabel jMsgLabel3 = new JIxdariaLabel("[Msg Line 3]");

	JIxdariaLabel jIconLabel = new JIxdariaLabel();

	/**
	 * Its checked state turns a yes or no answer into the matching "for all" code in onYes and
	 * onNo.
	 */
	JIxdariaCheckBox jApplyToAllCheckBox = new JIxdariaCheckBox(Messages.messages.getMessage("APPLY_TO_ALL"));

	protected JAdvancedConfirmDialog()
	{
		initialize();
	}

	public JAdvancedConfirmDialog(Dialog dialog)
	{
		super(dialog);

		initialize();
	}

	public JAdvancedConfirmDialog(Frame frame)
	{
		super(frame);

		initialize();
	}

	/**
	 * The message panel is built before layoutComponents adds it to the content panel. Any
	 * exception is printed and swallowed, so construction still succeeds with a partly built
	 * dialog.
	 */
	private void initialize()
	{
		try
		{
			buildMessagePanel();
			layoutComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildMessagePanel()
	{
		jMsgPanel.setLayout(jMsgBoxLayout);
		jMsgPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		jMsgPanel.setOpaque(false);
		jMsgPanel.add(jMsgLabel1);
		jMsgPanel.add(jMsgLabel2);
		jMsgPanel.add(jMsgLabel3);
	}

	private void layoutComponents()
	{
		// no answer given yet
		dialogResult = -1;

		minimumSize = new Dimension(400, 0);

		// pack content panel
		JPanel panel = getContentPanel();
		if (panel != null)
		{
			// add icon and message lines to the content panel
			jIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
			panel.add(jIconLabel, BorderLayout.WEST);
			panel.add(jMsgPanel, BorderLayout.CENTER);
		}

		// pack buttonPanel
		JPanel panel1 = getButtonPanel();
		if (panel1 != null)
		{
			// Whatever the base class placed in the button panel is cleared, so the checkbox can
			// sit on the west side and the three buttons can be re-added together in a flow panel
			// on the east side.
			panel1.removeAll();

			BorderLayout layout = new BorderLayout();
			layout.setHgap(8);

			panel1.setLayout(layout);
			panel1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, -4));

			panel1.add(jApplyToAllCheckBox, java.awt.BorderLayout.WEST);

			JPanel panel2 = new JPanel();
			panel2.setOpaque(false);

			FlowLayout layout1 = new FlowLayout();
			layout1.setVgap(0);
			layout1.setHgap(4);

			panel2.setLayout(layout1);

			jYesButton.setButtonIcon(yesButtonIcon);
			jNoButton.setButtonIcon(noButtonIcon);

			panel2.add(jYesButton);
			panel2.add(jNoButton);
			panel2.add(jCancelButton);

			// add panel to button panel
			panel1.add(panel2, java.awt.BorderLayout.EAST);
		}
	}

	// %%%%%%%%%%%%%%%% BUTTON HANDLERS %%%%%%%%%%%%%%%
	protected void onYes()
	{

		// 2: yes for all, 1: yes
		if (jApplyToAllCheckBox.isSelected())
			dialogResult = 2;
		else
			dialogResult = 1;

		onClose();
	}

	protected void onNo()
	{
		// 4: no for all, 3: no
		if (jApplyToAllCheckBox.isSelected())
			dialogResult = 4;
		else
			dialogResult = 3;

		onClose();
	}

	protected void onCancel()
	{
		// Cancel ignores the checkbox and always yields 0.
		dialogResult = 0;
		onClose();
	}

	// ************ Override showing mode ********************************
	public void setVisible(boolean b)
	{
		// Only showing resets the code, so a stale answer from an earlier showing is not read
		// back; it stays -1 until a button handler sets a new code. Hiding leaves the current code
		// unchanged.
		if (b)
			dialogResult = -1;

		super.setVisible(b);
	}

	/**
	 * Shows the dialog with the icon of the given message type, the title and up to three message lines.
	 * Empty second and third lines are hidden.
	 * @param msgType int
	 * @param title String
	 * @param msgLine1 String
	 * @param msgLine2 String
	 * @param msgLine3 String
	 */
	public void show(int msgType, String title, String msgLine1, String msgLine2, String msgLine3)
	{
		showMessage(msgType, title, msgLine1, msgLine2, msgLine3);
	}

	/**
	 * Example: msgType 3 shows the question icon, and any value outside 0 to 3, such as 5, clears
	 * the icon.
	 */
	public void showMessage(int msgType, String title, String msgLine1, String msgLine2, String msgLine3)
	{
		// 2: warning, 3: question, 1: information, 0: error
		if (msgType == 2)
			jIconLabel.setIcon(typeWarningIcon);
		else if (msgType == 3)
			jIconLabel.setIcon(typeQuestionIcon);
		else if (msgType == 1)
			jIconLabel.setIcon(typeInformationIcon);
		else if (msgType == 0)
			jIconLabel.setIcon(typeErrorIcon);
		else
			jIconLabel.setIcon(null);

		this.setTitle(title);

		// A null first line keeps the text from the previous call, while null or empty second and
		// third lines hide their labels instead.
		if (msgLine1 != null)
			jMsgLabel1.setText(msgLine1);

		if (msgLine2 != null && !"".equals(msgLine2))
		{
			jMsgLabel2.setText(msgLine2);
			jMsgLabel2.setVisible(true);
		}
		else
			jMsgLabel2.setVisible(false);

		if (msgLine3 != null && !"".equals(msgLine3))
		{
			jMsgLabel3.setText(msgLine3);
			jMsgLabel3.setVisible(true);
		}
		else
			jMsgLabel3.setVisible(false);

		// This call goes through the overridden setVisible, which sets dialogResult back to -1
		// before the dialog appears.
		this.setVisible(true);
	}
}
