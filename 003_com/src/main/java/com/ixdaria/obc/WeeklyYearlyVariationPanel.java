/*
 * The panel holds one BackupSet at a time, and every load and save method returns at once while it
 * is null. Loading only checks boxes and sets their delta types for entries that are non-null and
 * non-empty; it never unchecks one. Saving builds a new WeeklySchedule and MonthlySchedule2 from
 * the checked boxes and replaces the set's existing ones. The recurrence list starts disabled, is
 * switched through updateEnabledOf, and is filled during loading only when already enabled. All
 * twelve month boxes, but no weekday box, report to one shared selection listener.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel editing a backup set's weekly and yearly variations. It has one DeltaTypePanel per weekday
 * and per month, plus a recurrence list for the yearly rule. setSchedule fills it from a
 * BackupSet and save writes it back.
 */
public class WeeklyYearlyVariationPanel extends JPanel
{
  /**
   * Subtitle icons are loaded once from classpath resources and shared by all instances.
   */
  private static final Icon weeklyIcon = new ImageIcon(WeeklyYearlyVariationPanel.class
      .getResource("/images/subtitle_weeklyvar.png"));

  private static final Icon yearlyIcon = new ImageIcon(WeeklyYearlyVariationPanel.class
      .getResource("/images/subtitle_yearlyvar.png"));

  /**
   * Five ordinal choices, each a fixed English string paired with its UIRes message. This array
   * and dayOptions must stay declared above variationList, because instance fields are initialized
   * in textual order and variationList receives both arrays.
   */
  private NamedValue[] ordinalOptions =
  {
    new NamedValue("First", UIRes.res.getMessage("FIRST")), 
    new NamedValue("Second", UIRes.res.getMessage("SECOND2")), 
    new NamedValue("Third", UIRes.res.getMessage("THIRD")), 
    new NamedValue("Fourth", UIRes.res.getMessage("FOURTH")), 
    new NamedValue("Last", UIRes.res.getMessage("LAST"))
  };
  /**
   * Nine entries: the seven days starting from Sunday, then Weekday and Weekend.
   */
  private NamedValue[] dayOptions =
  {
    new NamedValue("Sunday", UIRes.res.getMessage("SUNDAY")), 
    new NamedValue("Monday", UIRes.res.getMessage("MONDAY")), 
    new NamedValue("Tuesday", UIRes.res.getMessage("TUESDAY")), 
    new NamedValue("Wednesday", UIRes.res.getMessage("WEDNESDAY")), 
    new NamedValue("Thursday", UIRes.res.getMessage("THURSDAY")), 
    new NamedValue("Friday", UIRes.res.getMessage("FRIDAY")), 
    new NamedValue("Saturday", UIRes.res.getMessage("SATURDAY")), 
    new NamedValue("Weekday", UIRes.res.getMessage("WEEKDAY")), 
    new NamedValue("Weekend", UIRes.res.getMessage("WEEKEND"))
  };

