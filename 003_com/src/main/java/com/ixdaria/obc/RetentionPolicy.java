/*
 * Holds a backup retention setting: a unit and a count, plus a list of keep rules and a list of
 * extra rules. The no-argument form starts at unit DAYS and count 7 with empty lists.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Comparator;

public class RetentionPolicy
{
  private String unit;
  private int count;
  private ArrayList keepRules;
  private ArrayList extraRules;
  private Comparator comparator = new ReverseStringComparator2(this);

  public RetentionPolicy()
  {
    this("DAYS", 7);
  }

  public RetentionPolicy(String retentionUnit, int retentionCount)
  {
    this(retentionUnit, retentionCount, new ArrayList(1), new ArrayList(1));
  }

  public RetentionPolicy(String retentionUnit, int retentionCount, ArrayList keepList, ArrayList extraList)
  {
    // The lists are stored by reference, so the caller's lists, the getters and this policy all
    // share the same objects.
    unit = retentionUnit;
    count = retentionCount;
    keepRules = keepList;
    extraRules = extraList;
  }

  public final void setUnit(String retentionUnit)
  {
    unit = retentionUnit;
  }

  public final String getUnit()
  {
    return unit;
  }

  public final void setCount(int retentionCount)
  {
    count = retentionCount;
  }

  public final int getCount()
  {
    return count;
  }

  public final boolean equals(Object obj)
  {
    // Two policies are equal when the unit, the count and both rule lists match element by
    // element. The unit must be non-null or this throws NullPointerException.
    if (obj == null || !(obj instanceof RetentionPolicy))
      return false;
    RetentionPolicy other = (RetentionPolicy)obj;
    return unit.equals(other.getUnit()) && count == other.getCount() && keepRules.equals(other.getKeepRules()) && extraRules.equals(other.getExtraRules());
  }

  public final String toString()
  {
    // Always returns the fixed text Retention, whatever the settings.
    return "Retention";
  }

  public final ArrayList getKeepRules()
  {
    return keepRules;
  }

  public final void setExtraRules(ArrayList rules)
  {
    extraRules = rules;
  }

  public final ArrayList getExtraRules()
  {
    return extraRules;
  }

  public final Object clone()
  {
    // The copy gets the same unit and count and a fresh empty keep-rule list. Its extra-rule list
    // holds a clone of each entry, and every entry must be a BackupItemRecord or the cast fails.
    ArrayList rulesCopy = new ArrayList();
    RetentionPolicy copy = new RetentionPolicy(unit, count);
    for (int i = 0; i < extraRules.size(); i++)
      rulesCopy.add(((BackupItemRecord) (extraRules.get(i))).clone());

    copy.setExtraRules(rulesCopy);
    return copy;
  }
}
