/*
 * Puts a FilterListPanel at the top of a BorderLayout, and the private constructor leaves create()
 * as the only way to build one. A backup-set change makes backupSet the list's owner, and
 * refreshContent re-applies the list's filter.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;

public class ContentPanel
  extends BackupSetPanel
{
  BorderLayout layout = new BorderLayout();
  FilterListPanel contentPanel = new FilterListPanel();
  
  private ContentPanel()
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
  
  private final void initLayout()
  {
    setLayout(layout);
    setOpaque(false);
    add(contentPanel, "North");
  }
  
  public static final BackupSetPanel create()
  {
    return new ContentPanel();
  }
  
  public final void refreshContent()
  {
    contentPanel.applyFilter();
  }
  
  protected final void onBackupSetChanged()
  {
    contentPanel.setFilterOwner(backupSet);
  }
}
