/*
 * Swing panel for creating or editing one backup schedule. The schedule has a name, a type (daily,
 * weekly, monthly or a one-off custom date), either a start time or a repeat interval, and an
 * optional limit in hours after which the backup stops. Construction builds the component tree,
 * fills the combo models with defaults and attaches listeners, then applies the backup set's type
 * and loads the given schedule into the controls. validateInput checks the entered values and
 * shows the first problem in a dialog; createSchedule reads the controls back into a new
 * DailySchedule, WeeklySchedule, MonthlySchedule or CustomSchedule. updateVisibility and
 * updateRepeatVisibility keep the sub-panels in step with the two combo selections, and two
 * visibility flags act as mode switches: the AM/PM combo marks 12-hour input, and the
 * on-completion radio marks whether stop hours apply.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.CustomSchedule;
import com.ixdaria.obc.DailySchedule;
import com.ixdaria.obc.MessageDialog;
import com.ixdaria.obc.MonthlySchedule;
import com.ixdaria.obc.ScheduleTime;
import com.ixdaria.obc.WeeklySchedule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import com.ixdaria.obc.LnfCheckBox;
import com.ixdaria.obc.ThemedRadioButton;

public class ScheduleSettingsPanel extends ValidatedPanel {
	/**
	 * Each icon is loaded once per class from a classpath resource. If an image is absent,
	 * getResource yields null and the ImageIcon constructor fails, which makes class
	 * initialization fail.
	 */
	protected static final Icon bkTypeIcon = new ImageIcon(ScheduleSettingsPanel.class.getResource("/images/subtitle_bktype.png"));
	protected static final Icon scheduleTypeIcon = new ImageIcon(ScheduleSettingsPanel.class.getResource("/images/subtitle_scheduletype.png"));
	protected static final Icon scheduleTimeIcon = new ImageIcon(ScheduleSettingsPanel.class.getResource("/images/subtitle_scheduletime.png"));

	/**
	 * The keys, not the localized labels, drive behaviour: validateInput, createSchedule,
	 * loadSchedule and updateVisibility all compare them as strings, and loadSchedule finds the
	 * combo index through indexOfKey. A new type therefore needs a branch in each of those
	 * methods.
	 */
	protected ScheduleTypeItem[] scheduleTypes = new ScheduleTypeItem[] {new ScheduleTypeItem("DAILY", Messages.UI.getMessage("DAILY")),
		                                                                   new ScheduleTypeItem("WEEKLY", Messages.UI.getMessage("WEEKLY")),
		                                                                   new ScheduleTypeItem("MONTHLY", Messages.UI.getMessage("MONTHLY")),
		                                                                   new ScheduleTypeItem("CUSTOM", Messages.UI.getMessage("CUSTOM"))};
	protected IntegerChoice[] dayChoices;
	protected IntegerChoice[] monthChoices;
	protected IntegerChoice[] dayOfMonthChoices;
	protected IntegerChoice[] startHourChoices;
	protected IntegerChoice[] startMinuteChoices;
	protected IntegerChoice[] stopHourChoices;
	/**
	 * "NP" means the schedule runs at a fixed start time and "P" means it repeats at the chosen
	 * interval. createSchedule and updateRepeatVisibility test only for "P".
	 */
	protected ScheduleTypeItem[] repeatModes = new ScheduleTypeItem[] {new ScheduleTypeItem("NP", Messages.UI.getMessage("AT")),
	                                                                 new ScheduleTypeItem("P", Messages.UI.getMessage("PERIODICALLY"))};
	/**
	 * Values are in minutes, so the label for 60 reads as one hour. setInterval falls back to the
	 * first entry for a value that is not listed; for example, 45 selects index 0, which is 1
	 * minute.
	 */
	protected IntegerChoice[] intervalChoices = new IntegerChoice[] {new IntegerChoice(1, Messages.UI.formatMessage("V0_MINUTE", "1")),
			                                                             new IntegerChoice(2, Messages.UI.formatMessage("V0_MINUTES", "2")),
			                                                             new IntegerChoice(3, Messages.UI.formatMessage("V0_MINUTES", "3")),
			                                                             new IntegerChoice(4, Messages.UI.formatMessage("V0_MINUTES", "4")),
			                                                             new IntegerChoice(5, Messages.UI.formatMessage("V0_MINUTES", "5")),
			                                                             new IntegerChoice(6, Messages.UI.formatMessage("V0_MINUTES", "6")),
			                                                             new IntegerChoice(10, Messages.UI.formatMessage("V0_MINUTES", "10")),
			                                                             new IntegerChoice(12, Messages.UI.formatMessage("V0_MINUTES", "12")),
			                                                             new IntegerChoice(15, Messages.UI.formatMessage("V0_MINUTES", "15")),
			                                                             new IntegerChoice(20, Messages.UI.formatMessage("V0_MINUTES", "20")),
			                                                             new IntegerChoice(30, Messages.UI.formatMessage("V0_MINUTES", "30")),
			                                                             new IntegerChoice(60, Messages.UI.formatMessage("V0_HOUR", "1")),
			                                                             new IntegerChoice(120, Messages.UI.formatMessage("V0_HOURS", "2")),
			                                                             new IntegerChoice(180, Messages.UI.formatMessage("V0_HOURS", "3")),
			                                                             new IntegerChoice(240, Messages.UI.formatMessage("V0_HOURS", "4")),
			                                                             new IntegerChoice(360, Messages.UI.formatMessage("V0_HOURS", "6")),
			                                                             new IntegerChoice(480, Messages.UI.formatMessage("V0_HOURS", "8")),
			                                                             new IntegerChoice(720, Messages.UI.formatMessage("V0_HOURS", "12"))};
	/**
	 * Used only in 12-hour mode. getStartHour and setStartHour convert between these keys and a
	 * 24-hour value.
	 */
	protected ScheduleTypeItem[] ampmModes = new ScheduleTypeItem[] {new ScheduleTypeItem("AM", Messages.UI.getMessage("AM")),
		                                                               new ScheduleTypeItem("PM", Messages.UI.getMessage("PM"))};
	protected Color separatorColor = ColorUtil.fromHex("CECECE");
	/**
	 * Creation time in milliseconds, as text. createSchedule passes it as the id of every schedule
	 * it builds, including when an existing schedule is edited, so repeated calls on one panel
	 * give the same id.
	 */
	protected String idStamp = Long.toString(System.currentTimeMillis());
	protected boolean active = true;
	/**
	 * The schedule being edited, or null for a new one. setBackupType and validateInput read it,
	 * so it must be assigned before they run.
	 */
	protected Schedule schedule = null;
	/**
	 * Called with null each time updateVisibility or updateRepeatVisibility changes which panels
	 * are shown.
	 */
	private EventDispatcher changeListener = null;
	/**
	 * Used for name lookups and for the backup set type. Where a type is needed and this is null,
	 * the constructor and updateVisibility use "FILE".
	 */
	protected BackupSet backupSet = null;

	BorderLayout mainLayout = new BorderLayout(0, 2);
	JPanel topPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	BorderLayout topLayout = new BorderLayout(8, 0);
	HeightLabel nameLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("NAME")).append(" :").toString());
	GradientTextField nameField = new GradientTextField();
	BorderLayout centerLayout = new BorderLayout(0, 2);
	IconTabPanel typeSection = new IconTabPanel(Messages.UI.getMessage("TYPE"), scheduleTypeIcon);
	IconTabPanel timeSection = new IconTabPanel(Messages.UI.getMessage("TIME"), scheduleTimeIcon);
	JPanel timeDetailPanel = new JPanel();
	BorderLayout timeLayout = new BorderLayout();
	JPanel typeDetailPanel = new JPanel();
	BorderLayout typeLayout = new BorderLayout();
	JPanel repeatPanel = new JPanel();
	BorderLayout timeDetailLayout = new BorderLayout();
	JPanel intervalPanel = new JPanel();
	JPanel timeRangePanel = new JPanel();
	HeightLabel intervalLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("EVERY")).append(" :").toString());
	FlowLayout intervalLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
	GradientComboBox intervalCombo = new GradientComboBox();
	BorderLayout timeRangeLayout = new BorderLayout(8, 2);
	JPanel startPanel = new JPanel();
	JPanel stopRangePanel = new JPanel();
	HeightLabel startLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("START")).append(" :").toString());
	HeightLabel stopLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("STOP")).append(" :").toString());
	/**
	 * This is the stop-on-completion choice; its label is onCompletionLabel. getStopHours and
	 * setStopHours test its visibility flag to decide whether stop hours apply at all.
	 */
	ThemedRadioButton stopAtTimeRadio = new ThemedRadioButton();
	JPanel startTimePanel = new JPanel();
	JPanel stopAfterPanel = new JPanel();
	FlowLayout startTimeLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
	GradientComboBox startMinuteCombo = new GradientComboBox();
	HeightLabel startColonLabel = new HeightLabel(":");
	GradientComboBox startHourCombo = new GradientComboBox();
	FlowLayout stopAfterLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
	ThemedRadioButton stopAfterHoursRadio = new ThemedRadioButton();
	HeightLabel stopAfterHoursLabel = new HeightLabel(Messages.UI.getMessage("STOP_AFTER_SOME_HOURS_2"));
	BorderLayout repeatLayout = new BorderLayout();
	GradientComboBox repeatCombo = new GradientComboBox();
	SeparatorBorder repeatBorder = new SeparatorBorder(this);
	BorderLayout typeDetailLayout = new BorderLayout();
	JPanel typeRowPanel = new JPanel();
	SeparatorBorder typeRowBorder = new SeparatorBorder(this);
	JPanel detailPanel = new JPanel();
	JPanel weeklyPanel = new JPanel();
	BorderLayout typeRowLayout = new BorderLayout();
	GradientComboBox scheduleTypeCombo = new GradientComboBox();
	BorderLayout weeklyLayout = new BorderLayout(0, 2);
	HeightLabel weekdaysLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("BACKUP_DAYS_EVERY_WEEK")).append(" :").toString());
	JPanel weekdaysPanel = new JPanel();
	GridLayout weekdaysLayout = new GridLayout(0, 3, 8, 2);
	LnfCheckBox sundayBox = new LnfCheckBox(Messages.UI.getMessage("SUNDAY"));
	LnfCheckBox mondayBox = new LnfCheckBox(Messages.UI.getMessage("MONDAY"));
	LnfCheckBox tuesdayBox = new LnfCheckBox(Messages.UI.getMessage("TUESDAY"));
	LnfCheckBox wednesdayBox = new LnfCheckBox(Messages.UI.getMessage("WEDNESDAY"));
	LnfCheckBox thursdayBox = new LnfCheckBox(Messages.UI.getMessage("THURSDAY"));
	LnfCheckBox fridayBox = new LnfCheckBox(Messages.UI.getMessage("FRIDAY"));
	LnfCheckBox saturdayBox = new LnfCheckBox(Messages.UI.getMessage("SATURDAY"));
	JPanel customPanel = new JPanel();
	JPanel monthlyPanel = new JPanel();
	BorderLayout dailyLayout = new BorderLayout();
	HeightLabel dailyLabel = new HeightLabel(Messages.UI.getMessage("BACKUP_EVERYDAY"));
	BorderLayout monthlyLayout = new BorderLayout(0, 2);
	HeightLabel monthlyDayLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("BACKUP_DAY_EVERY_MONTH")).append(" :").toString());
	BorderLayout customLayout = new BorderLayout(0, 2);
	HeightLabel customDayLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("BACKUP_DAY_ONCE")).append(" :").toString());
	JPanel customDatePanel = new JPanel();
	FlowLayout customDateLayout = new FlowLayout(0, 4, 0);
	HeightLabel dateLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("DATE")).append(" (yyyy-mm-dd) :").toString());
	GradientTextField yearField = new GradientTextField();
	HeightLabel firstDateSeparator = new HeightLabel("-");
	GradientComboBox monthCombo = new GradientComboBox();
	HeightLabel secondDateSeparator = new HeightLabel("-");
	GradientComboBox dayCombo = new GradientComboBox();
	ButtonGroup timingGroup = new ButtonGroup();
	JPanel stopOptionsPanel = new JPanel();
	HeightLabel afterLabel = new HeightLabel(Messages.UI.getMessage("AFTER"));
	FlowLayout stopOptionsLayout = new FlowLayout(0, 4, 0);
	HeightLabel onCompletionLabel = new HeightLabel(Messages.UI.getMessage("ON_COMPLETION"));
	ButtonGroup stopModeGroup = new ButtonGroup();
	GradientComboBox stopHourCombo = new GradientComboBox();
	/**
	 * Hidden in 24-hour mode by initModels. isVisible returns this component's own flag, not
	 * whether it is on screen, so the start-hour methods can rely on it before the panel is
	 * displayed.
	 */
	GradientComboBox startAmPmCombo = new GradientComboBox();
	BackupTypePanel backupTypePanel = new BackupTypePanel();
	/**
	 * Day 32 from this selector is the "last day" value that createMonthlySchedule and
	 * loadSchedule translate.
	 */
	MonthlyDaySelector monthlyDaySelector = new MonthlyDaySelector();
	BorderLayout startLayout = new BorderLayout();
	BorderLayout stopLayout = new BorderLayout();

	/**
	 * Listeners are attached last, so the default selections made in initModels fire none of them.
	 * Any exception is only printed, which can leave the panel partly built.
	 */
	protected ScheduleSettingsPanel() {
		try {
			layoutComponents();
			initModels();
			addListeners();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * By the time this constructor returns, this() has already added the listeners, so the combo
	 * selections that loadSchedule changes do fire them. The visibility updates first run against
	 * the default selections, before any saved schedule is loaded.
	 */
	public ScheduleSettingsPanel(Schedule schedule, BackupSet backupSet, EventDispatcher changeListener) {
		this();
		this.backupSet = backupSet;
		this.schedule = schedule;
		this.changeListener = changeListener;
		// setBackupType reads this.schedule, so the schedule field is set on the line above before
		// this call.
		setBackupType(backupSet != null ? backupSet.getType() : "FILE");
		updateVisibility();
		updateRepeatVisibility();
		loadSchedule(schedule);
	}

	/**
	 * Builds a fixed tree. The name row goes north; the centre holds the backup type panel, the
	 * schedule type section and the time section, top to bottom. Each detail panel is added once
	 * here, and later methods only show or hide them.
	 */
	private void layoutComponents() {
		setLayout(mainLayout);
		topPanel.setLayout(topLayout);
		centerPanel.setLayout(centerLayout);
		timeSection.setLayout(timeLayout);
		typeSection.setLayout(typeLayout);
		topPanel.setOpaque(false);
		centerPanel.setOpaque(false);
		timeDetailPanel.setLayout(timeDetailLayout);
		intervalPanel.setLayout(intervalLayout);
		timeDetailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		timeDetailPanel.setOpaque(false);
		// Negative left and right insets cancel the 4-pixel horizontal gap that FlowLayout also
		// places before the first and after the last component, so the row lines up with its
		// neighbours.
		intervalPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		intervalPanel.setOpaque(false);
		timeRangePanel.setLayout(timeRangeLayout);
		startPanel.setLayout(startLayout);
		stopRangePanel.setLayout(stopLayout);
		startTimePanel.setLayout(startTimeLayout);
		startTimePanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		startTimePanel.setOpaque(false);
		stopAfterPanel.setLayout(stopAfterLayout);
		stopAfterPanel.setBorder(BorderFactory.createEmptyBorder(2, -4, 0, -4));
		stopAfterPanel.setOpaque(false);
		timeRangePanel.setOpaque(false);
		startPanel.setOpaque(false);
		stopRangePanel.setOpaque(false);
		repeatPanel.setLayout(repeatLayout);
		repeatPanel.setBorder(repeatBorder);
		repeatPanel.setOpaque(false);
		typeDetailPanel.setLayout(typeDetailLayout);
		typeRowPanel.setLayout(typeRowLayout);
		typeDetailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		typeDetailPanel.setOpaque(false);
		typeRowPanel.setBorder(typeRowBorder);
		typeRowPanel.setOpaque(false);
		weeklyPanel.setLayout(weeklyLayout);
		weekdaysPanel.setLayout(weekdaysLayout);
		weekdaysPanel.setOpaque(false);
		weeklyPanel.setOpaque(false);
		// detailPanel holds the daily label (north), the monthly panel (centre) and the custom
		// panel (south). updateVisibility shows at most one of them at a time.
		detailPanel.setLayout(dailyLayout);
		detailPanel.setOpaque(false);
		monthlyPanel.setLayout(monthlyLayout);
		monthlyPanel.setOpaque(false);
		customPanel.setLayout(customLayout);

		customDatePanel.setLayout(customDateLayout);
		customPanel.setOpaque(false);
		customDatePanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		customDatePanel.setOpaque(false);
		yearField.setColumns(4);
        dateLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		stopOptionsPanel.setLayout(stopOptionsLayout);
		stopOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, -4, 0, -4));
		stopOptionsPanel.setOpaque(false);
		// On completion is the default stop mode, so the hour combo and its labels start disabled,
		// matching updateStopModeControls(true).
		stopAtTimeRadio.setSelected(true);
		afterLabel.setEnabled(false);
		stopAfterHoursLabel.setEnabled(false);
		stopHourCombo.setEnabled(false);
		// Editable so that a number of hours that is not in the list can be typed. getStopHours
		// reads and parses the editor's content.
		stopHourCombo.setEditable(true);
		stopLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		stopLabel.setVerticalAlignment(SwingConstants.TOP);
		add(centerPanel, BorderLayout.CENTER);
		add(topPanel, BorderLayout.NORTH);
		topPanel.add(nameField, BorderLayout.CENTER);
		topPanel.add(nameLabel, BorderLayout.WEST);
		centerPanel.add(timeSection, BorderLayout.SOUTH);
		centerPanel.add(typeSection, BorderLayout.CENTER);
		timeRangePanel.add(startPanel, BorderLayout.WEST);
		timeSection.add(timeDetailPanel, BorderLayout.NORTH);
		typeSection.add(typeDetailPanel, BorderLayout.NORTH);
		intervalPanel.add(intervalLabel, null);
		intervalPanel.add(intervalCombo);
		timeRangePanel.add(stopRangePanel, BorderLayout.CENTER);
		startTimePanel.add(startHourCombo);
		startTimePanel.add(startColonLabel);
		startTimePanel.add(startMinuteCombo);
		startTimePanel.add(startAmPmCombo);
		stopOptionsPanel.add(stopAtTimeRadio);
		stopOptionsPanel.add(onCompletionLabel);
		stopAfterPanel.add(stopAfterHoursRadio);
		stopAfterPanel.add(afterLabel);
		stopAfterPanel.add(stopHourCombo);
		stopAfterPanel.add(stopAfterHoursLabel);
		timeDetailPanel.add(repeatPanel, BorderLayout.NORTH);
		timeDetailPanel.add(intervalPanel, BorderLayout.SOUTH);
		timeDetailPanel.add(timeRangePanel, BorderLayout.CENTER);
		repeatPanel.add(repeatCombo, BorderLayout.EAST);

		typeDetailPanel.add(typeRowPanel, BorderLayout.NORTH);
		typeDetailPanel.add(weeklyPanel, BorderLayout.SOUTH);
		typeDetailPanel.add(detailPanel, BorderLayout.CENTER);
		typeRowPanel.add(scheduleTypeCombo, BorderLayout.EAST);

		weeklyPanel.add(weekdaysPanel, BorderLayout.CENTER);
		weekdaysPanel.add(sundayBox);
		weekdaysPanel.add(mondayBox);
		weekdaysPanel.add(tuesdayBox);
		weekdaysPanel.add(wednesdayBox);
		weekdaysPanel.add(thursdayBox);
        // BorderLayout places components by constraint, so adding this label between the
        // checkboxes does not change its position. The grid's three columns lay out the seven
        // boxes in rows of three, three and one.
        weeklyPanel.add(weekdaysLabel, BorderLayout.NORTH);
		weekdaysPanel.add(fridayBox);
		weekdaysPanel.add(saturdayBox);
		detailPanel.add(monthlyPanel, BorderLayout.CENTER);
		detailPanel.add(dailyLabel, BorderLayout.NORTH);

		detailPanel.add(customPanel, BorderLayout.SOUTH);
		customPanel.add(customDatePanel, BorderLayout.CENTER);
		customPanel.add(customDayLabel, BorderLayout.NORTH);
		centerPanel.add(backupTypePanel, BorderLayout.NORTH);
		customDatePanel.add(dateLabel);
		customDatePanel.add(yearField);
		customDatePanel.add(firstDateSeparator);
		customDatePanel.add(monthCombo);
		customDatePanel.add(secondDateSeparator);
		customDatePanel.add(dayCombo);
		// The group makes the two radios mutually exclusive. Only stopAtTimeRadio has a listener,
		// and an ItemListener is called on both selection and deselection, so one listener covers
		// switching in either direction.
		stopModeGroup.add(stopAtTimeRadio);
		stopModeGroup.add(stopAfterHoursRadio);
		monthlyPanel.add(monthlyDayLabel, BorderLayout.NORTH);
		monthlyPanel.add(monthlyDaySelector, BorderLayout.CENTER);
      startPanel.add(startLabel, BorderLayout.NORTH);
		startPanel.add(stopLabel, BorderLayout.CENTER);
		stopRangePanel.add(startTimePanel, BorderLayout.NORTH);
		stopRangePanel.add(stopOptionsPanel, BorderLayout.CENTER);
		stopRangePanel.add(stopAfterPanel, BorderLayout.SOUTH);
	}

	private void initModels() {
		scheduleTypeCombo.setModel(new DefaultComboBoxModel<ScheduleTypeItem>(this.scheduleTypes));
		this.dayChoices = IntegerChoice.createRange(1, 31, false);
		// Saturday is preselected, so a new weekly schedule passes the at-least-one-day check in
		// validateInput without further input.
		saturdayBox.setSelected(true);
		this.monthChoices = IntegerChoice.createSimpleRange(1, 12);
		monthCombo.setModel(new DefaultComboBoxModel<IntegerChoice>(this.monthChoices));
		this.dayOfMonthChoices = IntegerChoice.createSimpleRange(1, 31);
		dayCombo.setModel(new DefaultComboBoxModel<IntegerChoice>(this.dayOfMonthChoices));
		// The custom date defaults to today's year, month and day.
		Calendar now = Calendar.getInstance();
		yearField.setText(Integer.toString(now.get(Calendar.YEAR)));
		// Calendar.MONTH counts from 0, hence the +1. If the value is not found, index -1 becomes
		// 0 so that setSelectedIndex gets a valid index.
		int monthIndex = IntegerChoice.indexOfValue(this.monthChoices, now.get(Calendar.MONTH) + 1);
		if (monthIndex == -1) {
			monthIndex = 0;
		}
		monthCombo.setSelectedIndex(monthIndex);
		int dayIndex = IntegerChoice.indexOfValue(this.dayOfMonthChoices, now.get(Calendar.DAY_OF_MONTH));
		if (dayIndex == -1) {
			dayIndex = 0;
		}
		dayCombo.setSelectedIndex(dayIndex);
		this.repeatCombo.setModel(new DefaultComboBoxModel<ScheduleTypeItem>(this.repeatModes));
		this.intervalCombo.setModel(new DefaultComboBoxModel<IntegerChoice>(this.intervalChoices));
		// In 24-hour mode the hours run from 0 to 23 and the AM/PM combo is hidden; otherwise they
		// run from 1 to 12 with AM/PM. The hidden state is the flag that getStartHour and
		// setStartHour test.
		if (TimeFormatUtil.is24HourFormat()) {
			this.startHourChoices = IntegerChoice.createRangeFromZero(23);
			startAmPmCombo.setVisible(false);
		} else {
			this.startHourChoices = IntegerChoice.createSimpleRange(1, 12);
			startAmPmCombo.setModel(new DefaultComboBoxModel<ScheduleTypeItem>(this.ampmModes));
		}
		startHourCombo.setModel(new DefaultComboBoxModel<IntegerChoice>(this.startHourChoices));
		this.startMinuteChoices = IntegerChoice.createRangeFromZero(59);
		startMinuteCombo.setModel(new DefaultComboBoxModel<IntegerChoice>(this.startMinuteChoices));
		this.stopHourChoices = IntegerChoice.createRange(1, 24, false);
		stopHourCombo.setModel(new DefaultComboBoxModel<IntegerChoice>(this.stopHourChoices));
		// The default start of 23 shows as 23 in 24-hour mode and as 11 PM in 12-hour mode,
		// because setStartHour subtracts 12 and selects PM.
		setStartHour(23);
		// This preselects a stop-hour entry. It is read only after the user switches to stopping
		// after a number of hours.
		stopHourCombo.setSelectedIndex(7);
	}

	private void addListeners() {
		scheduleTypeCombo.addItemListener(new ScheduleTypeListener(this));
		stopAtTimeRadio.addItemListener(new StopModeListener(this));
		// A key listener is added only when the combo's editor is a JTextField. With any other
		// editor, typed hours are still read through getStopHours but get no key handling.
		Component editorComponent = stopHourCombo.getEditor().getEditorComponent();
		if (editorComponent instanceof JTextField) {
			((JTextField) editorComponent).addKeyListener(new StopHourKeyListener(this));
		}
		yearField.addKeyListener(new YearKeyListener(this));
		repeatCombo.addItemListener(new RepeatModeListener(this));
	}

	/**
	 * backupTypePanel receives both the set's type and the edited schedule's own backup type,
	 * which is an empty string for a new schedule. Hiding the stop options also makes getStopHours
	 * return -1 and setStopHours do nothing.
	 */
	protected final void setBackupType(String backupType) {
		String scheduleBackupType = "";
		if (schedule != null) {
			scheduleBackupType = schedule.getBackupType();
		}
		backupTypePanel.load(backupType, scheduleBackupType);
		// The stop options are only offered for these backup set types
		if (!"FILE".equals(backupType) && !"Microsoft Exchange Mail".equals(backupType) && !"Microsoft Exchange Mail (MAPI)".equals(backupType)) {
			stopAtTimeRadio.setVisible(false);
			stopAfterPanel.setVisible(false);
		} else {
			stopAtTimeRadio.setVisible(true);
			stopAfterPanel.setVisible(true);
		}
	}

	/**
	 * Always returns true, so this panel never reports itself as not ready.
	 */
	protected final boolean isReady() {
		return true;
	}

	/**
	 * The message dialog is owned by the enclosing Dialog or Frame. If the top-level ancestor is
	 * neither, for example when the panel is not in a window yet, nothing is shown, but the caller
	 * still returns false.
	 */
	private final void showError(String message) {
		Container topLevelAncestor = getTopLevelAncestor();
		if (topLevelAncestor instanceof Dialog) {
			new MessageDialog((Dialog) topLevelAncestor, message, 0).setVisible(true);
		} else if (topLevelAncestor instanceof Frame) {
			new MessageDialog((Frame) topLevelAncestor, message, 0).setVisible(true);
		}
	}

	/**
	 * Checks run in order (name, then type-specific rules, then stop hours), and the method
	 * returns at the first failure after showing its message.
	 */
	public final boolean validateInput() {
		String name = nameField.getText().trim();
		// The name is trimmed before the lookup, so names that differ only in surrounding spaces
		// count as duplicates.
		Schedule existing = ScheduleFinder.findByName(backupSet, name);
		// For a new schedule, any schedule with this name fails the check. When editing, a match
		// fails only if its id differs from the edited schedule's id.
		if (existing != null && (schedule == null || existing.getId() != schedule.getId())) {
			showError(Messages.UI.getMessage("BSCHEDULE_NAME_INUSE"));
			return false;
		}
		String typeKey = "";
		Object selectedType = scheduleTypeCombo.getSelectedItem();
		if (selectedType instanceof ScheduleTypeItem) {
			typeKey = ((ScheduleTypeItem) selectedType).getKey();
		}
		if ("WEEKLY".equals(typeKey)) {
			if (!sundayBox.isSelected() && !mondayBox.isSelected() && !tuesdayBox.isSelected() && !wednesdayBox.isSelected() && !thursdayBox.isSelected()
					&& !fridayBox.isSelected() && !saturdayBox.isSelected()) {
				showError(Messages.UI.getMessage("PLEASE_SELECT_AT_LEAST_ONE_BACKUP_DAY"));
				return false;
			}
		} else if ("CUSTOM".equals(typeKey)) {
			// An empty year field leaves year at 0, which sets a date far in the past, so the date
			// check below rejects it.
			int year = 0;
			int month = 0;
			int day = 0;
			String yearText = yearField.getText().trim();
			if (!"".equals(yearText)) {
				year = Integer.parseInt(yearText);
			}
			Object selectedMonth = monthCombo.getSelectedItem();
			if (selectedMonth instanceof IntegerChoice) {
				month = ((IntegerChoice) selectedMonth).getValue();
			}
			Object selectedDay = dayCombo.getSelectedItem();
			if (selectedDay instanceof IntegerChoice) {
				day = ((IntegerChoice) selectedDay).getValue();
			}
			Calendar now = Calendar.getInstance();
			// The clone keeps the current time of day, so this first check compares whole days. A
			// day before today fails, while today equals now and passes.
			Calendar calendar = (Calendar) now.clone();
			calendar.set(year, month - 1, day);
			if (calendar.before(now)) {
				showError(Messages.UI.getMessage("INVALID_DATE"));
				return false;
			}
			// This replaces only the hour and minute; seconds and milliseconds still come from
			// now. Example: at 14:20 and a few seconds today, a start of 14:00 is before now and
			// fails, while 14:20 is equal and passes.
			calendar.set(year, month - 1, day, getStartHour(), getStartMinute());
			if (calendar.before(now)) {
				showError(Messages.UI.getMessage("INVALID_START_TIME"));
				return false;
			}
		}
		// getStopHours is called only for its check. Its message is shown, and an unparseable or
		// negative stop hour makes validation fail.
		try {
			getStopHours();
			return true;
		} catch (Exception e) {
			showError(e.getMessage());
			return false;
		}
	}

	/**
	 * Nothing is validated here. Stop-hour text that does not parse falls back to 1, and a
	 * selection with no recognized type key builds a daily schedule.
	 */
	public final Schedule createSchedule() {
		String blank = "";
		String typeKey = "";
		String blankText = "";
		String name = nameField.getText().trim();
		String backupType = backupTypePanel.getSelectedType();
		int stopHours;
		try {
			stopHours = getStopHours();
		} catch (Exception e) {
			stopHours = 1;
		}
		// The ScheduleTime is always built, but each create method attaches it only when interval
		// is -1.
		ScheduleTime time = new ScheduleTime(getStartHour(), getStartMinute(), stopHours);
		Object selectedRepeat = repeatCombo.getSelectedItem();
		// -1 means the schedule does not repeat periodically
		int interval = -1;
		if (selectedRepeat instanceof ScheduleTypeItem && "P".equals(((ScheduleTypeItem) selectedRepeat).getKey())) {
			interval = getInterval();
		}
		Object selectedType = scheduleTypeCombo.getSelectedItem();
		if (selectedType instanceof ScheduleTypeItem) {
			typeKey = ((ScheduleTypeItem) selectedType).getKey();
		}
		if ("WEEKLY".equals(typeKey)) {
			// idStamp is passed, not the edited schedule's id, so the result carries this panel's
			// stamp.
			return createWeeklySchedule(idStamp, name, backupType, time, interval);
		}
		if ("MONTHLY".equals(typeKey)) {
			return createMonthlySchedule(idStamp, name, backupType, time, interval);
		}
		if ("CUSTOM".equals(typeKey)) {
			return createCustomSchedule(idStamp, name, backupType, time, interval);
		}
		return createDailySchedule(idStamp, name, backupType, time, interval);
	}

	/**
	 * The interval is always stored. A time is attached only for a non-periodic schedule, so a
	 * periodic one is built without a start time or stop hours.
	 */
	protected final Schedule createDailySchedule(String id, String name, String backupType, ScheduleTime time, int interval) {
		DailySchedule dailySchedule = new DailySchedule();
		dailySchedule.setId(id);
		dailySchedule.setName(name);
		dailySchedule.setBackupType(backupType);
		dailySchedule.setInterval(interval);
		if (interval == -1) {
			dailySchedule.setTime(time);
		}
		return dailySchedule;
	}

	/**
	 * Each of the seven days is either added or removed, so the day set of the result mirrors the
	 * checkboxes exactly.
	 */
	protected final Schedule createWeeklySchedule(String id, String name, String backupType, ScheduleTime time, int interval) {
		WeeklySchedule weeklySchedule = new WeeklySchedule();
		weeklySchedule.setId(id);
		weeklySchedule.setName(name);
		weeklySchedule.setBackupType(backupType);
		weeklySchedule.setInterval(interval);
		if (interval == -1) {
			weeklySchedule.setTime(time);
		}
		// Days are numbered from 0 (Sunday) to 6 (Saturday)
		if (sundayBox.isSelected()) {
			weeklySchedule.addDay(0);
		} else {
			weeklySchedule.removeDay(0);
		}
		if (mondayBox.isSelected()) {
			weeklySchedule.addDay(1);
		} else {
			weeklySchedule.removeDay(1);
		}
		if (tuesdayBox.isSelected()) {
			weeklySchedule.addDay(2);
		} else {
			weeklySchedule.removeDay(2);
		}
		if (wednesdayBox.isSelected()) {
			weeklySchedule.addDay(3);
		} else {
			weeklySchedule.removeDay(3);
		}
		if (thursdayBox.isSelected()) {
			weeklySchedule.addDay(4);
		} else {
			weeklySchedule.removeDay(4);
		}
		if (fridayBox.isSelected()) {
			weeklySchedule.addDay(5);
		} else {
			weeklySchedule.removeDay(5);
		}
		if (saturdayBox.isSelected()) {
			weeklySchedule.addDay(6);
		} else {
			weeklySchedule.removeDay(6);
		}
		return weeklySchedule;
	}

	protected final Schedule createMonthlySchedule(String id, String name, String backupType, ScheduleTime time, int interval) {
		MonthlySchedule monthlySchedule = new MonthlySchedule();
		monthlySchedule.setId(id);
		monthlySchedule.setName(name);
		monthlySchedule.setBackupType(backupType);
		monthlySchedule.setInterval(interval);
		if (interval == -1) {
			monthlySchedule.setTime(time);
		}
		// The "last day" value 32 is stored as day 0 with criteria "Last" and day type "Day".
		// loadSchedule maps that exact triple back to 32, so the two methods must change together.
		int day = monthlyDaySelector.getDay();
		// 32 stands for the last day of the month
		if (day == 32) {
			monthlySchedule.setDay(0);
			monthlySchedule.setCriteria("Last");
			monthlySchedule.setDayType("Day");
		} else {
			monthlySchedule.setDay(day);
			monthlySchedule.setCriteria(monthlyDaySelector.getCriteria());
			monthlySchedule.setDayType(monthlyDaySelector.getDayType());
		}
		return monthlySchedule;
	}

	protected final Schedule createCustomSchedule(String id, String name, String backupType, ScheduleTime time, int interval) {
		CustomSchedule customSchedule = new CustomSchedule();
		customSchedule.setId(id);
		customSchedule.setName(name);
		customSchedule.setBackupType(backupType);
		customSchedule.setInterval(interval);
		if (interval == -1) {
			customSchedule.setTime(time);
		}
		// The date is stored as the text built by getCustomDate, and setCustomDate reads it back
		// by fixed character positions.
		customSchedule.setDate(getCustomDate());
		return customSchedule;
	}

	/**
	 * For a new schedule, only a unique default name is set and all other controls keep the
	 * defaults from initModels. For an existing one, the controls are filled from its concrete
	 * subclass.
	 */
	protected final void loadSchedule(Schedule schedule) {
		if (schedule == null) {
			String baseName = Messages.UI.getMessage("NEW_BSCHEDULE");
			String name = baseName;
			int suffix = 1;
			// The suffix is increased before it is first used, so the first alternative is "(2)".
			// If the base name and "base (2)" are both taken, the result is "base (3)".
			for (; ScheduleFinder.findByName(backupSet, name) != null; name = new StringBuffer().append(baseName).append(" (").append(suffix).append(")")
					.toString()) {
				suffix++;
			}
			nameField.setText(name);
			return;
		}
		nameField.setText(schedule.getName());
		String typeKey;
		ScheduleTime time;
		if (schedule instanceof DailySchedule) {
			typeKey = "DAILY";
			time = ((DailySchedule) schedule).getTime();
		} else if (schedule instanceof WeeklySchedule) {
			typeKey = "WEEKLY";
			sundayBox.setSelected(((WeeklySchedule) schedule).hasDay(0));
			mondayBox.setSelected(((WeeklySchedule) schedule).hasDay(1));
			tuesdayBox.setSelected(((WeeklySchedule) schedule).hasDay(2));
			wednesdayBox.setSelected(((WeeklySchedule) schedule).hasDay(3));
			thursdayBox.setSelected(((WeeklySchedule) schedule).hasDay(4));
			fridayBox.setSelected(((WeeklySchedule) schedule).hasDay(5));
			saturdayBox.setSelected(((WeeklySchedule) schedule).hasDay(6));
			time = ((WeeklySchedule) schedule).getTime();
		} else if (schedule instanceof MonthlySchedule) {
			typeKey = "MONTHLY";
			int day = ((MonthlySchedule) schedule).getDay();
			String criteria = ((MonthlySchedule) schedule).getCriteria();
			String dayType = ((MonthlySchedule) schedule).getDayType();
			if (day == 0 && "Last".equals(criteria) && "Day".equals(dayType)) {
				monthlyDaySelector.setDay(32);
			} else {
				monthlyDaySelector.setDay(day);
				monthlyDaySelector.setCriteria(criteria);
				monthlyDaySelector.setDayType(dayType);
			}
			time = ((MonthlySchedule) schedule).getTime();
		} else {
			// For a Schedule of any other subclass, only the name is loaded; the type, time and
			// repeat controls keep their defaults.
			if (!(schedule instanceof CustomSchedule)) {
				return;
			}
			typeKey = "CUSTOM";
			setCustomDate(((CustomSchedule) schedule).getDate());
			time = ((CustomSchedule) schedule).getTime();
		}
		// Changing this selection fires the schedule-type listener added in addListeners.
		scheduleTypeCombo.setSelectedIndex(ScheduleTypeItem.indexOfKey(scheduleTypes, typeKey));
		int interval = schedule.getInterval();
		String repeatKey;
		// A non-periodic schedule restores its start time and stop hours (if a time is present). A
		// periodic one restores only its interval, and the start and stop controls keep their
		// defaults.
		if (interval == -1) {
			repeatKey = "NP";
			if (time != null) {
				setStartHour(time.getHour());
				setStartMinute(time.getMinute());
				setStopHours(time.getStopHours());
			}
		} else {
			repeatKey = "P";
			setInterval(interval);
		}
		selectRepeatMode(repeatKey);
	}

	/**
	 * Any key other than "P", including null, selects the fixed-time mode.
	 */
	private final void selectRepeatMode(String repeatKey) {
		String key = "NP";
		if ("P".equals(repeatKey)) {
			key = "P";
		}
		repeatCombo.setSelectedIndex(ScheduleTypeItem.indexOfKey(repeatModes, key));
	}

	/**
	 * Returns the number of hours after which the backup stops, or -1 when it runs until completion.
	 */
	protected final int getStopHours() throws Exception {
		// The radio being visible but not selected means stop-after-hours is chosen. The editor's
		// item is read instead of the selected item, so text typed into the editable combo counts
		// even before it is committed.
		if (stopAtTimeRadio.isVisible() && !stopAtTimeRadio.isSelected()) {
			Object item = stopHourCombo.getEditor().getItem();
			if (item instanceof IntegerChoice) {
				return ((IntegerChoice) item).getValue();
			}
			// Typed text is parsed as a whole number of hours. For example, "abc" or "-3" raises
			// an exception whose message ends with " - abc" or " - -3", while "0" is accepted
			// here.
			String text = item.toString();
			int hours;
			try {
				hours = Integer.parseInt(text);
			} catch (Exception e) {
				throw new Exception(new StringBuffer().append(Messages.UI.getMessage("INVALID_SCHEDULE_STOP_HOUR_NUM"))
						.append(" (").append(Messages.UI.getMessage("TIME")).append(")").append(" - ").append(text).toString());
			}
			if (hours < 0) {
				throw new Exception(new StringBuffer().append(Messages.UI.getMessage("INVALID_SCHEDULE_STOP_HOUR_NUM"))
						.append(" (").append(Messages.UI.getMessage("TIME")).append(")").append(" - ").append(text).toString());
			}
			return hours;
		}
		return -1;
	}

	/**
	 * Does nothing when the stop options are hidden. -1 selects stop on completion, and any other
	 * value selects stop after hours.
	 */
	protected final void setStopHours(int hours) {
		if (!stopAtTimeRadio.isVisible()) {
			return;
		}
		if (-1 == hours) {
			stopAtTimeRadio.setSelected(true);
			return;
		}
		stopAfterHoursRadio.setSelected(true);
		// Values below 1, such as 0 from saved data, are shown as 1 hour.
		if (hours < 1) {
			hours = 1;
		}
		int index = IntegerChoice.indexOfValue(stopHourChoices, hours);
		// An hour count that is not among the choices is placed as text in the editable combo
		// rather than dropped.
		if (index == -1) {
			stopHourCombo.setSelectedItem(Integer.toString(hours));
		} else {
			stopHourCombo.setSelectedIndex(index);
		}
	}

	/**
	 * Returns -1 when the combo has no IntegerChoice selected, the same value that marks a
	 * non-periodic schedule.
	 */
	protected final int getInterval() {
		Object selectedItem = intervalCombo.getSelectedItem();
		if (selectedItem instanceof IntegerChoice) {
			return ((IntegerChoice) selectedItem).getValue();
		}
		return -1;
	}

	/**
	 * Unknown intervals fall back to the first entry. For example, a saved interval of 45 shows as
	 * 1 minute, and createSchedule then saves 1 for a periodic schedule.
	 */
	protected final void setInterval(int interval) {
		int index = IntegerChoice.indexOfValue(intervalChoices, interval);
		if (index == -1) {
			index = 0;
		}
		intervalCombo.setSelectedIndex(index);
	}

	/**
	 * The result joins the year field's raw text with the display text of the month and day items.
	 * Unlike validateInput, this does not trim the year.
	 */
	protected final String getCustomDate() {
		String year = yearField.getText();
		String month = monthCombo.getSelectedItem().toString();
		String day = dayCombo.getSelectedItem().toString();
		return new StringBuffer().append(year).append("-").append(month).append("-").append(day).toString();
	}

	/**
	 * Fills the date fields from a yyyy-mm-dd string.
	 */
	protected final void setCustomDate(String date) {
		// Reads the year from characters 0 to 3, the month from 5 to 6 and the day from character
		// 8 onward. A month or day that does not parse, or is not among the choices, falls back to
		// the first entry.
		yearField.setText(date.substring(0, 4));
		int monthIndex;
		try {
			monthIndex = IntegerChoice.indexOfValue(this.monthChoices, Integer.parseInt(date.substring(5, 7)));
		} catch (Exception e) {
			monthIndex = 0;
		}
		if (monthIndex == -1) {
			monthIndex = 0;
		}
		monthCombo.setSelectedIndex(monthIndex);
		int dayIndex;
		try {
			dayIndex = IntegerChoice.indexOfValue(dayOfMonthChoices, Integer.parseInt(date.substring(8)));
		} catch (Exception e) {
			dayIndex = 0;
		}
		if (dayIndex == -1) {
			dayIndex = 0;
		}
		dayCombo.setSelectedIndex(dayIndex);
	}

	/**
	 * Returns the selected start hour in 24-hour form.
	 */
	protected final int getStartHour() {
		// Converts 12-hour input to a 24-hour value. For example, 12 AM gives 0, 12 PM gives 0 +
		// 12 = 12, and 3 PM gives 15. With no selection it returns 0.
		Object selectedItem = startHourCombo.getSelectedItem();
		if (selectedItem instanceof IntegerChoice) {
			int hour = ((IntegerChoice) selectedItem).getValue();
			if (startAmPmCombo.isVisible()) {
				if (hour == 12) {
					hour = 0;
				}
				Object selectedAmPm = startAmPmCombo.getSelectedItem();
				if (selectedAmPm instanceof ScheduleTypeItem && "PM".equals(((ScheduleTypeItem) selectedAmPm).getKey())) {
					hour += 12;
				}
			}
			return hour;
		}
		return 0;
	}

	/**
	 * The reverse of getStartHour. For example, 0 becomes 12 AM, 12 becomes 0 and then 12 PM, and
	 * 15 becomes 3 PM. A value not in the hour list selects the first entry.
	 */
	protected final void setStartHour(int hour) {
		if (startAmPmCombo.isVisible()) {
			String ampmKey;
			if (hour >= 12) {
				hour -= 12;
				ampmKey = "PM";
			} else {
				ampmKey = "AM";
			}
			if (hour == 0) {
				hour = 12;
			}
			startAmPmCombo.setSelectedIndex(ScheduleTypeItem.indexOfKey(ampmModes, ampmKey));
		}
		int index = IntegerChoice.indexOfValue(startHourChoices, hour);
		if (index == -1) {
			index = 0;
		}
		startHourCombo.setSelectedIndex(index);
	}

	protected final int getStartMinute() {
		Object selectedItem = startMinuteCombo.getSelectedItem();
		if (selectedItem instanceof IntegerChoice) {
			return ((IntegerChoice) selectedItem).getValue();
		}
		return 0;
	}

	/**
	 * A minute that is not among the choices selects index 0, which is minute 0.
	 */
	protected final void setStartMinute(int minute) {
		int defaultIndex = 0;
		int index = IntegerChoice.indexOfValue(startMinuteChoices, minute);
		if (index == -1) {
			index = 0;
		}
		startMinuteCombo.setSelectedIndex(index);
	}

	/**
	 * DAILY and WEEKLY show the repeat combo and leave the choice between time range and interval
	 * to updateRepeatVisibility. MONTHLY and CUSTOM hide the repeat combo and always show the time
	 * range. Any other key returns before notifying.
	 */
	protected final void updateVisibility() {
		Object selectedItem = scheduleTypeCombo.getSelectedItem();
		if (!(selectedItem instanceof ScheduleTypeItem)) {
			return;
		}
		String typeKey = ((ScheduleTypeItem) selectedItem).getKey();
		if ("DAILY".equals(typeKey)) {
			dailyLabel.setVisible(true);
			weeklyPanel.setVisible(false);
			monthlyPanel.setVisible(false);
			customPanel.setVisible(false);
			repeatPanel.setVisible(true);
			updateRepeatVisibility();
		} else if ("WEEKLY".equals(typeKey)) {
			dailyLabel.setVisible(false);
			weeklyPanel.setVisible(true);
			monthlyPanel.setVisible(false);
			customPanel.setVisible(false);
			repeatPanel.setVisible(true);
			updateRepeatVisibility();
		} else if ("MONTHLY".equals(typeKey)) {
			dailyLabel.setVisible(false);
			weeklyPanel.setVisible(false);
			monthlyPanel.setVisible(true);
			customPanel.setVisible(false);
			repeatPanel.setVisible(false);
			timeRangePanel.setVisible(true);
			intervalPanel.setVisible(false);
		} else {
			if (!"CUSTOM".equals(typeKey)) {
				return;
			}
			dailyLabel.setVisible(false);
			weeklyPanel.setVisible(false);
			monthlyPanel.setVisible(false);
			customPanel.setVisible(true);
			repeatPanel.setVisible(false);
			timeRangePanel.setVisible(true);
			intervalPanel.setVisible(false);
		}
		// Periodic schedules are not available for these backup set types
		String backupType = backupSet != null ? backupSet.getType() : "FILE";
		// This override runs after the type branch, so for these backup set types it wins over the
		// repeat choice. The type comes from backupSet, not from backupTypePanel.
		if ("ShadowProtect Bare Metal".equals(backupType) || "Microsoft Windows System Backup".equals(backupType)) {
			repeatPanel.setVisible(false);
			timeRangePanel.setVisible(true);
			intervalPanel.setVisible(false);
		}
		// For DAILY and WEEKLY, updateRepeatVisibility has already notified and refreshed, so the
		// listener is called twice in those cases.
		changeListener.notifyChanged(null);
		refreshLayout();
	}

	/**
	 * True enables the on-completion label and disables the hour combo and its labels; false does
	 * the opposite. This keeps the disabled controls in line with the selected radio.
	 */
	protected final void updateStopModeControls(boolean stopOnCompletion) {
		if (stopOnCompletion) {
			onCompletionLabel.setEnabled(true);
			afterLabel.setEnabled(false);
			stopHourCombo.setEnabled(false);
			stopAfterHoursLabel.setEnabled(false);
		} else {
			onCompletionLabel.setEnabled(false);
			afterLabel.setEnabled(true);
			stopHourCombo.setEnabled(true);
			stopAfterHoursLabel.setEnabled(true);
		}
	}

	/**
	 * "P" shows the interval row and hides the start and stop rows; any other key does the
	 * reverse. It does not check the schedule type, so for MONTHLY or CUSTOM, updateVisibility is
	 * what keeps the interval hidden.
	 */
	protected final void updateRepeatVisibility() {
		Object selectedItem = repeatCombo.getSelectedItem();
		if (!(selectedItem instanceof ScheduleTypeItem)) {
			return;
		}
		if ("P".equals(((ScheduleTypeItem) selectedItem).getKey())) {
			timeRangePanel.setVisible(false);
			intervalPanel.setVisible(true);
		} else {
			timeRangePanel.setVisible(true);
			intervalPanel.setVisible(false);
		}
		changeListener.notifyChanged(null);
		refreshLayout();
	}
}
