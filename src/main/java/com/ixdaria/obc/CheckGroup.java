/*
 * Builds the controls for editing one schedule in its constructor. It fills the time combo boxes
 * with their choices, puts the seven day boxes in one row under their label, and stacks the time,
 * stop-after and backup-type rows in a one-column grid. Hour and minute are read and set as combo
 * box indexes, which equal the values because each list starts at zero. Whether the AM/PM box is
 * visible records whether a 12-hour clock is in use.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The controls of one schedule: a name, the days of the week, the start time, the duration, a
 * stop-after limit and the backup type. Subclasses lay them out and bind them to a schedule.
 */
public class CheckGroup extends JPanel
{
	protected Color lineColor = ColorUtil.parseHex("CECECE");

	/** While false, item events of the controls are ignored. */
	boolean listening = true;

	JLabel nameLabel = new JLabel(UIRes.res.getMessage("NAME"));
	JTextField nameField = new JTextField();
	JTextField numberField = new JTextField(4);

	JPanel dayOptionPanel = new JPanel(new BorderLayout());
	JLabel daysLabel = new JLabel(UIRes.res.getMessage("DAYS"));
	JCheckBox sundayBox = new JCheckBox(UIRes.res.getMessage("SUNDAY"));
	JCheckBox mondayBox = new JCheckBox(UIRes.res.getMessage("MONDAY"));
	JCheckBox tuesdayBox = new JCheckBox(UIRes.res.getMessage("TUESDAY"));
	JCheckBox wednesdayBox = new JCheckBox(UIRes.res.getMessage("WEDNESDAY"));
	JCheckBox thursdayBox = new JCheckBox(UIRes.res.getMessage("THURSDAY"));
	JCheckBox fridayBox = new JCheckBox(UIRes.res.getMessage("FRIDAY"));
	JCheckBox saturdayBox = new JCheckBox(UIRes.res.getMessage("SATURDAY"));

	JPanel timePanel = new JPanel(new GridLayout(0, 1));
	JLabel timeLabel = new JLabel(UIRes.res.getMessage("START_BACKUP_AT"));
	JComboBox hourBox = new JComboBox();
	JComboBox minuteBox = new JComboBox();
	JComboBox amPmBox = new JComboBox(new String[] { "AM", "PM" });
	JLabel durationLabel = new JLabel(UIRes.res.getMessage("DURATION"));
	JComboBox durationBox = new JComboBox();
	JCheckBox stopAfterCheck = new JCheckBox(UIRes.res.getMessage("STOP_AFTER"));
	JComboBox stopAfterBox = new JComboBox();
	JCheckBox backupTypeCheck = new JCheckBox();
	JLabel backupTypeLabel = new JLabel(UIRes.res.getMessage("BACKUP_TYPE"));
	JComboBox backupTypeBox = new JComboBox();
	JLabel backupTypeHint = new JLabel();

	public CheckGroup()
	{
		// The hours 0 to 23 are zero-padded to two digits, so an index equals its hour: index 7
		// shows "07".
		for (int h = 0; h < 24; h++)
			hourBox.addItem(h < 10 ? "0" + h : String.valueOf(h));
		for (int m = 0; m < 60; m++)
			minuteBox.addItem(m < 10 ? "0" + m : String.valueOf(m));
		// Duration and stop-after both list 1 to 24 hours, so a selected index is one less than
		// the hours shown: index 0 shows "1".
		for (int h = 1; h <= 24; h++)
			durationBox.addItem(String.valueOf(h));
		for (int h = 1; h <= 24; h++)
			stopAfterBox.addItem(String.valueOf(h));

		// One row of seven equal cells, with Sunday first.
		JPanel days = new JPanel(new GridLayout(1, 7));
		days.add(sundayBox);
		days.add(mondayBox);
		days.add(tuesdayBox);
		days.add(wednesdayBox);
		days.add(thursdayBox);
		days.add(fridayBox);
		days.add(saturdayBox);
		dayOptionPanel.add(daysLabel, BorderLayout.NORTH);
		dayOptionPanel.add(days, BorderLayout.CENTER);

		JPanel time = new JPanel(new FlowLayout(FlowLayout.LEFT));
		time.add(timeLabel);
		time.add(hourBox);
		time.add(minuteBox);
		time.add(amPmBox);
		time.add(durationLabel);
		time.add(durationBox);
		JPanel stop = new JPanel(new FlowLayout(FlowLayout.LEFT));
		stop.add(stopAfterCheck);
		stop.add(stopAfterBox);
		JPanel type = new JPanel(new FlowLayout(FlowLayout.LEFT));
		type.add(backupTypeCheck);
		type.add(backupTypeLabel);
		type.add(backupTypeBox);
		type.add(backupTypeHint);
		// The grid has one column and any number of rows, so the rows stack in the order added:
		// time, then stop-after, then backup type.
		timePanel.add(time);
		timePanel.add(stop);
		timePanel.add(type);

		// Both listeners are given this panel, so they can reach its controls and its listening
		// flag.
		numberField.addKeyListener(new DigitKeyFilter(this));
		stopAfterCheck.addItemListener(new CheckStateListener(this));
	}

	/** Enables the stop-after limit with its check box. */
	void setSelectedState(boolean selected)
	{
		// The limit stays disabled while the check box is disabled, even if the check box is
		// ticked.
		stopAfterBox.setEnabled(selected && stopAfterCheck.isEnabled());
	}

	protected int getHour()
	{
		// The index is the hour, because the list starts at "00".
		return hourBox.getSelectedIndex();
	}

	protected void setHour(int hour)
	{
		// An index outside 0 to 23, other than -1 which clears the choice, makes JComboBox throw
		// IllegalArgumentException.
		hourBox.setSelectedIndex(hour);
	}

	protected int getMinute()
	{
		return minuteBox.getSelectedIndex();
	}

	protected void setMinute(int minute)
	{
		// An index outside 0 to 59, other than -1, makes JComboBox throw IllegalArgumentException.
		minuteBox.setSelectedIndex(minute);
	}

	/** -1 when the hour is on the 24-hour clock (the AM/PM box is hidden). */
	protected int getAmPm()
	{
		return amPmBox.isVisible() ? amPmBox.getSelectedIndex() : -1;
	}

	protected void setAmPm(int amPm)
	{
		// Passing -1 hides the box, and getAmPm then reports -1. Any other value shows the box and
		// selects 0 for AM or 1 for PM.
		amPmBox.setVisible(amPm != -1);
		if (amPm != -1)
			amPmBox.setSelectedIndex(amPm);
	}
}