  /**
   * One listener instance, built with a reference to this panel and shared by all month boxes.
   */
  protected SelectionListener3 selectionListener = new ViewToggleForwarder(this);
  /**
   * The set being edited; null until setSchedule is called.
   */
  protected BackupSet schedule;
  BorderLayout mainLayout = new BorderLayout(0, 2);
  IconTextButton weeklyPanel = new IconTextButton(UIRes.res.getMessage("WEEKLY_VARIATION"), weeklyIcon);
  BorderLayout weeklyLayout = new BorderLayout();
  JPanel weekdayPanel = new JPanel();
  /**
   * Zero rows lets the grid add rows as needed for two columns, with 6-pixel horizontal and
   * 2-pixel vertical gaps; monthLayout uses the same shape.
   */
  GridLayout weekdayLayout = new GridLayout(0, 2, 6, 2);
  DeltaTypePanel sundayBox = new DeltaTypePanel(UIRes.res.getMessage("SUNDAY"));
  DeltaTypePanel mondayBox = new DeltaTypePanel(UIRes.res.getMessage("MONDAY"));
  DeltaTypePanel tuesdayBox = new DeltaTypePanel(UIRes.res.getMessage("TUESDAY"));
  DeltaTypePanel wednesdayBox = new DeltaTypePanel(UIRes.res.getMessage("WEDNESDAY"));
  DeltaTypePanel thursdayBox = new DeltaTypePanel(UIRes.res.getMessage("THURSDAY"));
  DeltaTypePanel fridayBox = new DeltaTypePanel(UIRes.res.getMessage("FRIDAY"));
  DeltaTypePanel saturdayBox = new DeltaTypePanel(UIRes.res.getMessage("SATURDAY"));
  IconTextButton yearlyPanel = new IconTextButton(UIRes.res.getMessage("YEARLY_VARIATION"), yearlyIcon);
  BorderLayout yearlyLayout = new BorderLayout();
  JPanel yearlyDetailPanel = new JPanel();
  BorderLayout detailLayout = new BorderLayout();
  JPanel monthPanel = new JPanel();
  GridLayout monthLayout = new GridLayout(0, 2, 6, 2);
  DeltaTypePanel januaryBox = new DeltaTypePanel(UIRes.res.getMessage("JANUARY"));
  DeltaTypePanel februaryBox = new DeltaTypePanel(UIRes.res.getMessage("FEBRUARY"));
  DeltaTypePanel marchBox = new DeltaTypePanel(UIRes.res.getMessage("MARCH"));
  DeltaTypePanel aprilBox = new DeltaTypePanel(UIRes.res.getMessage("APRIL"));
  DeltaTypePanel mayBox = new DeltaTypePanel(UIRes.res.getMessage("MAY"));
  DeltaTypePanel juneBox = new DeltaTypePanel(UIRes.res.getMessage("JUNE"));
  DeltaTypePanel julyBox = new DeltaTypePanel(UIRes.res.getMessage("JULY"));
  DeltaTypePanel augustBox = new DeltaTypePanel(UIRes.res.getMessage("AUGUST"));
  DeltaTypePanel septemberBox = new DeltaTypePanel(UIRes.res.getMessage("SEPEMBER"));
  DeltaTypePanel octoberBox = new DeltaTypePanel(UIRes.res.getMessage("OCTOBER"));
  DeltaTypePanel novemberBox = new DeltaTypePanel(UIRes.res.getMessage("NOVEMBER"));
  DeltaTypePanel decemberBox = new DeltaTypePanel(UIRes.res.getMessage("DECEMBER"));
  /**
   * Built from the two option arrays above; buildLayout disables it until a month choice enables
   * it.
   */
  RecurrencePanel variationList = new RecurrencePanel(this.ordinalOptions, this.dayOptions);
  SideLineBorder listBorder = new SideLineBorder();

