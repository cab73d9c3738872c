/*
 * Extends BaseDialog into a message dialog with Yes and No buttons and records the choice in
 * result. Yes sets 0, No sets 1, and result stays -1 unless one of them runs. The static showYesNo
 * helpers build the dialog, show it, read result once setVisible returns, and then dispose it.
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
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class YesNoDialog extends BaseDialog
{

    protected YesNoDialog()
    {
        // Field initializers such as label and yesButton run before this body, so jbInit can use
        // them.
        jbInit();
    }

    protected YesNoDialog(Dialog dialog)
    {
        super(dialog);
        jbInit();
    }

    protected YesNoDialog(Frame frame)
    {
        super(frame);
        jbInit();
    }

    protected YesNoDialog(Dialog dialog, String title, String message)
    {
        // Chaining to this(dialog) runs jbInit first, so the title and message are applied to the
        // finished layout.
        this(dialog);
        setTitle(title);
        label.setText(message);
    }

    protected YesNoDialog(Frame frame, String title, String message)
    {
        this(frame);
        setTitle(title);
        label.setText(message);
    }

    private void jbInit()
    {
        try
        {
            contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPanel.setOpaque(false);
            contentPanel.setLayout(contentLayout);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(label, BorderLayout.CENTER);

            JPanel centerPanel = getCenterPanel();
            if (centerPanel != null)
            {
                centerPanel.setBorder(null);
                centerPanel.setOpaque(false);
                // A Swing component has only one parent, so when centerPanel exists this moves the
                // label out of contentPanel.
                centerPanel.add(label, BorderLayout.CENTER);
            }
            JPanel buttonPanel = getButtonPanel();
            if (buttonPanel != null)
            {
                LayoutManager lm = buttonPanel.getLayout();
                if (lm instanceof FlowLayout)
                {
                    FlowLayout layout = (FlowLayout) lm;
                    layout.setAlignment(FlowLayout.CENTER);
                }
                // Swaps BaseDialog's OK and Cancel buttons for Yes and No; removing a component
                // that is not a child does nothing.
                buttonPanel.remove(okButton);
                buttonPanel.remove(cancelButton);
                buttonPanel.add(yesButton);
                buttonPanel.add(noButton);
            }
            preferredSize = new Dimension(250, 100);

            resetBackground();
        }
        catch (Exception e)
        {
            // A setup failure is only printed, and construction still completes.
            e.printStackTrace();
        }
    }
    
    private final void resetBackground()
    {
        // reset background color
        backgroundImage = null;
        panelColor = Color.white;
        // With backgroundColor null, BackgroundPanel skips its inset fill.
        backgroundColor = null;
    }
    
    /**
     * Final and empty, so subclasses cannot react to the dialog opening through this hook.
     */
    protected final void onOpened()
    {
    }

    protected final void hideDialog()
    {
        setVisible(false);
    }

    protected void onYes()
    {
        result = 0;
        hideDialog();
    }

    protected void onNo()
    {
        result = 1;
        hideDialog();
    }
    
    public final int getResult()
    {
        return result;
    }
    
    public static final int showYesNo(Dialog parent, String title, String message)
    {
        YesNoDialog dialog = new YesNoDialog(parent, title, message);
        dialog.setVisible(true);
        // Depends on setVisible(true) returning only once the dialog is hidden; otherwise this
        // reads the current result, -1 at first.
        int result = dialog.getResult();
        dialog.dispose();
        return result;
    }
    
    public static final int showYesNo(Frame parent, String title, String message)
    {
        YesNoDialog dialog = new YesNoDialog(parent, title, message);
        dialog.setVisible(true);
        int result = dialog.getResult();
        dialog.dispose();
        return result;
    }

    protected int result = -1;

    protected JIxdariaLabel label = new JIxdariaLabel();

    protected ActionButton yesButton = new YesAction(this, AppRes.res.getString("YES"), okIcon);

    protected ActionButton noButton = new NoAction(this, AppRes.res.getString("NO"), cancelIcon);

    /**
     * Static, so both icons are loaded when the class initializes, before any instance field such
     * as yesButton reads them.
     */
    private static final Icon okIcon = new ImageIcon(YesNoDialog.class.getResource("/images/ico-b_ok.png"));

    private static final Icon cancelIcon = new ImageIcon(YesNoDialog.class.getResource("/images/ico-b_cancel.png"));
}
