package com.ixdaria.backup;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * <p>Description: Base class of dialog windows. The common things implemented here
 * includes:
 * <ul>
 * <li>Allows setting the minimum width and height of the dialog window by
 * setting the minSize property.</li>
 * <li>Allows specifying the maximum width of the dialog window by
 * setting the maxWidth property.</li>
 * <li>Installs key and window listeners for closing the dialog.</li>
 * </ul>
 * </p>
 */
public class BaseDialog2 extends JDialog
{
    /**
     * Store the minimum size of this dialog
     */
    protected Dimension minSize = new Dimension(330, 0);

    /**
     * The maximum width of the dialog can be shown
     */
    protected int maxWidth = -1;

    /**
     * Pack on show?
     */
    protected boolean packOnShow = true;

    /**
     * Dialog Constructor
     *
     * Constuct a dialog with null as its parent
     */
    public BaseDialog2()
    {
        super();
        init();
    }

    /**
     * Dialog Constructor
     * Construct a modal dialog with the specified frame as its parent.
     *
     * @param parent Frame parent frame of this dialog
     */
    public BaseDialog2(Frame parent)
    {
        // Dialogs with a parent are modal; the parentless constructor leaves modality at the
        // JDialog default.
        super(parent);
        setModal(true);
        init();
    }

    /**
     * Construct a modal dialog with the specified dialog as its parent.
     *
     * @param parent Dialog the parent dialog of this dialog
     */
    public BaseDialog2(Dialog parent)
    {
        super(parent);
        setModal(true);
        init();
    }

    /**
     * Private initializer
     */
    private void init()
    {
        // The window's close button does nothing by itself; closing is left to the installed
        // window listener.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);

        addKeyListener(new DialogKeyAdapter(this));
        addWindowListener(new WindowClosingAdapter(this));
    }

    /**
     * Override the default implementation. Returns the preferred size of
     * the dialog. If the preferred size is larger than the width in maxWidth attribute,
     * the preferred size returned with be scaled down.
     *
     * @return Dimension
     */
    public Dimension getPreferredSize()
    {
        Dimension returnValue = super.getPreferredSize();
        if (minSize == null || returnValue == null) return returnValue;
        int width = returnValue.width, height = returnValue.height;
        if (minSize.width > width) width = minSize.width;
        // The maximum is applied after the minimum, so it wins when smaller; for example, 200
        // becomes 330, then 300 with maxWidth 300.
        if (maxWidth != -1 && width > maxWidth) width = maxWidth;
        if (minSize.height > height) height = minSize.height;
        return new Dimension(width, height);
    }

    /**
     * Set the visibility of the dialog
     * @param value boolean New visibility of the dialog
     */
    public void setVisible(boolean value)
    {
        if (value)
        {
            // Packs and centers only on show; hiding skips both.
            if (packOnShow) pack();
            centerOnScreen();
        }
        super.setVisible(value);
    }

    /**
     * ESC keypressed event handler,
     * override this
     */
    protected void onEscape()
    {
        closeDialog();
    }

    /**
     * Dialog close event handler,
     * override this
     */
    protected void onClose()
    {
        closeDialog();
    }

    /**
     * Hide and dispose the dialog window
     */
    protected final void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Position this dialog on the screen
     */
    public final void centerOnScreen()
    {
        ScreenUtil.centerWindow(this);
    }

    protected void showWaitCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    protected void showDefaultCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
