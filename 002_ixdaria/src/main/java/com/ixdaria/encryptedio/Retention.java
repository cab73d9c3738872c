/*
 * Holds a retention setting as a unit string and an amount, defaulting to "DAYS" and 7, together
 * with include and exclude item lists. equals compares unit, amount and both lists, while clone
 * deep-copies only the exclude items.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Comparator;

public class Retention
{
	private Comparator comparator = new ReverseStringComparator(this);
	private String unit;
	private int    amount;
	private ArrayList includeItems;
	private ArrayList excludeItems;

	public Retention()
	{
		this("DAYS", 7);
	}

	public Retention(String unit, int amount)
	{
		this(unit, amount, new ArrayList(1), new ArrayList(1));
	}

	public Retention(String unit, int amount, ArrayList includeItems, ArrayList excludeItems)
	{
		this.unit = unit;
		this.amount = amount;
		this.includeItems = includeItems;
		this.excludeItems = excludeItems;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public int getAmount()
	{
		return amount;
	}

	public boolean equals(Object o)
	{
		if (o == null || (! (o instanceof Retention)))
			return false;

		Retention retention = (Retention) o;

		return this.unit.equals(retention.getUnit()) &&
			this.amount == retention.getAmount() &&
			this.includeItems.equals(((Retention) o).getIncludeItems()) &&
			this.excludeItems.equals(((Retention) o).getExcludeItems());
	}

	public String toString() {
		return "Retention";
	}

	public ArrayList getIncludeItems()
	{
		return includeItems;
	}

	public void setExcludeItems(ArrayList excludeItems) {
		this.excludeItems = excludeItems;
	}

	public ArrayList getExcludeItems() {
		return excludeItems;
	}

	/**
	 * The clone gets a fresh empty include list from the two-argument constructor and copies each
	 * exclude item through RetentionRule.clone, so its exclude list shares no items with this one.
	 */
	public Object clone() {
		ArrayList clonedExcludeItems = new ArrayList();

		Retention clonedRetention = new Retention(this.unit, this.amount);

		for (int i = 0; i < excludeItems.size(); i++) {
			RetentionRule retentionRule = ((RetentionRule)(excludeItems.get(i)));

			clonedExcludeItems.add(retentionRule.clone());
		}

		clonedRetention.setExcludeItems(clonedExcludeItems);

		return clonedRetention;
	}
}