  public WeeklyYearlyVariationPanel()
  {
    // Any failure while building is printed and swallowed, which can leave a half-built panel.
    try {
      buildLayout();
      bindSelectionListener();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void buildLayout() {
    setLayout(mainLayout);
    yearlyPanel.setLayout(yearlyLayout);
    yearlyDetailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    yearlyDetailPanel.setOpaque(false);
    yearlyDetailPanel.setLayout(detailLayout);
    monthPanel.setLayout(monthLayout);
    monthPanel.setOpaque(false);
    variationList.setBorder(listBorder);
    variationList.setEnabled(false);
    weeklyPanel.setLayout(weeklyLayout);

    weekdayPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    weekdayPanel.setOpaque(false);
    weekdayPanel.setLayout(weekdayLayout);
    setOpaque(false);
    // The yearly section fills the centre and the weekly section sits at the top; inside the
    // yearly part the month grid sits above the recurrence list.
    add(yearlyPanel, "Center");
    yearlyPanel.add(yearlyDetailPanel, "North");
    yearlyDetailPanel.add(variationList, "Center");
    yearlyDetailPanel.add(monthPanel, "North");
    // Two-column grid filled row by row: January-June on the left, July-December on the right
    monthPanel.add(januaryBox);
    monthPanel.add(julyBox);
    monthPanel.add(februaryBox);
    monthPanel.add(augustBox);
    monthPanel.add(marchBox);
    monthPanel.add(septemberBox);
    monthPanel.add(aprilBox);
    monthPanel.add(octoberBox);
    monthPanel.add(mayBox);
    monthPanel.add(novemberBox);
    monthPanel.add(juneBox);
    monthPanel.add(decemberBox);
    add(weeklyPanel, "North");
    weeklyPanel.add(weekdayPanel, "North");
    // Same column-first order as the months: Sunday to Wednesday on the left and Thursday to
    // Saturday on the right, so the last row holds only Wednesday.
    weekdayPanel.add(sundayBox);
    weekdayPanel.add(thursdayBox);
    weekdayPanel.add(mondayBox);
    weekdayPanel.add(fridayBox);
    weekdayPanel.add(tuesdayBox);
    weekdayPanel.add(saturdayBox);
    weekdayPanel.add(wednesdayBox);
  }

  private final void bindSelectionListener() {
    // Only the twelve month boxes are registered; changes to weekday boxes notify no listener
    // here.
    this.januaryBox.addFilterListener(this.selectionListener);
    this.februaryBox.addFilterListener(this.selectionListener);
    this.marchBox.addFilterListener(this.selectionListener);
    this.aprilBox.addFilterListener(this.selectionListener);
    this.mayBox.addFilterListener(this.selectionListener);
    this.juneBox.addFilterListener(this.selectionListener);
    this.julyBox.addFilterListener(this.selectionListener);
    this.augustBox.addFilterListener(this.selectionListener);
    this.septemberBox.addFilterListener(this.selectionListener);
    this.octoberBox.addFilterListener(this.selectionListener);
    this.novemberBox.addFilterListener(this.selectionListener);
    this.decemberBox.addFilterListener(this.selectionListener);
  }

  public final void save() {
    // Both halves return without effect when no schedule has been set.
    saveWeekly();
    saveYearly();
  }

  private final void updateVariationEnabled(boolean enable) {
    // Enabling always succeeds, but disabling happens only when no month box is checked. For
    // example, with March still checked, a request to disable leaves the list enabled.
    if (enable) {
      this.variationList.setEnabled(true);
    }
    else if ((!this.januaryBox.isChecked()) && (!this.februaryBox.isChecked()) && (!this.marchBox.isChecked()) && (!this.aprilBox.isChecked()) && (!this.mayBox.isChecked()) && (!this.juneBox.isChecked()) && (!this.julyBox.isChecked()) && (!this.augustBox.isChecked()) && (!this.septemberBox.isChecked()) && (!this.octoberBox.isChecked()) && (!this.novemberBox.isChecked()) && (!this.decemberBox.isChecked()))
    {
      this.variationList.setEnabled(false);
    }
  }

  public final void setSchedule(BackupSet schedule) {
    // The new set replaces the old one, but boxes checked by an earlier load are not cleared, so
    // loading a second set can keep checks from the first.
    this.schedule = schedule;
    loadWeekly();
    loadYearly();
  }

  private final void saveYearly() {
    if (this.schedule == null) {
      return;
    }

    // A fresh object, so months left unchecked stay unset instead of keeping their previous
    // values.
    MonthlySchedule2 monthlySchedule = new MonthlySchedule2();
    if (this.januaryBox.isChecked())
    {
      // Month indices run from 0 for January to 11 for December.
      monthlySchedule.setMonthValue(0, this.januaryBox.getDeltaType());
    }
    if (this.februaryBox.isChecked())
    {
      monthlySchedule.setMonthValue(1, this.februaryBox.getDeltaType());
    }
    if (this.marchBox.isChecked())
    {
      monthlySchedule.setMonthValue(2, this.marchBox.getDeltaType());
    }
    if (this.aprilBox.isChecked())
    {
      monthlySchedule.setMonthValue(3, this.aprilBox.getDeltaType());
    }
    if (this.mayBox.isChecked())
    {
      monthlySchedule.setMonthValue(4, this.mayBox.getDeltaType());
    }
    if (this.juneBox.isChecked())
    {
      monthlySchedule.setMonthValue(5, this.juneBox.getDeltaType());
    }
    if (this.julyBox.isChecked())
    {
      monthlySchedule.setMonthValue(6, this.julyBox.getDeltaType());
    }
    if (this.augustBox.isChecked())
    {
      monthlySchedule.setMonthValue(7, this.augustBox.getDeltaType());
    }
    if (this.septemberBox.isChecked())
    {
      monthlySchedule.setMonthValue(8, this.septemberBox.getDeltaType());
    }
    if (this.octoberBox.isChecked())
    {
      monthlySchedule.setMonthValue(9, this.octoberBox.getDeltaType());
    }
    if (this.novemberBox.isChecked())
    {
      monthlySchedule.setMonthValue(10, this.novemberBox.getDeltaType());
    }
    if (this.decemberBox.isChecked())
    {
      monthlySchedule.setMonthValue(11, this.decemberBox.getDeltaType());
    }
    // The recurrence rule is copied from the list even while the list is disabled; the list's
    // getDayOfMonth value is stored as the rule type.
    monthlySchedule.setRuleType(this.variationList.getDayOfMonth());
    monthlySchedule.setOrdinal(this.variationList.getOrdinal());
    monthlySchedule.setWeekDay(this.variationList.getWeekday());
    this.schedule.setMonthlySchedule(monthlySchedule);
  }

  private final void loadYearly()
  {
    String temp;
    if (this.schedule == null) {
      return;
    }
    MonthlySchedule2 monthlySchedule = this.schedule.getMonthlySchedule();
    if (monthlySchedule == null) {
      return;
    }

    // A null or empty stored value leaves the box as it is; otherwise the box is checked and given
    // that delta type.
    if (((temp = monthlySchedule.getMonthValue(0)) != null) && !"".equals(temp))
    {
      this.januaryBox.setChecked(true);
      this.januaryBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(1)) != null) && !"".equals(temp))
    {
      this.februaryBox.setChecked(true);
      this.februaryBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(2)) != null) && !"".equals(temp))
    {
      this.marchBox.setChecked(true);
      this.marchBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(3)) != null) && !"".equals(temp))
    {
      this.aprilBox.setChecked(true);
      this.aprilBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(4)) != null) && !"".equals(temp))
    {
      this.mayBox.setChecked(true);
      this.mayBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(5)) != null) && !"".equals(temp))
    {
      this.juneBox.setChecked(true);
      this.juneBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(6)) != null) && !"".equals(temp))
    {
      this.julyBox.setChecked(true);
      this.julyBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(7)) != null) && !"".equals(temp))
    {
      this.augustBox.setChecked(true);
      this.augustBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(8)) != null) && !"".equals(temp))
    {
      this.septemberBox.setChecked(true);
      this.septemberBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(9)) != null) && !"".equals(temp))
    {
      this.octoberBox.setChecked(true);
      this.octoberBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(10)) != null) && !"".equals(temp))
    {
      this.novemberBox.setChecked(true);
      this.novemberBox.setDeltaType(temp);
    }
    if (((temp = monthlySchedule.getMonthValue(11)) != null) && !"".equals(temp))
    {
      this.decemberBox.setChecked(true);
      this.decemberBox.setDeltaType(temp);
    }
    // The recurrence fields are loaded only when the list is already enabled at this point; the
    // month checks above do not themselves enable it in this class.
    if (!this.variationList.isEnabled()) {
      return;
    }
    // Mirrors saveYearly: the stored rule type goes back into the list's day-of-month setting.
    this.variationList.setDayOfMonth(monthlySchedule.getRuleType());
    this.variationList.setOrdinal(monthlySchedule.getOrdinal());
    this.variationList.setWeekday(monthlySchedule.getWeekDay());
  }

  private final void saveWeekly() {
    if (this.schedule == null) {
      return;
    }
    // A new WeeklySchedule replaces the set's existing one, so unchecked days are dropped.
    WeeklySchedule weeklySchedule = new WeeklySchedule();
    if (this.sundayBox.isChecked())
    {
      // Day indices run from 0 for Sunday to 6 for Saturday.
      weeklySchedule.setDay(0, this.sundayBox.getDeltaType());
    }
    if (this.mondayBox.isChecked())
    {
      weeklySchedule.setDay(1, this.mondayBox.getDeltaType());
    }
    if (this.tuesdayBox.isChecked())
    {
      weeklySchedule.setDay(2, this.tuesdayBox.getDeltaType());
    }
    if (this.wednesdayBox.isChecked())
    {
      weeklySchedule.setDay(3, this.wednesdayBox.getDeltaType());
    }
    if (this.thursdayBox.isChecked())
    {
      weeklySchedule.setDay(4, this.thursdayBox.getDeltaType());
    }
    if (this.fridayBox.isChecked())
    {
      weeklySchedule.setDay(5, this.fridayBox.getDeltaType());
    }
    if (this.saturdayBox.isChecked())
    {
      weeklySchedule.setDay(6, this.saturdayBox.getDeltaType());
    }
    this.schedule.setWeeklySchedule(weeklySchedule);
  }

  private final void loadWeekly()
  {
    if (this.schedule == null) {
      return;
    }

    WeeklySchedule weeklySchedule = this.schedule.getWeeklySchedule();
    if (weeklySchedule == null) {
      return;
    }

    // Same rule as loadYearly: only non-null, non-empty entries check a box, and no box is
    // unchecked here.
    String temp = null;
    if (((temp = weeklySchedule.getDay(0)) != null) && !"".equals(temp))
    {
      this.sundayBox.setChecked(true);
      this.sundayBox.setDeltaType(temp);
    }
    if (((temp = weeklySchedule.getDay(1)) != null) && !"".equals(temp))
    {
      this.mondayBox.setChecked(true);
      this.mondayBox.setDeltaType(temp);
    }
    if (((temp = weeklySchedule.getDay(2)) != null) && !"".equals(temp))
    {
      this.tuesdayBox.setChecked(true);
      this.tuesdayBox.setDeltaType(temp);
    }
    if (((temp = weeklySchedule.getDay(3)) != null) && !"".equals(temp))
    {
      this.wednesdayBox.setChecked(true);
      this.wednesdayBox.setDeltaType(temp);
    }
    if (((temp = weeklySchedule.getDay(4)) != null) && !"".equals(temp))
    {
      this.thursdayBox.setChecked(true);
      this.thursdayBox.setDeltaType(temp);
    }
    if (((temp = weeklySchedule.getDay(5)) != null) && !"".equals(temp))
    {
      this.fridayBox.setChecked(true);
      this.fridayBox.setDeltaType(temp);
    }
    if (((temp = weeklySchedule.getDay(6)) != null) && !"".equals(temp))
    {
      this.saturdayBox.setChecked(true);
      this.saturdayBox.setDeltaType(temp);
    }
  }

  /**
   * Static package-level entry point through which other classes in the package reach the private
   * updateVariationEnabled of a given panel.
   */
  static final void updateEnabledOf(WeeklyYearlyVariationPanel branch, boolean enable)
  {
    branch.updateVariationEnabled(enable);
  }
}
