/*
 * Message box built on BaseDialog. Each constructor runs init, which lays out an icon, a scrolling
 * text area and a label inside the base dialog's center panel, hides the cancel button and sets
 * colors; the constructors then apply the message type and the text. The type picks a localized
 * title and an icon. The text's pixel width decides whether it appears in the wrapping text area
 * or in the single label, and that choice in turn sets the preferred size.
 */
package com.ixdaria.obc;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JIxdariaLabel;

/*  A dialog showing a message with an icon and title chosen by message type.
 */

public class MessageDialog extends BaseDialog
{
    /**
     * Icons are loaded once, when the class is initialized, and shared by every dialog.
     */
    static Icon errorIcon    = new ImageIcon( MessageDialog.class.getResource("/images/msgtype36_erro.png") );
    static Icon infoIcon     = new ImageIcon( MessageDialog.class.getResource("/images/msgtype36_warn.png") );
    static Icon warningIcon  = new ImageIcon( MessageDialog.class.getResource("/images/msgtype36_warn.png") );
    static Icon questionIcon = new ImageIcon( MessageDialog.class.getResource("/images/msgtype36_warn.png") );

    /**
     * Used as the preferred size only while the scrolling text area is visible.
     */
    protected Dimension preferredSize = new Dimension(450, 200);

    JPanel        contentPanel3 = new JPanel();
    BorderLayout  contentLayout3 = new BorderLayout(8, 0);
    JLabel        iconLabel = new JLabel();
    StyledScrollPane  scrollPane = new StyledScrollPane();
    /**
     * Border for the scroll pane, built with the dialog and one-pixel insets on each side.
     */
    EmptyBorder   scrollBorder = new OutlineBorder2(this, 1, 1, 1, 1);
    JTextArea     messageArea = new JTextArea();
    JIxdariaLabel    messageLabel = new JIxdariaLabel();

    //*************************************************************************
    // Constructors
    //*************************************************************************

    public MessageDialog()
    {
        // The no-argument form only builds the layout, leaving the information title and icon and
        // no message.
        init();
    }

    public MessageDialog(Dialog dialog, String messageText, int messageType)
    {
        super(dialog);
        init();
        setMessageType(messageType);
        setMessageText(messageText);
    }

    public MessageDialog(Frame frame, String messageText, int messageType)
    {
        super(frame);
        init();
        setMessageType(messageType);
        setMessageText(messageText);
    }

    //*************************************************************************
    // Initialization
    //*************************************************************************

    private final void init()
    {
        // Order matters: jbInit creates the content panel that applyFrameLayout places, and any
        // exception is printed without stopping construction.
        try
        {
            jbInit();
            applyFrameLayout();
            loadColors();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private final void jbInit()
    {
        contentPanel3.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        contentPanel3.setOpaque(false);
        contentPanel3.setLayout(contentLayout3);
        // The information icon and title are the defaults, and they are kept when setMessageType
        // gets a value outside 0 to 3.
        iconLabel.setIcon(infoIcon);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        messageArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        setTitle(UIRes.res.getMessage("INFORMATION"));
        contentPanel3.add(iconLabel, BorderLayout.WEST);
        contentPanel3.add(scrollPane, BorderLayout.CENTER);
        // The text area sits inside the scroll pane's viewport, so a long message scrolls instead
        // of growing the dialog.
        scrollPane.getViewport().add(messageArea);
        contentPanel3.add(messageLabel, BorderLayout.EAST);
        scrollPane.setBorder(scrollBorder);
    }

    private final void applyFrameLayout()
    {
        /*  Put the message content into the center panel.
         */
        JPanel centerPanel = getCenterPanel();
        if (centerPanel != null)
        {
            centerPanel.setBorder(null);
            centerPanel.setOpaque(false);
            centerPanel.add(contentPanel3, BorderLayout.CENTER);
        }

        /*  Center the buttons.
         */
        JPanel buttonPanel = getButtonPanel();
        if (buttonPanel != null)
        {
            LayoutManager layout = buttonPanel.getLayout();
            if (layout instanceof FlowLayout)
            {
                ((FlowLayout) layout).setAlignment(FlowLayout.CENTER);
            }
        }

        // Sets the inherited dialogSize to 0 by 0; the dialog then keeps only its buttons other
        // than cancel.
        dialogSize = new Dimension(0, 0);

        cancelButton.setVisible(false);
    }

    private final void loadColors()
    {
        // Clears the inherited opaque flag and back color and sets a white panel color; the text
        // area gets the shared font, black text and a custom selection color.
        opaque     = false;
        panelColor = Color.white;
        backColor  = null;

        messageArea.setFont(FontSettings.getFont());
        messageArea.setForeground(Color.black);
        messageArea.setSelectedTextColor(Color.white);
        messageArea.setSelectionColor(ColorUtil.fromHex("0C4A7E"));
    }

    //*************************************************************************
    // Overriding properties
    //*************************************************************************

    public final Dimension getPreferredSize()
    {
        // Falls back to the base size when setMessageText hid the scroll pane for a short message.
        return scrollPane.isVisible() ? preferredSize : super.getPreferredSize();
    }

    //*************************************************************************
    // Data binding
    //*************************************************************************

    private final void setMessageText(String messageText)
    {
        if (messageText == null)
        {
            return;
        }
        // Width is measured with the icon label's font, not the text area's. A message wider than
        // 600 pixels goes into the wrapping text area, and the label is hidden. A shorter one
        // hides the scroll pane, gets wider 12/12/16/12 padding and is shown in the single label.
        int stringWidth = getFontMetrics(iconLabel.getFont()).stringWidth(messageText);
        if (stringWidth > 600)
        {
            messageLabel.setVisible(false);
            messageArea.setText(messageText);
        }
        else
        {
            scrollPane.setVisible(false);
            contentPanel3.setBorder(BorderFactory.createEmptyBorder(12, 12, 16, 12));
            messageLabel.setText(messageText);
        }
    }

    private final void setMessageType(int messageType)
    {
        // Any value outside 0 to 3 leaves the current title and icon unchanged.
        switch (messageType)
        {
            // ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE
            case 0 :
                setTitle(UIRes.res.getMessage("ERROR"));
                iconLabel.setIcon(errorIcon);
                break;
            case 1 :
                setTitle(UIRes.res.getMessage("INFORMATION"));
                iconLabel.setIcon(infoIcon);
                break;
            case 2 :
                setTitle(UIRes.res.getMessage("WARNING"));
                iconLabel.setIcon(warningIcon);
                break;
            case 3 :
                setTitle(UIRes.res.getMessage("QUESTION"));
                iconLabel.setIcon(questionIcon);
                break;
            default :
                break;
        }
    }
}
