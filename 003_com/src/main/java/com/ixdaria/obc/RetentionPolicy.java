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

  public RetentionPolicy(String s, int i)
  {
    this(s, i, new ArrayList(1), new ArrayList(1));
  }

  public RetentionPolicy(String s, int i, ArrayList arraylist, ArrayList arraylist1)
  {
    unit = s;
    count = i;
    keepRules = arraylist;
    extraRules = arraylist1;
  }

  public final void setUnit(String s)
  {
    unit = s;
  }

  public final String getUnit()
  {
    return unit;
  }

  public final void setCount(int i)
  {
    count = i;
  }

  public final int getCount()
  {
    return count;
  }

  public final boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof RetentionPolicy))
      return false;
    RetentionPolicy cgbackuppolicy = (RetentionPolicy)obj;
    return unit.equals(cgbackuppolicy.getUnit()) && count == cgbackuppolicy.getCount() && keepRules.equals(cgbackuppolicy.getKeepRules()) && extraRules.equals(cgbackuppolicy.getExtraRules());
  }

  public final String toString()
  {
    return "Retention";
  }

  public final ArrayList getKeepRules()
  {
    return keepRules;
  }

  public final void setExtraRules(ArrayList arraylist)
  {
    extraRules = arraylist;
  }

  public final ArrayList getExtraRules()
  {
    return extraRules;
  }

  public final Object clone()
  {
    ArrayList arraylist = new ArrayList();
    RetentionPolicy cgbackuppolicy = new RetentionPolicy(unit, count);
    for (int i = 0; i < extraRules.size(); i++)
      arraylist.add(((BackupItemRecord) (extraRules.get(i))).clone());

    cgbackuppolicy.setExtraRules(arraylist);
    return cgbackuppolicy;
  }
}
