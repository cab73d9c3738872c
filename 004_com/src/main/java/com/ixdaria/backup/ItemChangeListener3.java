/*
 * Item listener that passes every event, with the owner given at construction, to the static
 * ItemStateOwner.handleItemStateChanged.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener3
  implements ItemListener
{
  private final ItemStateOwner owner;

  ItemChangeListener3(ItemStateOwner owner)
  {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    ItemStateOwner.handleItemStateChanged(owner, event);
  }
}
