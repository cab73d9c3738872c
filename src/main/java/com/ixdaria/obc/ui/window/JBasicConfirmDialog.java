package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A Yes/No question. dialogResult is -1 while no answer is given or when the dialog is closed,
 * YES for Yes and NO for No. showConfirmDialog and show return dialogResult; showConfirm and
 * the showWith...Owner methods return 0 for Yes and 1 for No.
 */
public class JBasicConfirmDialog extends JBasicCtrlDialog
{
	public static final int YES = 2;
	public static final int NO = 3;

	protected int dialogResult = -1;

	protected JTextIconButton jYesButton = new JTextIconButton(Messages.bundle.getMessage("YES"), null);
	protected JTextIconButton jNoButton = new JTextIconButton(Messages.bundle.getMessage("NO"), null);

	JLabel jMsgLabel = new JLabel();

	protected JBasicConfirmDialog()
	{
		init();
	}

	public JBasicConfirmDialog(Dialog owner)
	{
		super(owner);
		init();
	}

	public JBasicConfirmDialog(Frame owner)
	{
		super(owner);
		init();
	}

	public JBasicConfirmDialog(Dialog owner, String title, String message)
	{
		super(owner);
		init();
		setTitle(title);
		jMsgLabel.setText(message);
	}

	private void init()
	{
		jYesButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onYes();
			}
		});
		jNoButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onNo();
			}
		});

		JPanel buttons = getButtonPanel();
		buttons.removeAll();
		buttons.add(jYesButton);
		buttons.add(jNoButton);
		getContentPanel().add(jMsgLabel, BorderLayout.CENTER);
	}

	protected void onYes()
	{
		dialogResult = YES;
		onClose();
	}

	protected void onNo()
	{
		dialogResult = NO;
		onClose();
	}

	protected void onCancel()
	{
		dialogResult = -1;
		onClose();
	}

	public int getDialogResult()
	{
		return dialogResult;
	}

	/**
	 * 0 for Yes, 1 for No, -1 when closed, as showConfirm returns it; a restore's confirm dialog,
	 * whose answers are its own, gives its dialogResult.
	 */
	public int getResult()
	{
		if (this instanceof ConfirmDialog)
			return dialogResult;
		if (dialogResult == YES)
			return 0;
		return dialogResult == NO ? 1 : -1;
	}

	/**
	 * Asks the question over the window of the given component and returns dialogResult.
	 */
	public static int showConfirmDialog(Component parent, String title, String message)
	{
		Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		JBasicConfirmDialog dialog;
		if (owner instanceof Dialog)
			dialog = new JBasicConfirmDialog((Dialog) owner);
		else if (owner instanceof Frame)
			dialog = new JBasicConfirmDialog((Frame) owner);
		else
			dialog = new JBasicConfirmDialog();
		dialog.setTitle(title);
		dialog.jMsgLabel.setText(message);
		dialog.dialogResult = -1;
		dialog.setVisible(true);
		return dialog.dialogResult;
	}

	public static int show(Component parent, String title, String message)
	{
		return showConfirmDialog(parent, title, message);
	}

	/**
	 * 0 for Yes, 1 for No, -1 when closed.
	 */
	public static int showConfirm(Component parent, String title, String message)
	{
		int result = showConfirmDialog(parent, title, message);
		if (result == YES)
			return 0;
		return result == NO ? 1 : -1;
	}

	public static int showWithDialogOwner(Dialog owner, String title, String message)
	{
		return showConfirm(owner, title, message);
	}

	public static int showWithFrameOwner(Frame owner, String title, String message)
	{
		return showConfirm(owner, title, message);
	}
}
