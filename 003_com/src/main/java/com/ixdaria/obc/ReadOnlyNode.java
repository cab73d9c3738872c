/*
 * ExchangeTreeNode that passes all its constructor arguments to the base node and keeps the tree
 * view. isEditable reports false regardless of those arguments.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * Tree node that is never editable.
 */

class ReadOnlyNode extends ExchangeTreeNode
{
  private final ExchangeTreeView2 view;

  ReadOnlyNode(ExchangeTreeView2 paramExchangeTreeView2, Object paramObject, BackupSet paramBackupSet, Icon paramIcon, String paramString, boolean paramSelectable, boolean paramSelected, boolean paramEnabled)
  {
    super(paramExchangeTreeView2, paramObject, paramBackupSet, paramIcon, paramString, paramSelectable, paramSelected, paramEnabled);
    this.view = paramExchangeTreeView2;
  }

  public final boolean isEditable()
  {
    return false;
  }
}
