/*
 * Adapts an action listener onto the dialog, passing each event unchanged to its browseLocation
 * method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BlockDialogActionBListener
  implements ActionListener
{
  private final JSelectBsetToBlockDialog dialog;

  BlockDialogActionBListener(JSelectBsetToBlockDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    this.dialog.browseLocation(actionEvent);
  }
}
