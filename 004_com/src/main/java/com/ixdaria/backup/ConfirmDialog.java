package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * <p>A popup dialog in which the user chooses between "Yes" and "No".</p>
 */
public class ConfirmDialog extends BaseDialog
{
    private static final Icon okIcon =
        new ImageIcon(ConfirmDialog.class.getResource("/images/ico-b_ok.png"));
    private static final Icon cancelIcon =
        new ImageIcon(ConfirmDialog.class.getResource("/images/ico-b_cancel.png"));

    /**
     * Stays -1 until onOk sets 1 or onCancel sets 0.
     */
    protected int result = -1;
    protected HeightLabel messageLabel = new HeightLabel();
    protected AbstractIconTextPanel yesButton =
        new MenuButton(this, UIResources.UI.getString("YES"), okIcon);
    protected AbstractIconTextPanel noButton =
        new MenuButton2(this, UIResources.UI.getString("NO"), cancelIcon);


    /**
     * <p>Default constructor without parent frame.</p>
     */
    protected ConfirmDialog()
    {
        init();
    }

    /**
     * <p>Dialog with the specified parent.</p>
     */
    protected ConfirmDialog(Dialog parent)
    {
        super(parent);
        init();
    }

    /**
     * <p>Dialog with the specified parent.</p>
     */
    protected ConfirmDialog(Frame parent)
    {
        super(parent);
        init();
    }

    /**
     * <p>Dialog with the specified parent, title and message.</p>
     */
    protected ConfirmDialog(Dialog parent, String title, String message)
    {
        // this(parent) runs init first, so title and message are set on a built dialog.
        this(parent);
        setTitle(title);
        messageLabel.setText(message);
    }

    /**
     * <p>Dialog with the specified parent, title and message.</p>
     */
    protected ConfirmDialog(Frame parent, String title, String message)
    {
        this(parent);
        setTitle(title);
        messageLabel.setText(message);
    }


    private void init()
    {
        try
        {
            jbInit();
            layoutButtons();
            // Runs last so the white background replaces anything set during layout.
            resetState();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit()
    {
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setOpaque(false);

        // Content of this dialog will be a single label with centered text
        mainPanel.setLayout(mainLayout);
        messageLabel.setHorizontalAlignment(HeightLabel.CENTER);
        mainPanel.add(messageLabel, BorderLayout.CENTER);
    }

    /**
     * <p>Adds this dialog's specific buttons to the button panel and
     * the message label to its content panel.</p>
     */
    private void layoutButtons()
    {
        JPanel tlPanel = getContentPanel();

        if (tlPanel != null)
        {
            // remove the default content border
            tlPanel.setBorder(null);
            tlPanel.setOpaque(false);
            // A Swing component has only one parent, so this moves the label out of mainPanel into
            // the content panel.
            tlPanel.add(messageLabel, BorderLayout.CENTER);
        }

        JPanel wlPanel = getButtonPanel();

        if (wlPanel != null)
        {
            LayoutManager manager = wlPanel.getLayout();

            if (manager instanceof FlowLayout)
            {
                ((FlowLayout)manager).setAlignment(FlowLayout.CENTER);
            }

            // The base dialog's OK and Cancel buttons are replaced by Yes and No.
            wlPanel.remove(okButton);
            wlPanel.remove(cancelButton);
            wlPanel.add(yesButton);
            wlPanel.add(noButton);
        }

        // A fixed size of 250 by 100 pixels.
        this.dialogSize = new Dimension(250, 100);
    }

    /**
     * <p>Clears the background paint and image and uses a white
     * background color.</p>
     */
    private final void resetState()
    {
        backgroundPaint = null;
        backgroundColor = Color.white;
        titleImage = null;
    }


    /**
     * Left empty so nothing runs after the dialog is shown.
     */
    protected final void afterShow()
    {
        // ignored
    }


    protected final void hideDialog()
    {
        setVisible(false);
    }


    protected void onCancel()
    {
        result = 0;
        hideDialog();
    }

    protected void onOk()
    {
        result = 1;
        hideDialog();
    }

    public final int getResult()
    {
        return result;
    }


    /**
     * <p>An ease-to-use method that asks for approval from the user.
     * A custom confirmation dialog will appear on the screen to
     * prompt the user. This method always returns the result as soon
     * as the dialog is closed.</p>
     *
     * @param parent        the parent dialog box
     * @param title         the dialog title
     * @param message       the message to be shown to the user
     */
    public static final int showConfirmDialog(Dialog parent, String title, String message)
    {
        ConfirmDialog dialog = new ConfirmDialog(parent, title, message);
        dialog.setVisible(true);

        // Read after setVisible(true) returns; a dialog closed without Yes or No gives -1.
        int result = dialog.getResult();
        dialog.dispose();

        return result;
    }

    /**
     * <p>An ease-to-use method that asks for approval from the user.
     * A custom confirmation dialog will appear on the screen to
     * prompt the user. This method always returns the result as soon
     * as the dialog is closed.</p>
     *
     * @param parent        the parent frame
     * @param title         the dialog title
     * @param message       the message to be shown to the user
     */
    public static final int showConfirmFrame(Frame parent, String title, String message)
    {
        ConfirmDialog dialog = new ConfirmDialog(parent, title, message);
        dialog.setVisible(true);

        // As above, -1 means neither Yes nor No was chosen.
        int result = dialog.getResult();
        dialog.dispose();

        return result;
    }

}
