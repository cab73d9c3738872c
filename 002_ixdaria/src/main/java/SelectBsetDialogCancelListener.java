/*
 * Action listener that, on each action event, calls hideDialog on the JSelectBsetToBlockDialog
 * given at construction; the event itself is not passed on.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectBsetDialogCancelListener
    implements ActionListener
{
    private final JSelectBsetToBlockDialog dialog;

    SelectBsetDialogCancelListener(JSelectBsetToBlockDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.hideDialog();
    }
}
