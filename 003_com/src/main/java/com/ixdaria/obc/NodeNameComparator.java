/*
 * Comparator that orders ListEntry objects by modified date, earliest first. Any pair that is not
 * two ListEntry objects compares as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class NodeNameComparator
  implements Comparator
{
  private final EntryListView owner;

  NodeNameComparator(EntryListView paramEntryListView)
  {
    this.owner = paramEntryListView;
  }

  public final int compare(Object first, Object second)
  {
    if (((first instanceof ListEntry)) && ((second instanceof ListEntry)))
    {
      return((ListEntry)first).getModifiedDate().compareTo(((ListEntry)second).getModifiedDate());
    }
      return 0;
  }
}
