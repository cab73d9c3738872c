/*
 * Adapts an action listener onto the dialog, hiding it on every action; the event itself is not
 * passed on.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BlockDialogActionCListener
  implements ActionListener
{
  private final JSelectBsetToBlockDialog dialog;

  BlockDialogActionCListener(JSelectBsetToBlockDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    this.dialog.hideDialog();
  }
}
