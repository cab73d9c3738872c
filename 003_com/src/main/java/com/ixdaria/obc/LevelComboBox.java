/*
 * Combo box listing levels 1 to 31, plus a 32nd item labelled with the localized LAST message.
 * getLevel reads the selected item's value, and setLevel selects the item with a given value,
 * falling back to the first item.
 */
package com.ixdaria.obc;

import javax.swing.DefaultComboBoxModel;

public class LevelComboBox extends StyledComboBox
{
	NumberItem[] levels = {
		new NumberItem(1), new NumberItem(2), new NumberItem(3), new NumberItem(4),
		new NumberItem(5), new NumberItem(6), new NumberItem(7), new NumberItem(8),
		new NumberItem(9), new NumberItem(10), new NumberItem(11), new NumberItem(12),
		new NumberItem(13), new NumberItem(14), new NumberItem(15), new NumberItem(16),
		new NumberItem(17), new NumberItem(18), new NumberItem(19), new NumberItem(20),
		new NumberItem(21), new NumberItem(22), new NumberItem(23), new NumberItem(24),
		new NumberItem(25), new NumberItem(26), new NumberItem(27), new NumberItem(28),
		new NumberItem(29), new NumberItem(30), new NumberItem(31), new NumberItem(32, UIRes.res.getMessage("LAST"))};

	DefaultComboBoxModel model;

	public LevelComboBox()
	{
		try
		{
			initModel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initModel()
	{
		this.model = new DefaultComboBoxModel(this.levels);

		setModel(this.model);
	}

	public final int getLevel()
	{
		Object object = this.model.getSelectedItem();
		
		// Returns 0 when nothing is selected or the selection is not a NumberItem.
		return (object instanceof NumberItem) ? ((NumberItem) object).getValue() : 0;
	}

	public final void setLevel(int level)
	{
		if (this.model == null)
		{
			return;
		}
		int size = this.model.getSize();
		if (size <= 0)
		{
			return;
		}
		NumberItem[] items;
		items = new NumberItem[size];
		// Copies the model into an array whose positions line up with model indexes; a slot
		// holding anything else gets a NumberItem of 1 so that alignment holds.
		for (int i = 0; i < size; i++)
		{
			Object object = this.model.getElementAt(i);

			if (object instanceof NumberItem)
			{
				items[i] = (NumberItem) object;
			}
			else
			{
				items[i] = new NumberItem(1);
			}
		}

		int index;
		index = NumberItem.indexOfValue(items, level);
		// A level with no matching item selects index 0, the item built from 1.
		if (index == -1)
		{
			index = 0;
		}
		setSelectedIndex(index);
	}
}
