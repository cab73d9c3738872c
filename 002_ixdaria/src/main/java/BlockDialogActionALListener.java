/*
 * Adapts an action listener onto the dialog, passing each event unchanged to its
 * onBackupSetChanged method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BlockDialogActionALListener
  implements ActionListener
{
  private final JSelectBsetToBlockDialog dialog;

  BlockDialogActionALListener(JSelectBsetToBlockDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    this.dialog.onBackupSetChanged(actionEvent);
  }
}
