package com.ixdaria.backup;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The day of the month a monthly rule falls on (see MonthlyRule): either a day number (1 to 31, or
 * 32 for the last day) or a period of a weekday, such as the first Friday or the last weekend day.
 * The index is 0 when the period and weekday are chosen.
 */
public class MonthlyDaySelector extends JPanel
{
	private final ScheduleTypeItem[] periods;
	private final ScheduleTypeItem[] weekdays;

	private JRadioButton dayRadio = new JRadioButton();
	private JRadioButton periodRadio = new JRadioButton();
	private JComboBox dayCombo = new JComboBox();
	private JComboBox periodCombo;
	private JComboBox weekdayCombo;

	public MonthlyDaySelector(ScheduleTypeItem[] periods, ScheduleTypeItem[] weekdays)
	{
		this.periods = periods;
		this.weekdays = weekdays;
		periodCombo = new JComboBox(periods);
		weekdayCombo = new JComboBox(weekdays);

		// Days 1 to 31 and then the last day, so the combo's index is the rule's index minus one.
		for (int i = 1; i <= 31; i++)
		{
			dayCombo.addItem(Integer.toString(i));
		}
		dayCombo.addItem(Messages.UI.getMessage("LAST"));

		ButtonGroup group = new ButtonGroup();
		group.add(dayRadio);
		group.add(periodRadio);
		periodRadio.setSelected(true);

		setOpaque(false);
		dayRadio.setOpaque(false);
		periodRadio.setOpaque(false);
		setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
		add(dayRadio);
		add(dayCombo);
		add(periodRadio);
		add(periodCombo);
		add(weekdayCombo);
	}

	public final int getIndex()
	{
		return dayRadio.isSelected() ? dayCombo.getSelectedIndex() + 1 : 0;
	}

	public final void setIndex(int index)
	{
		if (index > 0 && index <= dayCombo.getItemCount())
		{
			dayRadio.setSelected(true);
			dayCombo.setSelectedIndex(index - 1);
		}
		else
		{
			periodRadio.setSelected(true);
		}
	}

	public final String getPeriod()
	{
		return ((ScheduleTypeItem) periodCombo.getSelectedItem()).getKey();
	}

	public final void setPeriod(String period)
	{
		int i = ScheduleTypeItem.indexOf(periods, period);
		if (i >= 0)
		{
			periodCombo.setSelectedIndex(i);
		}
	}

	public final String getWeekday()
	{
		return ((ScheduleTypeItem) weekdayCombo.getSelectedItem()).getKey();
	}

	public final void setWeekday(String weekday)
	{
		int i = ScheduleTypeItem.indexOf(weekdays, weekday);
		if (i >= 0)
		{
			weekdayCombo.setSelectedIndex(i);
		}
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		dayRadio.setEnabled(enabled);
		periodRadio.setEnabled(enabled);
		dayCombo.setEnabled(enabled);
		periodCombo.setEnabled(enabled);
		weekdayCombo.setEnabled(enabled);
	}
}
