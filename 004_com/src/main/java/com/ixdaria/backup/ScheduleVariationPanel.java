/*
 * Edits a backup set's weekly and yearly schedule variations. The weekly section has one
 * DeltaTypePanel per weekday; the yearly section has one per month plus a week-of-month selector.
 * setSchedule copies the set's WeeklySchedule and MonthlyRule into the boxes, and saveSchedule
 * builds new objects from the boxes and writes them back. Weekdays map to indices 0 (Sunday) to 6,
 * and months to 0 (January) to 11. The selector starts disabled, and its enabled state changes
 * through setWeekOfMonthEnabled, driven by the listener all twelve month boxes share.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.WeeklySchedule;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ScheduleVariationPanel
	extends JPanel
{
	/**
	 * Section title icons are loaded once from the class path and shared by all instances.
	 */
	private static final Icon weeklyIcon = new ImageIcon(ScheduleVariationPanel.class.getResource("/images/subtitle_weeklyvar.png"));
	private static final Icon yearlyIcon = new ImageIcon(ScheduleVariationPanel.class.getResource("/images/subtitle_yearlyvar.png"));

    /**
     * Each item pairs a fixed English string with a label looked up in Messages.UI; the selector
     * receives both arrays.
     */
    private ScheduleTypeItem[] weekOfMonthOptions =
		new ScheduleTypeItem[] {
			new ScheduleTypeItem("First", Messages.UI.getMessage("FIRST")),
			new ScheduleTypeItem("Second", Messages.UI.getMessage("SECOND2")),
			new ScheduleTypeItem("Third", Messages.UI.getMessage("THIRD")),
			new ScheduleTypeItem("Fourth", Messages.UI.getMessage("FOURTH")),
			new ScheduleTypeItem("Last", Messages.UI.getMessage("LAST"))
	};

    /**
     * The seven single days plus the Weekday and Weekend groupings, in the same paired form.
     */
    private ScheduleTypeItem[] weekdayOptions =
		new ScheduleTypeItem[] {
			new ScheduleTypeItem("Sunday", Messages.UI.getMessage("SUNDAY")),
			new ScheduleTypeItem("Monday", Messages.UI.getMessage("MONDAY")),
			new ScheduleTypeItem("Tuesday", Messages.UI.getMessage("TUESDAY")),
			new ScheduleTypeItem("Wednesday", Messages.UI.getMessage("WEDNESDAY")),
			new ScheduleTypeItem("Thursday", Messages.UI.getMessage("THURSDAY")),
			new ScheduleTypeItem("Friday", Messages.UI.getMessage("FRIDAY")),
			new ScheduleTypeItem("Saturday", Messages.UI.getMessage("SATURDAY")),
			new ScheduleTypeItem("Weekday", Messages.UI.getMessage("WEEKDAY")),
			new ScheduleTypeItem("Weekend", Messages.UI.getMessage("WEEKEND")),
	};    

	/**
	 * One listener instance, given this panel, is shared by all twelve month boxes.
	 */
	protected BooleanListener selectionListener = new OptionListener(this);
	
	/**
	 * Two-pixel vertical gap between the weekly section (north) and the yearly section (center).
	 */
	BorderLayout mainLayout = new BorderLayout(0, 2);

	IconTabPanel weeklyPanel = new IconTabPanel(Messages.UI.getMessage("WEEKLY_VARIATION"), weeklyIcon);
	BorderLayout weeklyLayout = new BorderLayout();
	JPanel weeklyDaysPanel = new JPanel();
	/**
	 * Zero rows lets the grid grow row by row, two columns wide, with 6 px horizontal and 2 px
	 * vertical gaps.
	 */
	GridLayout weeklyDaysLayout = new GridLayout(0, 2, 6, 2);
	DeltaTypePanel sundayBox = new DeltaTypePanel(Messages.UI.getMessage("SUNDAY"));
	DeltaTypePanel mondayBox = new DeltaTypePanel(Messages.UI.getMessage("MONDAY"));
	DeltaTypePanel tuesdayBox = new DeltaTypePanel(Messages.UI.getMessage("TUESDAY"));
	DeltaTypePanel wednesdayBox = new DeltaTypePanel(Messages.UI.getMessage("WEDNESDAY"));
	DeltaTypePanel thursdayBox = new DeltaTypePanel(Messages.UI.getMessage("THURSDAY"));
	DeltaTypePanel fridayBox = new DeltaTypePanel(Messages.UI.getMessage("FRIDAY"));
	DeltaTypePanel saturdayBox = new DeltaTypePanel(Messages.UI.getMessage("SATURDAY"));

	IconTabPanel yearlyPanel = new IconTabPanel(Messages.UI.getMessage("YEARLY_VARIATION"), yearlyIcon);
	BorderLayout yearlyLayout = new BorderLayout();
	JPanel weekOfMonthPanel = new JPanel();
	BorderLayout weekOfMonthLayout = new BorderLayout();
	JPanel monthsPanel = new JPanel();
	GridLayout monthsLayout = new GridLayout(0, 2, 6, 2);
	DeltaTypePanel januaryBox = new DeltaTypePanel(Messages.UI.getMessage("JANUARY"));
	DeltaTypePanel februaryBox = new DeltaTypePanel(Messages.UI.getMessage("FEBRUARY"));
	DeltaTypePanel marchBox = new DeltaTypePanel(Messages.UI.getMessage("MARCH"));
	DeltaTypePanel aprilBox = new DeltaTypePanel(Messages.UI.getMessage("APRIL"));
	DeltaTypePanel mayBox = new DeltaTypePanel(Messages.UI.getMessage("MAY"));
	DeltaTypePanel juneBox = new DeltaTypePanel(Messages.UI.getMessage("JUNE"));
	DeltaTypePanel julyBox = new DeltaTypePanel(Messages.UI.getMessage("JULY"));
	DeltaTypePanel augustBox = new DeltaTypePanel(Messages.UI.getMessage("AUGUST"));
	DeltaTypePanel septemberBox = new DeltaTypePanel(Messages.UI.getMessage("SEPEMBER"));
	DeltaTypePanel octoberBox = new DeltaTypePanel(Messages.UI.getMessage("OCTOBER"));
	DeltaTypePanel novemberBox = new DeltaTypePanel(Messages.UI.getMessage("NOVEMBER"));
	DeltaTypePanel decemberBox = new DeltaTypePanel(Messages.UI.getMessage("DECEMBER"));

    MonthlyDaySelector weekOfMonthSelector = new MonthlyDaySelector(weekOfMonthOptions, weekdayOptions);
    SelectorBorder weekOfMonthBorder = new SelectorBorder();

	/**
	 * Any exception while building is printed and swallowed, so the panel can come up only partly
	 * laid out.
	 */
	public ScheduleVariationPanel() {
		try  {
			buildLayout();
			addListeners();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The components already exist as fields; this method only sets layouts, borders and opacity,
	 * then nests them.
	 */
	private final void buildLayout() {
		setLayout(mainLayout);
		
		yearlyPanel.setLayout(yearlyLayout);

		weekOfMonthPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		weekOfMonthPanel.setOpaque(false);
		weekOfMonthPanel.setLayout(weekOfMonthLayout);

		monthsPanel.setLayout(monthsLayout);
        monthsPanel.setOpaque(false);

		weekOfMonthSelector.setBorder(weekOfMonthBorder);
        // Starts disabled; within this class only updateWeekOfMonthEnabled turns it on.
        weekOfMonthSelector.setEnabled(false);

		weeklyPanel.setLayout(weeklyLayout);

		weeklyDaysPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		weeklyDaysPanel.setOpaque(false);
		weeklyDaysPanel.setLayout(weeklyDaysLayout);

        setOpaque(false);
		add(yearlyPanel, BorderLayout.CENTER);
		yearlyPanel.add(weekOfMonthPanel, BorderLayout.NORTH);
        weekOfMonthPanel.add(weekOfMonthSelector, BorderLayout.CENTER);
        // The month grid goes north of the selector inside the week-of-month panel, so it sits
        // above it.
        weekOfMonthPanel.add(monthsPanel, BorderLayout.NORTH);

        // The two-column grid fills row by row, so pairing January with July and so on puts
        // January to June in the left column and July to December in the right.
        monthsPanel.add(januaryBox);     monthsPanel.add(julyBox);
        monthsPanel.add(februaryBox);    monthsPanel.add(augustBox);
        monthsPanel.add(marchBox);       monthsPanel.add(septemberBox);
        monthsPanel.add(aprilBox);       monthsPanel.add(octoberBox);
        monthsPanel.add(mayBox);         monthsPanel.add(novemberBox);
        monthsPanel.add(juneBox);        monthsPanel.add(decemberBox);

		add(weeklyPanel, BorderLayout.NORTH);
        weeklyPanel.add(weeklyDaysPanel, BorderLayout.NORTH);
		// Same row-by-row filling: Sunday to Wednesday in the left column, Thursday to Saturday in
		// the right, leaving the last right cell empty.
		weeklyDaysPanel.add(sundayBox); weeklyDaysPanel.add(thursdayBox);
		weeklyDaysPanel.add(mondayBox); weeklyDaysPanel.add(fridayBox);
		weeklyDaysPanel.add(tuesdayBox); weeklyDaysPanel.add(saturdayBox);
		weeklyDaysPanel.add(wednesdayBox);
	}
	
	/**
	 * Only month boxes get the listener; weekday boxes do not affect the week-of-month selector.
	 */
	private final void addListeners() {
	    januaryBox.addListener(selectionListener);
	    februaryBox.addListener(selectionListener);
	    marchBox.addListener(selectionListener);
	    aprilBox.addListener(selectionListener);
	    mayBox.addListener(selectionListener);
	    juneBox.addListener(selectionListener);
	    julyBox.addListener(selectionListener);
	    augustBox.addListener(selectionListener);
	    septemberBox.addListener(selectionListener);
	    octoberBox.addListener(selectionListener);
	    novemberBox.addListener(selectionListener);
	    decemberBox.addListener(selectionListener);
	}
	
	/**
	 * Weekly first, then yearly; each does nothing while no schedule is set.
	 */
	public final void saveSchedule() {
		saveWeekly();
		saveYearly();
	}

	/**
	 * Checking any month enables the selector. Unchecking disables it only when no month stays
	 * checked, so with March and May checked, clearing May keeps it enabled.
	 */
	private final void updateWeekOfMonthEnabled(boolean checked) {
	    if (checked) {
	        weekOfMonthSelector.setEnabled(true);
	    }
	    else if (!januaryBox.isCheckBoxSelected()
	            && !februaryBox.isCheckBoxSelected()
	            && !marchBox.isCheckBoxSelected()
	            && !aprilBox.isCheckBoxSelected()
	            && !mayBox.isCheckBoxSelected()
	            && !juneBox.isCheckBoxSelected()
	            && !julyBox.isCheckBoxSelected()
	            && !augustBox.isCheckBoxSelected()
	            && !septemberBox.isCheckBoxSelected()
	            && !octoberBox.isCheckBoxSelected()
	            && !novemberBox.isCheckBoxSelected()
	            && !decemberBox.isCheckBoxSelected()) {
	        weekOfMonthSelector.setEnabled(false);
	    }
	}
	
	/**
	 * The backup set being edited; null until setSchedule is called.
	 */
	protected BackupSet schedule;		    
	/**
	 * Loading only checks boxes for days that have a type and never unchecks any, so boxes checked
	 * earlier stay checked.
	 */
	public final void setSchedule(BackupSet s) {
		schedule = s;
		loadWeekly();
		loadYearly();
	}
	
	/**
	 * A new MonthlyRule is built on each save, so unchecked months are simply never set on it.
	 */
	private final void saveYearly() {
		if (schedule == null)
			return;
			
		MonthlyRule rule = new MonthlyRule();

		if (januaryBox.isCheckBoxSelected())
		    rule.setDay(0, januaryBox.getDeltaType());

		if (februaryBox.isCheckBoxSelected())
		    rule.setDay(1, februaryBox.getDeltaType());

		if (marchBox.isCheckBoxSelected())
		    rule.setDay(2, marchBox.getDeltaType());

		if (aprilBox.isCheckBoxSelected())
		    rule.setDay(3, aprilBox.getDeltaType());

		if (mayBox.isCheckBoxSelected())
		    rule.setDay(4, mayBox.getDeltaType());

		if (juneBox.isCheckBoxSelected())
		    rule.setDay(5, juneBox.getDeltaType());

		if (julyBox.isCheckBoxSelected())
		    rule.setDay(6, julyBox.getDeltaType());

		if (augustBox.isCheckBoxSelected())
		    rule.setDay(7, augustBox.getDeltaType());

		if (septemberBox.isCheckBoxSelected())
		    rule.setDay(8, septemberBox.getDeltaType());

		if (octoberBox.isCheckBoxSelected())
		    rule.setDay(9, octoberBox.getDeltaType());

		if (novemberBox.isCheckBoxSelected())
		    rule.setDay(10, novemberBox.getDeltaType());

		if (decemberBox.isCheckBoxSelected())
		    rule.setDay(11, decemberBox.getDeltaType());

        // The selector's index, period and weekday are saved whether or not it is enabled.
        rule.setIndex(weekOfMonthSelector.getIndex());
        rule.setPeriod(weekOfMonthSelector.getPeriod());
        rule.setWeekday(weekOfMonthSelector.getWeekday());

        schedule.setMonthlyRule(rule);
	}

	private final void loadYearly() {
		if (schedule == null)
			return;
			
		MonthlyRule rule = schedule.getMonthlyRule();
		if (rule == null)
		    return;

        String type;
        type = rule.getDay(0);
        // A null or empty type means the month was not chosen, and its box is left as it is.
        if (type != null && !"".equals(type)) {
            januaryBox.setCheckBoxSelected(true);
            januaryBox.setDeltaType(type);
        }

        type = rule.getDay(1);
        if (type != null && !"".equals(type)) {
            februaryBox.setCheckBoxSelected(true);
            februaryBox.setDeltaType(type);
        }

        type = rule.getDay(2);
        if (type != null && !"".equals(type)) {
            marchBox.setCheckBoxSelected(true);
            marchBox.setDeltaType(type);
        }

        type = rule.getDay(3);
        if (type != null && !"".equals(type)) {
            aprilBox.setCheckBoxSelected(true);
            aprilBox.setDeltaType(type);
        }

        type = rule.getDay(4);
        if (type != null && !"".equals(type)) {
            mayBox.setCheckBoxSelected(true);
            mayBox.setDeltaType(type);
        }

        type = rule.getDay(5);
        if (type != null && !"".equals(type)) {
            juneBox.setCheckBoxSelected(true);
            juneBox.setDeltaType(type);
        }

        type = rule.getDay(6);
        if (type != null && !"".equals(type)) {
            julyBox.setCheckBoxSelected(true);
            julyBox.setDeltaType(type);
        }

        type = rule.getDay(7);
        if (type != null && !"".equals(type)) {
            augustBox.setCheckBoxSelected(true);
            augustBox.setDeltaType(type);
        }

        type = rule.getDay(8);
        if (type != null && !"".equals(type)) {
            septemberBox.setCheckBoxSelected(true);
            septemberBox.setDeltaType(type);
        }

        type = rule.getDay(9);
        if (type != null && !"".equals(type)) {
            octoberBox.setCheckBoxSelected(true);
            octoberBox.setDeltaType(type);
        }

        type = rule.getDay(10);
        if (type != null && !"".equals(type)) {
            novemberBox.setCheckBoxSelected(true);
            novemberBox.setDeltaType(type);
        }

        type = rule.getDay(11);
        if (type != null && !"".equals(type)) {
            decemberBox.setCheckBoxSelected(true);
            decemberBox.setDeltaType(type);
        }

        // Index, period and weekday are restored only if the selector is enabled at this point;
        // otherwise it keeps its current settings.
        if (!weekOfMonthSelector.isEnabled()) {
            return;
        }

        weekOfMonthSelector.setIndex(rule.getIndex());
        weekOfMonthSelector.setPeriod(rule.getPeriod());
        weekOfMonthSelector.setWeekday(rule.getWeekday());
	}

	/**
	 * Fills a new WeeklySchedule with the delta type of each checked weekday, Sunday at 0 to
	 * Saturday at 6, and replaces the set's weekly schedule with it.
	 */
	private final void saveWeekly() {
		if (schedule == null)
			return;
			
		WeeklySchedule item = new WeeklySchedule();

		if (sundayBox.isCheckBoxSelected())
		    item.setDay(0, sundayBox.getDeltaType());

		if (mondayBox.isCheckBoxSelected())
		    item.setDay(1, mondayBox.getDeltaType());

		if (tuesdayBox.isCheckBoxSelected())
		    item.setDay(2, tuesdayBox.getDeltaType());

		if (wednesdayBox.isCheckBoxSelected())
		    item.setDay(3, wednesdayBox.getDeltaType());

		if (thursdayBox.isCheckBoxSelected())
		    item.setDay(4, thursdayBox.getDeltaType());

		if (fridayBox.isCheckBoxSelected())
		    item.setDay(5, fridayBox.getDeltaType());

		if (saturdayBox.isCheckBoxSelected())
		    item.setDay(6, saturdayBox.getDeltaType());

		schedule.setWeeklySchedule(item);
	}
	
	/**
	 * Mirrors loadYearly for weekdays; a missing WeeklySchedule leaves every box untouched.
	 */
	private final void loadWeekly() {
		if (schedule == null)
			return;
			
		WeeklySchedule item = schedule.getWeeklySchedule();
		if (item == null)
		    return;

        String type;
        type = item.getDay(0);
        if (type != null && !"".equals(type)) {
            sundayBox.setCheckBoxSelected(true);
            sundayBox.setDeltaType(type);
        }

        type = item.getDay(1);
        if (type != null && !"".equals(type)) {
            mondayBox.setCheckBoxSelected(true);
            mondayBox.setDeltaType(type);
        }

        type = item.getDay(2);
        if (type != null && !"".equals(type)) {
            tuesdayBox.setCheckBoxSelected(true);
            tuesdayBox.setDeltaType(type);
        }

        type = item.getDay(3);
        if (type != null && !"".equals(type)) {
            wednesdayBox.setCheckBoxSelected(true);
            wednesdayBox.setDeltaType(type);
        }

        type = item.getDay(4);
        if (type != null && !"".equals(type)) {
            thursdayBox.setCheckBoxSelected(true);
            thursdayBox.setDeltaType(type);
        }

        type = item.getDay(5);
        if (type != null && !"".equals(type)) {
            fridayBox.setCheckBoxSelected(true);
            fridayBox.setDeltaType(type);
        }

        type = item.getDay(6);
        if (type != null && !"".equals(type)) {
            saturdayBox.setCheckBoxSelected(true);
            saturdayBox.setDeltaType(type);
        }
	}

    // Called by OptionListener when a month check box changes
    static final void setWeekOfMonthEnabled(ScheduleVariationPanel panel, boolean enabled) {
        panel.updateWeekOfMonthEnabled(enabled);
    }
}
