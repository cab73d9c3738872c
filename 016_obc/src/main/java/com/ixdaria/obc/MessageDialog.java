/*
 * A confirmation dialog with an icon, up to three message lines, Yes/No/Cancel buttons and an
 * "apply to all" check box. buildLayout replaces the inherited button panel with the check box on
 * the left and the buttons on the right. The button handlers set result: 1 for yes, 2 for yes to
 * all, 3 for no, 4 for no to all, and 0 for cancel. showTypedMessage fills in the icon, title and
 * lines, then shows the dialog.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class MessageDialog extends YesNoDialog implements ConfirmDialog
{
 /**
  * The icons are loaded from the classpath once, when the class is first initialized.
  */
 private static final Icon iconYes = new ImageIcon(MessageDialog.class.getResource("/images/ico-b_yes.png"));
 private static final Icon iconNo = new ImageIcon(MessageDialog.class.getResource("/images/ico-b_no.png"));
 private static final Icon iconWarn = new ImageIcon(MessageDialog.class.getResource("/images/msgtype36_warn.png"));
 private static final Icon iconQuestion = new ImageIcon(MessageDialog.class.getResource("/images/msgtype36_ques.png"));
 private static final Icon iconInfo = new ImageIcon(MessageDialog.class.getResource("/images/msgtype36_info.png"));
 private static final Icon iconError = new ImageIcon(MessageDialog.class.getResource("/images/msgtype36_erro.png"));

 JPanel messagePanel = new JPanel();
 BoxLayout boxLayout = new BoxLayout(messagePanel, BoxLayout.Y_AXIS);
 JIxdariaLabel line1 = new JIxdariaLabel("[Msg Line 1]");
 JIxdariaLabel line2 = new JIxdariaLabel("[Msg Line 2]");
 JIxdariaLabel line3 = new JIxdariaLabel("[Msg Line 3]");

 JIxdariaLabel iconLabel = new JIxdariaLabel();

 CheckBox applyToAllBox = new CheckBox(UiResources.bundle.getMessage("APPLY_TO_ALL"));

 protected MessageDialog()
 {
  init();
 }

 public MessageDialog(Dialog parent)
 {
  super(parent);
  init();
 }

 /**
  * jbInit must run before buildLayout, because buildLayout places the messagePanel that jbInit
  * fills. Exceptions are printed and swallowed, so the dialog can be left partly built.
  */
 private final void init()
 {
  try
  {
   jbInit();
   buildLayout();
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
 }

 private final void jbInit()
 {
  messagePanel.setLayout(boxLayout);
  messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

  messagePanel.setOpaque(false);
  messagePanel.add(line1);
  messagePanel.add(line2);
  messagePanel.add(line3);
 }

 private final void buildLayout()
 {
  // result stays -1 unless one of the handlers below sets it.
  result = -1;
  dialogSize = new Dimension(400, 0);

  JPanel center = getMessagePanel();

  // When there is no message panel, the icon and text are not placed at all.
  if (center != null)
  {
   iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
   center.add(iconLabel, BorderLayout.WEST);
   center.add(messagePanel, BorderLayout.CENTER);
  }

  JPanel south = getButtonPanel();
  if (south != null)
  {
   // The inherited contents of the button panel are cleared before it is rebuilt.
   south.removeAll();

   BorderLayout southLayout = new BorderLayout();
   southLayout.setHgap(8);
   south.setLayout(southLayout);

   south.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, -4));

   south.add(applyToAllBox, BorderLayout.WEST);

   JPanel buttons = new JPanel();
   buttons.setOpaque(false);
   FlowLayout boxLayout = new FlowLayout();
   boxLayout.setVgap(0);
   boxLayout.setHgap(4);

   buttons.setLayout(boxLayout);
   yesButton.setButtonIcon(iconYes);
   noButton.setButtonIcon(iconNo);
   buttons.add(yesButton);
   buttons.add(noButton);
   buttons.add(cancelButton);

   south.add(buttons, BorderLayout.EAST);
  }
 }

 protected final void onYes()
 {
  if (applyToAllBox.isSelected())
   result = 2;
  else
   result = 1;

  closeDialog();
 }

 protected final void onNo()
 {
  if (applyToAllBox.isSelected())
   result = 4;
  else
   result = 3;

  closeDialog();
 }

 protected final void doCancel()
 {
  result = 0;
  closeDialog();
 }

 public final void showMessage(String inTitle, String inLine1, String inLine2, String inLine3)
 {
  showTypedMessage(-1, inTitle, inLine1, inLine2, inLine3);
 }

 /**
  * Icon per type: 2 warning, 3 question, 1 info, 0 error, anything else none; showMessage passes
  * -1. A null first line keeps its previous text, while null or empty second and third lines are
  * hidden.
  */
 public final void showTypedMessage(int inType, String inTitle, String inLine1, String inLine2, String inLine3)
 {
  if (inType == 2)
   iconLabel.setIcon(iconWarn);
  else if (inType == 3)
   iconLabel.setIcon(iconQuestion);
  else if (inType == 1)
   iconLabel.setIcon(iconInfo);
  else if (inType == 0)
   iconLabel.setIcon(iconError);
  else
   iconLabel.setIcon(null);

  setTitle(inTitle);

  if (inLine1 != null)
   line1.setText(inLine1);

  // A null or empty line is hidden; a non-empty line is shown.
  if (inLine2 != null && !"".equals(inLine2))
  {
   line2.setText(inLine2);
   line2.setVisible(true);
  }
  else
   line2.setVisible(false);

  if (inLine3 != null && !"".equals(inLine3))
  {
   line3.setText(inLine3);
   line3.setVisible(true);
  }
  else
   line3.setVisible(false);

  this.setVisible(true);
 }
}
