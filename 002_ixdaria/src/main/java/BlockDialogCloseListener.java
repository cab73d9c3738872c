/*
 * Hides the dialog when a window-closing event arrives from it; closing events whose source is any
 * other window are ignored.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class BlockDialogCloseListener extends WindowAdapter {
    private final JSelectBsetToBlockDialog dialog;

    BlockDialogCloseListener(JSelectBsetToBlockDialog dialog)
    {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent windowEvent) {
        Object obj = windowEvent.getSource();
        if (obj == this.dialog)
            this.dialog.hideDialog();
    }
}
