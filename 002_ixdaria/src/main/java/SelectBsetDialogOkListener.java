/*
 * Action listener that forwards each action event unchanged to confirmSelection on the
 * JSelectBsetToBlockDialog given at construction; it holds no other state.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectBsetDialogOkListener
    implements ActionListener
{
    private final JSelectBsetToBlockDialog dialog;

    SelectBsetDialogOkListener(JSelectBsetToBlockDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.confirmSelection(e);

    }

}
