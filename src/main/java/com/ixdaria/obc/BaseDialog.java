package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The modal dialog of the client's screens: a body (a west column, the center panel and a row of
 * OK and Cancel buttons at the bottom) over the shared background image. OK and Cancel close the
 * dialog; subclasses check and keep their input in doOK before calling it.
 */
public class BaseDialog extends JDialog
{
	/** The background image all dialogs share, and when it was read. */
	static Image backgroundImage;
	static long imageTimestamp = -1;
	static long backgroundLoadTime = -1;

	protected Color backgroundColor;
	protected boolean tiledBackground = false;
	protected Color panelColor;
	protected boolean opaque = true;
	protected Color backColor;

	/** The color of the outlines drawn around a dialog's boxes. */
	protected Color borderColor = ColorUtil.fromHex("B1B1B1");

	/** The size the dialog opens with; null lets it take its preferred size. */
	protected Dimension dialogSize;

	protected BorderLayout centerLayout = new BorderLayout();
	protected JPanel centerPanel = new JPanel(centerLayout);
	/** The same center panel and layout under the names older dialogs use. */
	protected BorderLayout mainLayout = centerLayout;
	protected JPanel mainPanel = centerPanel;
	/** A paint and a title image over the background; a dialog clears them for a plain one. */
	protected Paint backgroundPaint;
	protected Image titleImage;

	protected IconButton3 okButton = new OkButton(this, UIRes.res.getMessage("OK"), null);
	protected DialogCancelButton cancelButton = new DialogCancelButton(this, UIRes.res.getMessage("CANCEL"), null);

	private final JPanel bodyPanel = createBodyPanel();
	private final JPanel westPanel = new JPanel(new BorderLayout());
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	public BaseDialog()
	{
		super();
		init();
	}

	public BaseDialog(Frame owner)
	{
		super(owner, true);
		init();
	}

	public BaseDialog(Dialog owner)
	{
		super(owner, true);
		init();
	}

	public BaseDialog(Window owner)
	{
		super(owner, ModalityType.APPLICATION_MODAL);
		init();
	}

	private void init()
	{
		JPanel background = new BackgroundPanel2(this);
		background.setLayout(new BorderLayout());
		setContentPane(background);

		centerPanel.setOpaque(false);
		westPanel.setOpaque(false);
		buttonPanel.setOpaque(false);
		bodyPanel.setOpaque(false);
		bodyPanel.setLayout(new BorderLayout());
		bodyPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		bodyPanel.add(westPanel, BorderLayout.WEST);
		bodyPanel.add(centerPanel, BorderLayout.CENTER);
		bodyPanel.add(buttonPanel, BorderLayout.SOUTH);
		background.add(bodyPanel, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** The panel the center, west and button panels stand on. */
	protected JPanel createBodyPanel()
	{
		return new JPanel();
	}

	public JPanel getBodyPanel()
	{
		return bodyPanel;
	}

	public JPanel getCenterPanel()
	{
		return centerPanel;
	}

	/** The panel a dialog's own content goes in, the center panel. */
	public JPanel getContentPanel()
	{
		return centerPanel;
	}

	public JPanel getMainPanel()
	{
		return centerPanel;
	}

	public JPanel getWestPanel()
	{
		return westPanel;
	}

	public JPanel getButtonPanel()
	{
		return buttonPanel;
	}

	public JPanel getSouthPanel()
	{
		return buttonPanel;
	}

	public void setVisible(boolean visible)
	{
		if (visible)
		{
			if (dialogSize != null)
			{
				setSize(dialogSize);
			}
			else
			{
				pack();
			}
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}

	protected void doOK()
	{
		setVisible(false);
	}

	protected void doCancel()
	{
		setVisible(false);
	}

	protected void disableControls()
	{
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	protected void enableControls()
	{
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	/** Run by a ShowStatusLabel of the dialog; a dialog with a status view opens it. */
	protected void showStatus()
	{
	}

	/** Run by a ClickableItem of the dialog; a dialog with such items acts on the click. */
	protected void onItemClicked()
	{
	}

	/** Hides the dialog and releases its window. */
	public void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	/** Run before the dialog starts something that takes a while: shows the wait cursor. */
	protected void preOpen()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/** Run when it is done: the default cursor again. */
	protected void postOpen()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	/** Reloads what the dialog shows; a dialog with data to reload does it here. */
	protected void updateData()
	{
	}
}
