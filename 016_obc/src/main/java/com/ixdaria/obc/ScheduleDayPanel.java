/*
 * Lets the user choose a monthly schedule day either as a day number from a spinner or as an
 * ordinal-plus-weekday pair from two combo boxes. Two grouped radio buttons pick the mode;
 * ScheduleDayModeListener on the first radio routes item events through dispatchItemEvent to
 * onModeChanged, which enables one row and disables the other. getMonthlyDay returns 0 to mean the
 * weekday mode, and setMonthlyDay(0) selects it. Getters return CommandItem values, and setters
 * look them up in the option arrays.
 */
package com.ixdaria.obc;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class ScheduleDayPanel extends JPanel
{
	// Options
	protected CommandItem[] ordinalOptions =
	{
		new CommandItem("First", Messages.bundle.getString("FIRST")),
		new CommandItem("Second", Messages.bundle.getString("SECOND2")),
		new CommandItem("Third",Messages.bundle.getString("THIRD")),
		new CommandItem("Fourth", Messages.bundle.getString("FOURTH")),
		new CommandItem("Last", Messages.bundle.getString("LAST"))
	};
	/**
	 * Combo options pair a value with a bundle caption; setWeekday finds items by value through
	 * CommandItem.indexOf.
	 */
	protected CommandItem[] weekdayOptions =
	{
		new CommandItem("Sunday", Messages.bundle.getString("SUNDAY")),
		new CommandItem("Monday", Messages.bundle.getString("MONDAY")),
        new CommandItem("Tuesday", Messages.bundle.getString("TUESDAY")),
        new CommandItem("Wednesday", Messages.bundle.getString("WEDNESDAY")),
        new CommandItem("Thursday", Messages.bundle.getString("THURSDAY")),
        new CommandItem("Friday", Messages.bundle.getString("FRIDAY")),
        new CommandItem("Saturday", Messages.bundle.getString("SATURDAY")),
        new CommandItem("Weekday", Messages.bundle.getString("WEEKDAY")),
        new CommandItem("Weekend", Messages.bundle.getString("WEEKEND"))
	};

	// State
	protected boolean enabled = true;

	// Layout
	GridLayout rowLayout = new GridLayout(0,1,0,2);
		/**
		 * The group makes the two radios exclusive, so picking the weekday radio deselects
		 * firstModeRadio and fires its listener.
		 */
		ButtonGroup modeGroup = new ButtonGroup();
		protected JPanel ordinalPanel = new JPanel();
		FlowLayout ordinalLayout = new FlowLayout(FlowLayout.LEFT,4,0);
			ThemedRadioButton firstModeRadio = new ThemedRadioButton();
			JIxdariaLabel monthlyDayLabel = new JIxdariaLabel(Messages.bundle.getString("MONTHLY_DAY") + " :");
			MonthlyDaySpinner monthlyDaySpinner = new MonthlyDaySpinner();
		JPanel weekdayPanel = new JPanel();
		FlowLayout weekdayLayout = new FlowLayout(FlowLayout.LEFT,4,0);
			protected ThemedRadioButton weekdayModeRadio = new ThemedRadioButton();
			StyledComboBox ordinalCombo = new StyledComboBox();
			StyledComboBox weekdayCombo = new StyledComboBox();

	public ScheduleDayPanel()
	{
		initialize();
	}

	/**
	 * Field initializers build the default arrays first; they are replaced before initialize,
	 * since populateModels builds the combo models from whichever arrays are set.
	 */
	public ScheduleDayPanel(CommandItem[] ordinalOptions, CommandItem[] weekdayOptions)
	{
		this.ordinalOptions = ordinalOptions;
		this.weekdayOptions = weekdayOptions;
		initialize();
	}

	private final void initialize()
	{
		try
		{
			// One try block covers all three steps, so if populateModels throws, addListeners is
			// skipped and the mode listener is never attached.
			layoutComponents();
			populateModels();
			addListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void layoutComponents()
	{
		setLayout(rowLayout);

		ordinalPanel.setLayout(ordinalLayout);
		weekdayPanel.setLayout(weekdayLayout);

		// The negative side insets cancel the 4-pixel FlowLayout gap at the row edges so the
		// radios align with the panel's edge.
		ordinalPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		ordinalPanel.setOpaque(false);

		weekdayPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		weekdayPanel.setOpaque(false);

		// The starting state is the day-number mode with both combos disabled; the listener is
		// attached later, so this selection fires nothing.
		firstModeRadio.setSelected(true);

		ordinalCombo.setEnabled(false);
		weekdayCombo.setEnabled(false);

		setOpaque(false);

		add(ordinalPanel);
			ordinalPanel.add(firstModeRadio);
			ordinalPanel.add(monthlyDayLabel);
			ordinalPanel.add(monthlyDaySpinner);
		add(weekdayPanel);
			weekdayPanel.add(weekdayModeRadio);
			weekdayPanel.add(ordinalCombo);
			weekdayPanel.add(weekdayCombo);

		modeGroup.add(firstModeRadio);
		modeGroup.add(weekdayModeRadio);
	}

	private final void populateModels()
	{
		ordinalCombo.setModel(new DefaultComboBoxModel<Object>(ordinalOptions));
		weekdayCombo.setModel(new DefaultComboBoxModel<Object>(weekdayOptions));
	}

	private final void addListeners()
	{
		// One listener is enough: every mode change selects or deselects firstModeRadio through
		// the group.
		firstModeRadio.addItemListener(new ScheduleDayModeListener(this));
	}

	private final void onModeChanged(ItemEvent evt_)
	{
		if (evt_ == null)
			return;
		// SELECTED means the day-number mode is now chosen; DESELECTED means the weekday mode took
		// over.
		boolean isFirst = (evt_.getStateChange() == ItemEvent.SELECTED);

		setMonthlyEnabled(isFirst);
		setWeekEnabled(!isFirst);
	}

	public final int getMonthlyDay()
	{
		// 0 is the marker for weekday mode, so a valid spinner day must be non-zero.
		if (weekdayModeRadio.isSelected())
			return 0;
		else
			return monthlyDaySpinner.getDay();
	}

	public final void setMonthlyDay(int day_)
	{
		// setMonthlyDay(15) selects the day mode and sets the spinner to 15, while 0 selects the
		// weekday radio, whose group change then disables the spinner row.
		if (day_ == 0)
			weekdayModeRadio.setSelected(true);
		else
		{
			firstModeRadio.setSelected(true);
			monthlyDaySpinner.setDay(day_);
		}
	}

	public final String getWeekday()
	{
		Object o = weekdayCombo.getSelectedItem();
		// Gives an empty string when nothing is selected.
		if (!(o instanceof CommandItem))
			return "";
		return ((CommandItem)o).getValue();
	}

	public final void setWeekday(String wd_)
	{
		int pos = 0;

		// A null or unknown value selects index 0, the first option.
		if (wd_ != null)
		{
			pos = CommandItem.indexOf(weekdayOptions, wd_);
			if (pos == -1)
				pos = 0;
		}

		weekdayCombo.setSelectedIndex(pos);
	}

	public final String getOrdinal()
	{
		Object o = ordinalCombo.getSelectedItem();
		if (!(o instanceof CommandItem))
			return "";
		return ((CommandItem)o).getValue();
	}

	public final void setOrdinal(String ord_)
	{
		int pos = 0;

		if (ord_ != null)
		{
			pos = CommandItem.indexOf(ordinalOptions, ord_);
			if (pos == -1)
				pos = 0;
		}

		ordinalCombo.setSelectedIndex(pos);
	}

	public final void setEnabled(boolean isEnabled_)
	{
		super.setEnabled(isEnabled_);

		// Enabling restores each row according to its radio's current selection; disabling turns
		// off both radios and both rows, since JPanel.setEnabled does not cascade to children.
		if (isEnabled_)
		{
			firstModeRadio.setEnabled(true);
			setMonthlyEnabled(firstModeRadio.isSelected());

			weekdayModeRadio.setEnabled(true);
			setWeekEnabled(weekdayModeRadio.isSelected());
		}
		else
		{
			firstModeRadio.setEnabled(false);
			setMonthlyEnabled(false);

			weekdayModeRadio.setEnabled(false);
			setWeekEnabled(false);
		}
	}

	private final void setMonthlyEnabled(boolean isEnabled_)
	{
		monthlyDayLabel.setEnabled(isEnabled_);
		monthlyDaySpinner.setEnabled(isEnabled_);
	}

	private final void setWeekEnabled(boolean isEnabled_)
	{
		ordinalCombo.setEnabled(isEnabled_);
		weekdayCombo.setEnabled(isEnabled_);
	}

	// Event Dispatchers
	static final void dispatchItemEvent(ScheduleDayPanel component, ItemEvent event)
	{
		// Static entry point so the listener class can reach the private onModeChanged.
		component.onModeChanged(event);
	}
}
