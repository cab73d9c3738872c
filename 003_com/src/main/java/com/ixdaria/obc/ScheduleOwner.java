/*
 * Edits the schedules of one backup set as a single list. reloadItems flattens the set's daily,
 * weekly, monthly and custom lists into ScheduleDescriber entries, and refreshContent sorts those
 * entries back into four new lists by type and stores them on the set. Add, remove and replace
 * keep the backup set and the list model in step, routing each schedule to its list with
 * instanceof checks. The run-on-this-computer check box mirrors a flag on the set. Button and
 * listener helper classes call back into this panel, and edits open a BackupScheduleDialog2 that
 * shares the panel's ScheduleModel.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ScheduleOwner extends BackupSetPanel
{
	protected Icon addIcon = new ImageIcon(ScheduleOwner.class.getResource("/images/ico-b_add.png"));

	protected Icon removeIcon = new ImageIcon(ScheduleOwner.class.getResource("/images/ico-b_remove.png"));

	protected Icon propertiesIcon = new ImageIcon(ScheduleOwner.class.getResource("/images/ico-b_properties.png"));

	DefaultListModel itemListModel = new DefaultListModel();

	/**
	 * Each panel has its own ScheduleModel, so the events of the schedule editor it opens reach
	 * only this panel's listener.
	 */
	ScheduleModel scheduler = new ScheduleModel();

	BorderLayout borderLayout = new BorderLayout();

	LnfCheckBox runOnThisComputerCheckBox = new LnfCheckBox(UIRes.res.getMessage("RUN_SCHEDULED_BACKUP_ON_THIS_COMPUTER"));

	StyledScrollPane listScrollPane = new StyledScrollPane();

	StyledList scheduleList = new StyledList();

	JPanel buttonPanel = new JPanel();

	FlowLayout buttonLayout = new FlowLayout();

	/**
	 * Each button is constructed with this panel, so its own class can call back into it.
	 */
	IconButton3 addButton = new ClearSelectionButton(this, UIRes.res.getMessage("ADD"), addIcon);

	IconButton3 removeButton = new ButtonClickListener2(this, UIRes.res.getMessage("REMOVE"), removeIcon);

	IconButton3 propertiesButton = new ListClickAction(this, UIRes.res.getMessage("PROPERTIES"), propertiesIcon);

	public ScheduleOwner()
	{
		try
		{
			initLayout();
			initListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		this.buttonPanel.setLayout(this.buttonLayout);
		// Alignment 2 is FlowLayout.RIGHT, so the buttons sit at the right edge. The negative side
		// insets of the empty border widen the row by 4 pixels on each side.
		this.buttonLayout.setAlignment(2);
		this.buttonLayout.setHgap(4);
		this.buttonLayout.setVgap(0);
		this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, -4, 0, -4));
		this.buttonPanel.setOpaque(false);
		this.buttonPanel.add(this.addButton);
		this.buttonPanel.add(this.removeButton);
		this.buttonPanel.add(this.propertiesButton);

		this.scheduleList.setModel(this.itemListModel);
		this.listScrollPane.getViewport().add(this.scheduleList);

		this.borderLayout.setVgap(2);
		setLayout(this.borderLayout);
		setOpaque(false);

		add(this.runOnThisComputerCheckBox, "North");
		add(this.listScrollPane, "Center");
		add(this.buttonPanel, "South");
	}

	private final void initListeners()
	{
		this.runOnThisComputerCheckBox.addItemListener(new RunOnComputerItemListener(this));

		scheduler.initialize();

		scheduler.addListener(new ScheduleListenerAdapter(this));
	}

	/**
	 * Rebuilds the list from the backup set in daily, weekly, monthly, custom order and selects
	 * the first entry if there is one; with no set it does nothing.
	 */
	protected final void reloadItems()
	{
		if (this.backupSet == null) { return; }

		this.runOnThisComputerCheckBox.setSelected(this.backupSet.isRunScheduleOnThisComputer());

		// Cleared first so that repeated reloads do not duplicate entries.
		this.itemListModel.clear();

		addItems(this.backupSet.getDailySchedules());

		addItems(this.backupSet.getWeeklySchedules());

		addItems(this.backupSet.getMonthlySchedules());

		addItems(this.backupSet.getCustomSchedules());

		if (this.itemListModel.getSize() > 0)
		{
			this.scheduleList.setSelectedIndex(0);
		}

		updateButtonStates();
	}

	/**
	 * Remove and Properties need at least one entry; this method leaves the Add button unchanged.
	 */
	protected final void updateButtonStates()
	{
		boolean empty = this.itemListModel.getSize() == 0;

		this.removeButton.setEnabled(!empty);

		this.propertiesButton.setEnabled(!empty);
	}

	/**
	 * A null or empty list adds nothing; every element must be a BackupSchedule2, or the cast
	 * throws.
	 */
	protected final void addItems(ArrayList inputList)
	{
		if ((inputList == null) || (inputList.size() == 0)) { return; }

		for (int i = 0; i < inputList.size(); i++)
		{
			ScheduleDescriber describer = new ScheduleDescriber(this, (BackupSchedule2) inputList.get(i));

			this.itemListModel.addElement(describer);
		}
	}

	/**
	 * Adds the item to the backup set's list for its type and returns that list's add result. A
	 * null item, or a schedule of none of the four types, returns false and changes nothing. A
	 * backup set must be held, or the list lookup throws.
	 */
	protected final boolean addItem(BackupSchedule2 item)
	{
		if (item == null) { return false; }

		if ((item instanceof DailySchedule)) { return this.backupSet.getDailySchedules().add(item); }

		if ((item instanceof WeeklySchedule2)) { return this.backupSet.getWeeklySchedules().add(item); }

		if ((item instanceof MonthlySchedule)) { return this.backupSet.getMonthlySchedules().add(item); }

		if ((item instanceof CustomSchedule)) { return this.backupSet.getCustomSchedules().add(item); }

		return false;
	}

	/**
	 * Removes only the first list element equal to the item, since indexOf compares with equals.
	 * Returns false when the type is unknown or the item is not in its list.
	 */
	protected final boolean removeItem(BackupSchedule2 item)
	{
		if (item == null) { return false; }

		ArrayList targetList = null;
		if ((item instanceof DailySchedule))
		{
			targetList = this.backupSet.getDailySchedules();
		}
		else if ((item instanceof WeeklySchedule2))
		{
			targetList = this.backupSet.getWeeklySchedules();
		}
		else if ((item instanceof MonthlySchedule))
		{
			targetList = this.backupSet.getMonthlySchedules();
		}
		else if ((item instanceof CustomSchedule))
		{
			targetList = this.backupSet.getCustomSchedules();
		}

		if (targetList == null) { return false; }

		int index = targetList.indexOf(item);
		if (index < 0) { return false; }

		targetList.remove(index);

		return true;
	}

	/**
	 * Searches the daily, weekly, monthly, then custom schedules and returns the first whose
	 * display name exactly equals name. A null set, or a null or empty name, gives null.
	 */
	public static final BackupSchedule2 findItem(BackupSet backupSet, String name)
	{
		if ((backupSet == null) || (name == null) || ("".equals(name))) { return null; }

		BackupSchedule2 target = null;

		target = findItemByName(backupSet.getDailySchedules(), name);
		if (target != null) { return target; }

		target = findItemByName(backupSet.getWeeklySchedules(), name);
		if (target != null) { return target; }

		target = findItemByName(backupSet.getMonthlySchedules(), name);
		if (target != null) { return target; }

		target = findItemByName(backupSet.getCustomSchedules(), name);
		if (target != null) { return target; }

		return target;
	}

	public static final BackupSchedule2 findItemByName(ArrayList inputList, String name)
	{
		if ((inputList == null) || (name == null) || ("".equals(name))) { return null; }

		Object obj = null;

		int size = inputList.size();
		for (int i = 0; i < size; i++)
		{
			obj = inputList.get(i);
			// Elements that are not BackupSchedule2 are skipped instead of being cast.
			if (!(obj instanceof BackupSchedule2)) {
				continue;
			}
			if (name.equals(((BackupSchedule2) obj).getDisplayName())) { return (BackupSchedule2) obj;
			}
		}
		return null;
	}

	/**
	 * The list entry is added only when the set accepted the schedule, so the set and the list
	 * stay matched. The new entry is then located with lastIndexOf, which compares with equals,
	 * and selected.
	 */
	protected final void addAndSelect(BackupSchedule2 item)
	{
		if (item == null) { return; }

		if (addItem(item))
		{
			ScheduleDescriber describer = new ScheduleDescriber(this, item);
			this.itemListModel.addElement(describer);
			this.scheduleList.setSelectedIndex(this.itemListModel.lastIndexOf(describer));

			updateButtonStates();
		}
	}

	/**
	 * Asks for confirmation before removing. When the top-level ancestor is neither a Dialog nor a
	 * Frame, optionType stays 0, so removal goes ahead without asking.
	 */
	protected final void removeSelected()
	{
		int selectedIndex = this.scheduleList.getSelectedIndex();
		if (selectedIndex == -1) { return; }

		BackupSchedule2 target = ((ScheduleDescriber) this.itemListModel.get(selectedIndex)).getSchedule();

		String msg = UIRes.res.getMessage("ARE_YOU_SURE_YOU_WANT_TO_REMOVE", target.getDisplayName());

		String title = UIRes.res.getMessage("CONFIRM_BACKUP_DELETION");

		int optionType = 0;

		Container parent = getTopLevelAncestor();
		if ((parent instanceof Dialog))
		{
			Dialog dialog = (Dialog) parent;
			optionType = ConfirmDialog.showDialog(dialog, title, msg);
		}
		else if ((parent instanceof Frame))
		{
			Frame frame = (Frame) parent;
			optionType = ConfirmDialog.showDialog(frame, title, msg);
		}

		// Any result other than 0 cancels the removal.
		if (optionType != 0) { return; }

		// The list entry is removed only if the set really held the schedule. Either way,
		// selection then moves back one entry; for example, removing index 3 selects 2, while
		// removing index 0 selects the new first entry.
		if (removeItem(target))
		{
			this.itemListModel.remove(selectedIndex);
		}

		if (this.itemListModel.size() > 0)
		{
			if (selectedIndex > 0)
			{
				selectedIndex--;
			}
			this.scheduleList.setSelectedIndex(selectedIndex);
		}

		updateButtonStates();
	}

	/**
	 * Swaps the selected schedule for item in both the backup set and the list slot, then keeps
	 * the same index selected. The list slot is overwritten whatever removeItem and addItem
	 * return; with no selection or a null item, nothing happens.
	 */
	protected final void replaceSelected(BackupSchedule2 item)
	{
		if (item == null) { return; }

		int selectedIndex = this.scheduleList.getSelectedIndex();
		if (selectedIndex == -1) { return; }

		removeItem(((ScheduleDescriber) this.itemListModel.get(selectedIndex)).getSchedule());

		addItem(item);

		this.itemListModel.set(selectedIndex, new ScheduleDescriber(this, item));
		this.scheduleList.setSelectedIndex(selectedIndex);
	}

	/**
	 * Maps the ordinal words to localized text. Anything else, including a different letter case,
	 * comes back unchanged, and null becomes an empty string.
	 */
	public static final String translateNth(String input)
	{
		if (input == null) { return ""; }
		String result = input;

		if (input.equals("First"))
		{
			result = UIRes.res.getMessage("FIRST");
		}
		else
			if (input.equals("Second"))
			{
				result = UIRes.res.getMessage("SECOND2");
			}
			else
				if (input.equals("Third"))
				{
					result = UIRes.res.getMessage("THIRD");
				}
				else
					if (input.equals("Fourth"))
					{
						result = UIRes.res.getMessage("FOURTH");
					}
					else
						if (input.equals("Last"))
						{
							result = UIRes.res.getMessage("LAST");
						}

		return result;
	}

	/**
	 * Follows the same rule as translateNth, here for the day names and the Day, Weekday and
	 * Weekend tags.
	 */
	public static final String translateDay(String input)
	{
		if (input == null) { return ""; }
		String result = input;

		if (input.equals("Day"))
		{
			result = UIRes.res.getMessage("DAY");
		}
		else
			if (input.equals("Weekday"))
			{
				result = UIRes.res.getMessage("WEEKDAY");
			}
			else
				if (input.equals("Weekend"))
				{
					result = UIRes.res.getMessage("WEEKEND");
				}
				else
					if (input.equals("Sunday"))
					{
						result = UIRes.res.getMessage("SUNDAY");
					}
					else
						if (input.equals("Monday"))
						{
							result = UIRes.res.getMessage("MONDAY");
						}
						else
							if (input.equals("Tuesday"))
							{
								result = UIRes.res.getMessage("TUESDAY");
							}
							else
								if (input.equals("Wednesday"))
								{
									result = UIRes.res.getMessage("WEDNESDAY");
								}
								else
									if (input.equals("Thursday"))
									{
										result = UIRes.res.getMessage("THURSDAY");
									}
									else
										if (input.equals("Friday"))
										{
											result = UIRes.res.getMessage("FRIDAY");
										}
										else
											if (input.equals("Saturday"))
											{
												result = UIRes.res.getMessage("SATURDAY");
											}

		return result;
	}

	public static final BackupSetPanel createPanel()
	{
		return new ScheduleOwner();
	}

	/**
	 * Writes the panel back into the set: first the check box flag, then four fresh lists built
	 * from the list entries in display order, which replace the set's lists. Entries that are not
	 * ScheduleDescriber, and schedules of none of the four types, are dropped.
	 */
	public final void refreshContent()
	{
		if (this.backupSet == null) { return; }

		this.backupSet.setRunScheduleOnThisComputer(this.runOnThisComputerCheckBox.isSelected());

		ArrayList<BackupSchedule2> daily = new ArrayList();

		ArrayList<BackupSchedule2> weekly = new ArrayList();

		ArrayList<BackupSchedule2> monthly = new ArrayList();

		ArrayList<BackupSchedule2> custom = new ArrayList();

		for (int i = 0; i < this.itemListModel.getSize(); i++)
		{
			Object obj = this.itemListModel.get(i);

			if (!(obj instanceof ScheduleDescriber)) {
				continue;
			}
			BackupSchedule2 schedule = ((ScheduleDescriber) obj).getSchedule();

			if ((schedule instanceof DailySchedule))
			{
				daily.add(schedule);
			}
			else
				if ((schedule instanceof WeeklySchedule2))
				{
					weekly.add(schedule);
				}
				else
					if ((schedule instanceof MonthlySchedule))
					{
						monthly.add(schedule);
					}
					else
					{
						if (!(schedule instanceof CustomSchedule)) {
							continue;
						}
						custom.add(schedule);
					}
		}
		this.backupSet.setDailySchedules(daily);

		this.backupSet.setWeeklySchedules(weekly);

		this.backupSet.setMonthlySchedules(monthly);

		this.backupSet.setCustomSchedules(custom);
	}

	protected final void onBackupSetChanged()
	{
		if (this.backupSet == null) { return; }

		reloadItems();
	}

	/**
	 * Opens the schedule editor on the panel's shared ScheduleModel, owned by the top-level Dialog
	 * or Frame; if the ancestor is neither, nothing opens.
	 */
	private final void showEditDialog(BackupSchedule2 schedule)
	{
		Container parent = getTopLevelAncestor();
		if ((parent instanceof Dialog))
		{
			Dialog dialog = (Dialog) parent;
			new BackupScheduleDialog2(dialog, this.backupSet, scheduler, schedule).setVisible(true);
		}
		else if ((parent instanceof Frame))
		{
			Frame frame = (Frame) parent;
			new BackupScheduleDialog2(frame, this.backupSet, scheduler, schedule).setVisible(true);
		}
	}

	// Lets the button and listener classes open the schedule editor of a panel.
	static final void openEditDialog(ScheduleOwner owner, BackupSchedule2 schedule)
	{
		owner.showEditDialog(schedule);
	}
}
