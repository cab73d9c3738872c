/*
 * Shows a backup set's encryption details in a transparent panel. create() builds an instance
 * whose layout puts an EncryptionOptionsPanel at the top of a bordered header. Each change of
 * backup set that passes the check in setBackupSet is handed on to that panel, and refreshContent
 * does nothing.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BackupSetSummaryPanel2 extends BackupSetPanel 
{
  protected Color background = ColorUtil.fromHex("CECECE");

  BorderLayout mainLayout = new BorderLayout();
  JPanel headerPanel = new JPanel();
  BorderLayout headerLayout = new BorderLayout();
  EmptyBorder headerBorder = new RectBorder(this, 11,21,11,21);

  EncryptionOptionsPanel detailPanel = new EncryptionOptionsPanel();
  
  /**
   * Private, so instances come only from create(); a layout failure is printed and the panel is
   * left as far as it was built.
   */
  private BackupSetSummaryPanel2()
  {     
    try
    {
      buildLayout();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void buildLayout()
  {
    this.setLayout(mainLayout);
    
    headerPanel.setBorder(headerBorder);
    headerPanel.setOpaque(false);
    headerPanel.setLayout(headerLayout);
    this.setOpaque(false);
    add(headerPanel, BorderLayout.NORTH);
    headerPanel.add(detailPanel, BorderLayout.NORTH);
  }
  /**
   * obtain an instance of the panel
   * @return a backup set summary panel
   */
  public static final BackupSetPanel create()
  {
    return new BackupSetSummaryPanel2();
  }
  
  /**
   * refresh the content displayed in the panel
   */
  public final void refreshContent()
  {
    ;
  }

  protected final void onBackupSetChanged()
  {
    // Called only when setBackupSet sees a new set or id, so backupSet may be null here if null
    // was passed in.
    detailPanel.setAlgorithmInfo(backupSet);
  }
}
