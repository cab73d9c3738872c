/*
 * Holds a timestamp, a label, an enabled flag and a list of items, with a deep clone and
 * field-by-field equality.
 */
package com.ixdaria.backup;

import java.util.ArrayList;

public class TimedItemSet
{
  public TimedItemSet()
  {
    // Defaults to the current time, an empty label, disabled, and a fresh empty list.
    this(System.currentTimeMillis(), "", false, new ArrayList());
  }

  public TimedItemSet(long timeStamp, String label, boolean enabled, ArrayList items)
  {
     this.timeStamp = timeStamp;
     this.label     = label;
     this.enabled   = enabled;
     // Keeps the caller's list itself, so later changes made through either reference are seen by
     // both.
     this.items     = items;
  }

  public final void setTimestamp(long t)
  {
    timeStamp = t;
  }

  public final long getTimestamp()
  {
    return timeStamp;
  }

  public final void setLabel(String s)
  {
    label = s;
  }

  public final String getLabel()
  {
    return label;
  }

  public final void setEnabled(boolean b)
  {
    enabled = b;
  }

  public final boolean isEnabled()
  {
    return enabled;
  }

  public final void setItems(ArrayList a)
  {
    items = a;
  }

  public final void addItem(Object item)
  {
    items.add(item);
  }
  
  /**
   * Returns the live list rather than a copy.
   */
  public final ArrayList getItems()
  {
    return items;
  }

  /**
   * Clones each item as a ScheduleSettings, so every item must be one or the cast throws
   * ClassCastException. The copy gets a new list, so adding to the copy leaves this set unchanged.
   */
  public final Object clone()
  {
    TimedItemSet copy = new TimedItemSet(timeStamp, label, enabled, new ArrayList());

    for (int i=0; i<items.size(); i++)
    {
      copy.addItem(((ScheduleSettings) items.get(i)).clone());
    }
  
    return copy;
  }
  
  public final boolean equals(Object obj)
  {
    if (obj != null && obj instanceof TimedItemSet)
    {
      TimedItemSet a = (TimedItemSet) obj;

      // Equal only when timestamp, label, flag and list all match; list equality compares the
      // items in order using their own equals.
      return timeStamp == a.getTimestamp() &&
             label.equals(a.getLabel()) &&
             enabled == a.isEnabled() &&
             items.equals(a.getItems());
    }
    else
    {
      return false;
    }
  }

  private long  timeStamp;
  private String label;
  private boolean enabled;
  private ArrayList   items;
}
