/*
 * Adapts FileFilterPanel to show files after a job. It swaps in a borderless ExplorerNodeBase for
 * the node view, replaces the show-after-job radio button with a fixed label and hides the
 * show-all radio button.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.ui.JIxdariaLabel;

public class ShowFilesPanel extends FileFilterPanel
{
  /**
   * Initialized before the constructor body runs, so it already exists when rebuildLayout inserts
   * it.
   */
  JIxdariaLabel showFilesAfterJob = new JIxdariaLabel(UIRes.res.getMessage("SHOW_FILES_AFTER_JOB"));

  public ShowFilesPanel()
  {
    rebuildLayout();
  }

  private final void rebuildLayout()
  {
    this.centerPanel.remove(this.nodePanel);
    this.nodePanel = new ExplorerNodeBase();
    this.nodePanel.setBorder(null);
    this.centerPanel.add(this.nodePanel, "Center");
    // The new node panel gets the same source item as the one it replaces.
    this.nodePanel.setSourceItem(this.sourceItem);
    this.filterPanel.remove(this.showAfterJobRadio);
    // Index 0 puts the label first in the filter panel.
    this.filterPanel.add(this.showFilesAfterJob, 0);
    this.showAllRadio.setVisible(false);
  }

  public final void setFilterEnabled(boolean flag)
  {
    super.setFilterEnabled(flag);
  }
}
