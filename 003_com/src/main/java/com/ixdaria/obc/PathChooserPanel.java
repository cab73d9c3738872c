/*
 * Read-only path field with a Change button. requestPathChange lets package code trigger
 * changePath, which opens a FileSelectDialog titled dialogTitle, seeded with the current path and
 * parented to the enclosing Dialog or Frame. A non-empty selection replaces the field text, while
 * a null or empty result leaves it.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PathChooserPanel
  extends JPanel
{
  private static final Icon changeIcon = new ImageIcon(DirectoryChooserPanel.class.getResource("/images/ico-b_change.png"));
  protected String dialogTitle = UIRes.res.getMessage("CHANGE_PATH");
  BorderLayout borderLayout = new BorderLayout(4, 0);
  TextField pathField = new TextField();
  IconButton3 changeButton = new ActionButton2(this, UIRes.res.getMessage("CHANGE"), changeIcon);
  
  public PathChooserPanel()
  {
    try
    {
      initLayout();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the panel first and only then overrides the default localized dialog title.
   */
  public PathChooserPanel(String title)
  {
    this();
    setDialogTitle(title);
  }
  
  private final void initLayout()
  {
    setLayout(borderLayout);
    setOpaque(false);
    pathField.setEditable(false);
    add(changeButton, "East");
    add(pathField, "Center");
  }
  
  private final void changePath()
  {
    showChangeDialog(dialogTitle, getPath());
  }
  
  protected final void showChangeDialog(String title, String path)
  {
    FileSelectDialog dlg = null;
    // With no Dialog or Frame ancestor, for example before the panel is added to a window, no
    // dialog opens.
    Container parent = getTopLevelAncestor();
    if ((parent instanceof Dialog)) {
      dlg = new FileSelectDialog((Dialog)parent, title, path);
    } else if ((parent instanceof Frame)) {
      dlg = new FileSelectDialog((Frame)parent, title, path);
    } else {
      return;
    }
    dlg.setVisible(true);
    path = dlg.getSelectedPath();
    if ((path == null) || (path.equals(""))) {
      return;
    }
    setPath(path);
  }
  
  public final String getPath()
  {
    return pathField.getText();
  }
  
  public final void setPath(String path)
  {
    pathField.setText(path);
    // Putting the caret at 0 keeps the start of a long path visible, and the tooltip shows the
    // whole path.
    pathField.setCaretPosition(0);
    pathField.setToolTipText(path);
  }
  
  /**
   * Disabling the panel also disables the field and the Change button.
   */
  public final void setEnabled(boolean enable)
  {
    super.setEnabled(enable);
    pathField.setEnabled(enable);
    changeButton.setEnabled(enable);
  }
  
  public final void setDialogTitle(String title)
  {
    dialogTitle = title;
  }
  
  static final void requestPathChange(PathChooserPanel panel)
  {
    panel.changePath();
  }
}
