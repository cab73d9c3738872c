/*
 * Builds a Swing form that edits one ScheduleSettings retention policy: its name, a frequency
 * chosen from six types with a matching option panel, and how many copies to keep. The constructor
 * builds the widgets and defaults first. It then records the backup set creation time and the
 * existing names, and finally copies an existing policy onto the form. buildPolicy later validates
 * the form and writes it back into that same ScheduleSettings object. A few policy fields carry
 * different meanings per frequency, so each load method must read them the way its matching save
 * method wrote them.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import com.ixdaria.obc.LnfCheckBox;
import com.ixdaria.obc.ThemedRadioButton;

/**
 * Panel for editing a retention policy: its name, schedule type and the number of copies to keep.
 */
public class RetentionPolicyPanel extends BaseSettingsPanel {
    /**
     * Header icon for the type section, loaded once from the classpath and shared by all
     * instances.
     */
    protected static final Icon scheduleTypeIcon =
            new ImageIcon(RetentionPolicyPanel.class.getResource("/images/subtitle_scheduletype.png"));

    /**
     * Each item pairs a frequency string with its localized label. These strings are the ones
     * compared in loadPolicy, showSchedulePanel and buildPolicy, so renaming one here silently
     * disables the matching branch in each of them.
     */
    ScheduleTypeItem[] scheduleTypes = new ScheduleTypeItem[] {
        new ScheduleTypeItem("DAILY", Messages.UI.getString("DAILY")), new ScheduleTypeItem("WEEKLY", Messages.UI.getString("WEEKLY")),
        new ScheduleTypeItem("MONTHLY", Messages.UI.getString("MONTHLY")), new ScheduleTypeItem("QUARTERLY", Messages.UI.getString("QUARTERLY")),
        new ScheduleTypeItem("YEARLY", Messages.UI.getString("YEARLY")), new ScheduleTypeItem("CUSTOM", Messages.UI.getString("CUSTOM"))
    };
    /**
     * String-valued choices handed to MonthlyDaySelector: values 1 to 5 are the first to fifth
     * occurrence and 6 carries the LAST label. loadMonthlyOptions clamps the stored ordinal to
     * this 1 to 6 range.
     */
    ScheduleTypeItem[] weekOrdinals = new ScheduleTypeItem[] {
        new ScheduleTypeItem(Integer.toString(1),
                             Messages.UI.getString("FIRST")),
        new ScheduleTypeItem(Integer.toString(2),
                             Messages.UI.getString("SECOND2")),
        new ScheduleTypeItem(Integer.toString(3),
                             Messages.UI.getString("THIRD")),
        new ScheduleTypeItem(Integer.toString(4),
                             Messages.UI.getString("FOURTH")),
        new ScheduleTypeItem(Integer.toString(5),
                             Messages.UI.getString("FIFTH")),
        new ScheduleTypeItem(Integer.toString(6),
                             Messages.UI.getString("LAST"))};
    /**
     * Weekday choices for MonthlyDaySelector: 1 to 7 run Sunday to Saturday, and 8 and 9 carry the
     * WEEKDAY and WEEKEND labels. That is why loadMonthlyOptions clamps the stored weekday to at
     * most 9.
     */
    ScheduleTypeItem[] weekdays = new ScheduleTypeItem[] {
        new ScheduleTypeItem(Integer.toString(1),
                             Messages.UI.getString("SUNDAY")),
        new ScheduleTypeItem(Integer.toString(2),
                             Messages.UI.getString("MONDAY")),
        new ScheduleTypeItem(Integer.toString(3),
                             Messages.UI.getString("TUESDAY")),
        new ScheduleTypeItem(Integer.toString(4),
                             Messages.UI.getString("WEDNESDAY")),
        new ScheduleTypeItem(Integer.toString(5),
                             Messages.UI.getString("THURSDAY")),
        new ScheduleTypeItem(Integer.toString(6),
                             Messages.UI.getString("FRIDAY")),
        new ScheduleTypeItem(Integer.toString(7),
                             Messages.UI.getString("SATURDAY")),
        new ScheduleTypeItem(Integer.toString(8),
                             Messages.UI.getString("WEEKDAY")),
        new ScheduleTypeItem(Integer.toString(9),
                             Messages.UI.getString("WEEKEND"))};

    /**
     * Filled in initValues rather than here: months 1 to 12 and days 1 to 31 as padded ranges, and
     * weeks of the year as a range whose last entry is relabeled LAST.
     */
    IntegerChoice[] months,
            daysOfMonth,
            weeksOfYear;
    /**
     * Integer-valued month names for the yearly week-of-month option. The selected value goes to
     * the policy hour field, and loadYearlyOptions selects index value minus 1, so the order must
     * stay January to December.
     */
    IntegerChoice[] monthNames = new IntegerChoice[] {
        new IntegerChoice(1,
                          Messages.UI.getString("JANUARY")),
        new IntegerChoice(2,
                          Messages.UI.getString("FEBRUARY")),
        new IntegerChoice(3,
                          Messages.UI.getString("MARCH")),
        new IntegerChoice(4,
                          Messages.UI.getString("APRIL")),
        new IntegerChoice(5,
                          Messages.UI.getString("MAY")),
        new IntegerChoice(6,
                          Messages.UI.getString("JUNE")),
        new IntegerChoice(7,
                          Messages.UI.getString("JULY")),
        new IntegerChoice(8,
                          Messages.UI.getString("AUGUST")),
        new IntegerChoice(9,
                          Messages.UI.getString("SEPEMBER")),
        new IntegerChoice(10,
                          Messages.UI.getString("OCTOBER")),
        new IntegerChoice(11,
                          Messages.UI.getString("NOVEMBER")),
        new IntegerChoice(12,
                          Messages.UI.getString("DECEMBER"))};
    /**
     * Same ordinals as weekOrdinals but with int values, for the yearly week-of-month combo; the
     * selected value is stored in the policy day field.
     */
    IntegerChoice[] weekOrdinalItems = new IntegerChoice[] {
        new IntegerChoice(1,
                          Messages.UI.getString("FIRST")),
        new IntegerChoice(2,
                          Messages.UI.getString("SECOND2")),
        new IntegerChoice(3,
                          Messages.UI.getString("THIRD")),
        new IntegerChoice(4,
                          Messages.UI.getString("FOURTH")),
        new IntegerChoice(5,
                          Messages.UI.getString("FIFTH")),
        new IntegerChoice(6,
                          Messages.UI.getString("LAST"))};
    /**
     * Weekday choices including WEEKDAY and WEEKEND, used by the yearly week-of-month combo; the
     * selected value goes to the policy month field.
     */
    IntegerChoice[] weekdayItems = new IntegerChoice[] {
        new IntegerChoice(1,
                          Messages.UI.getString("SUNDAY")),
        new IntegerChoice(2,
                          Messages.UI.getString("MONDAY")),
        new IntegerChoice(3,
                          Messages.UI.getString("TUESDAY")),
        new IntegerChoice(4,
                          Messages.UI.getString("WEDNESDAY")),
        new IntegerChoice(5,
                          Messages.UI.getString("THURSDAY")),
        new IntegerChoice(6,
                          Messages.UI.getString("FRIDAY")),
        new IntegerChoice(7,
                          Messages.UI.getString("SATURDAY")),
        new IntegerChoice(8,
                          Messages.UI.getString("WEEKDAY")),
        new IntegerChoice(9,
                          Messages.UI.getString("WEEKEND"))};
    /**
     * Only the seven real days, for the week-of-year option, which is why loadYearlyOptions clamps
     * that case to at most 7.
     */
    IntegerChoice[] shortWeekdayItems = new IntegerChoice[] {
        new IntegerChoice(1,
                          Messages.UI.getString("SUNDAY")),
        new IntegerChoice(2,
                          Messages.UI.getString("MONDAY")),
        new IntegerChoice(3,
                          Messages.UI.getString("TUESDAY")),
        new IntegerChoice(4,
                          Messages.UI.getString("WEDNESDAY")),
        new IntegerChoice(5,
                          Messages.UI.getString("THURSDAY")),
        new IntegerChoice(6,
                          Messages.UI.getString("FRIDAY")),
        new IntegerChoice(7,
                          Messages.UI.getString("SATURDAY"))};

    /**
     * Starts at the current time and is moved to the backup set creation time by
     * setExistingPolicies. saveCustomOptions and saveYearlyOptions compare chosen dates against
     * it, and saveYearlyOptions resets its time of day to midnight.
     */
    Calendar calendar = Calendar.getInstance();

    protected Color backgroundColor = ColorUtil.fromHex("CECECE");
    /**
     * The object being edited; a fresh instance is used for a new policy. The constructor or
     * loadPolicy may replace it, and buildPolicy writes into and returns this same instance.
     */
    private ScheduleSettings policy = new ScheduleSettings();
    /**
     * Notified through fireStarted at the end of loadPolicy; other classes reach it only through
     * getListener.
     */
    private EventDispatcher6 listener = null;
    /**
     * Names of the policies passed to the constructor; used to propose an unused default name and
     * to reject duplicates when a new policy is built.
     */
    protected ArrayList existingNames = new ArrayList();

    HeightLabel nameLabel = new HeightLabel(Messages.UI.getString("NAME") + " :");
    GradientTextField nameField = new GradientTextField();
    JPanel namePanel = new JPanel();

    HeightLabel copiesLabel =
        new HeightLabel(Messages.UI.getString("NUMBER_OF_COPIES_TO_KEEP") + " :");
    /**
     * Editable, so the user may type a count that is not in the preset list; buildPolicy reads the
     * editor text for that reason.
     */
    DayComboBox copiesCombo = new DayComboBox();
    JPanel copiesPanel = new JPanel();

    IconTabPanel typeSection = new IconTabPanel(Messages.UI.getString("TYPE"),
                                                scheduleTypeIcon);
    GradientComboBox scheduleTypeCombo = new GradientComboBox();
    JPanel typeSelectorPanel = new JPanel();
    JPanel optionPanel = new JPanel();
    JPanel centerPanel = new JPanel();

    BottomLineBorder2 sectionBorder = new BottomLineBorder2(this);

    /**
     * Shown on its own for the daily type, which has no further options.
     */
    HeightLabel dailyLabel =
        new HeightLabel(Messages.UI.getString("KEEP_RETENTION_FILES_FOR_THE_LATEST_DAYS"));

    HeightLabel weeklyLabel =
        new HeightLabel(Messages.UI.getString("KEEP_RETENTION_FILES_FOR_THE_FOLLOWING_DAYS") + " :");
    LnfCheckBox sundayBox = new LnfCheckBox(Messages.UI.getString("SUNDAY"));
    LnfCheckBox mondayBox = new LnfCheckBox(Messages.UI.getString("MONDAY"));
    LnfCheckBox tuesdayBox = new LnfCheckBox(Messages.UI.getString("TUESDAY"));
    LnfCheckBox wednesdayBox = new LnfCheckBox(Messages.UI.getString("WEDNESDAY"));
    LnfCheckBox thursdayBox = new LnfCheckBox(Messages.UI.getString("THURSDAY"));
    LnfCheckBox fridayBox = new LnfCheckBox(Messages.UI.getString("FRIDAY"));
    LnfCheckBox saturdayBox = new LnfCheckBox(Messages.UI.getString("SATURDAY"));

    JPanel weekdayPanel = new JPanel();
    JPanel weeklyPanel = new JPanel();

    HeightLabel weeklyDaysLabel =
        new HeightLabel(Messages.UI.getString("KEEP_RETENTION_FILES_FOR_THE_FOLLOWING_DAYS") + " :");
    JPanel monthlyPanel = new JPanel();

    HeightLabel monthlyLabel = new HeightLabel(Messages.UI.getString("KEEP_RETENTION_FILES_FOR_THE_FOLLOWING_DAYS") + " :");

    /**
     * The three radios share quarterGroup, so at most one quarter pattern is selected, and
     * initValues selects the first. saveQuarterlyOptions maps them to 1, 2 and 3 in the hour
     * field.
     */
    ThemedRadioButton quarterJanRadio = new ThemedRadioButton(Messages.UI.getString("JAN_APR_JUL_OCT"));
    ThemedRadioButton quarterFebRadio = new ThemedRadioButton(Messages.UI.getString("FEB_MAY_AUG_NOV"));
    ThemedRadioButton quarterMarRadio = new ThemedRadioButton(Messages.UI.getString("MAR_JUN_SEP_DEC"));
    ButtonGroup quarterGroup = new ButtonGroup();
    JPanel quarterPanel = new JPanel();

    IconTabPanel monthSection = new IconTabPanel(Messages.UI.getString("MONTH"));
    JPanel quarterlyPanel = new JPanel();
    HeightLabel yearlyLabel =
        new HeightLabel(Messages.UI.getString("KEEP_RETENTION_FILES_FOR_THE_FOLLOWING_DAYS") + " :");

    ButtonGroup yearlyGroup = new ButtonGroup();
    JPanel yearlyPanel = new JPanel();

    /**
     * The three yearly radios join yearlyGroup in initComponents. The one that is selected decides
     * the startTime string that saveYearlyOptions writes.
     */
    ThemedRadioButton exactDateRadio = new ThemedRadioButton();
    HeightLabel dateLabel =
        new HeightLabel(Messages.UI.getFormatted("DATE_MMDD", Messages.UI.getString("DATE_SEPARATOR")) + " :");
    GradientComboBox monthCombo = new GradientComboBox();
    HeightLabel dateSeparatorLabel = new HeightLabel(Messages.UI.getString("DATE_SEPARATOR"));
    GradientComboBox dayCombo = new GradientComboBox();
    JPanel exactDatePanel = new JPanel();

    ThemedRadioButton weekOfMonthRadio = new ThemedRadioButton();
    HeightLabel monthLabel = new HeightLabel(Messages.UI.getString("MONTH") + " :");
    GradientComboBox monthOfWeekCombo = new GradientComboBox();
    JPanel monthPanel = new JPanel();
    GradientComboBox weekOrdinalCombo = new GradientComboBox();
    GradientComboBox weekdayOrdinalCombo = new GradientComboBox();
    JPanel weekOfMonthPanel = new JPanel();

    ThemedRadioButton weekOfYearRadio = new ThemedRadioButton();
    HeightLabel weekLabel = new HeightLabel(Messages.UI.getString("WEEK_OF_YEAR") + " :");
    GradientComboBox weekOfYearCombo = new GradientComboBox();
    JPanel weekOfYearPanel = new JPanel();

    HeightLabel dayOfWeekLabel = new HeightLabel(Messages.UI.getString("DAY_OF_WEEK") + " :");
    GradientComboBox dayOfWeekCombo = new GradientComboBox();
    JPanel dayOfWeekPanel = new JPanel();

    JPanel yearlyDetailPanel = new JPanel();

    HeightLabel yearlyOnlyLabel =
        new HeightLabel(Messages.UI.getString("KEEP_RETENTION_FILES_FOR_THE_FOLLOWING_DAY_ONLY") + " :");
    /**
     * Year for custom policies only, parsed by saveCustomOptions and filled from the policy by
     * loadCustomOptions.
     */
    HeightLabel yearLabel = new HeightLabel(Messages.UI.getString("YEAR") + " :");
    GradientTextField yearField = new GradientTextField();
    JPanel yearPanel = new JPanel();
    JPanel yearlyDatePanel = new JPanel();

    Component spacer = Box.createHorizontalStrut(8);
    JPanel customPanel = new JPanel();

    BorderLayout mainLayout = new BorderLayout();
    BorderLayout namePanelLayout = new BorderLayout();
    BorderLayout typeLayout = new BorderLayout();
    BorderLayout copiesLayout = new BorderLayout();
    BorderLayout centerLayout = new BorderLayout();
    BorderLayout typeSelectorLayout = new BorderLayout();
    BorderLayout weeklyLayout = new BorderLayout();
    BorderLayout monthlyLayout = new BorderLayout();
    BorderLayout customLayout = new BorderLayout();
    BorderLayout yearlyLayout = new BorderLayout();
    BorderLayout optionLayout = new BorderLayout();
    BorderLayout quarterlyLayout = new BorderLayout();
    BorderLayout monthLayout = new BorderLayout();
    FlowLayout alignLayout1 = new FlowLayout();
    FlowLayout alignLayout2 = new FlowLayout();
    FlowLayout alignLayout3 = new FlowLayout();
    FlowLayout alignLayout4 = new FlowLayout();
    FlowLayout alignLayout5 = new FlowLayout();
    FlowLayout yearLayout = new FlowLayout();
    GridLayout weeklyGridLayout = new GridLayout();
    GridLayout monthlyGridLayout = new GridLayout();
    GridLayout quarterGridLayout = new GridLayout();
    GridBagLayout yearlyGridLayout = new GridBagLayout();
    /**
     * Shared by the monthly and quarterly screens. A Swing component has only one parent, so
     * showSchedulePanel moves this single instance into whichever of the two panels is shown.
     */
    MonthlyDaySelector monthlyOptions = new MonthlyDaySelector(weekOrdinals, weekdays);

    /**
     * initComponents runs first because initValues sets models and selections on the components it
     * lays out. An exception in either step is printed and leaves the panel partly built.
     */
    private RetentionPolicyPanel() {
        super();
        try {
            initComponents();
            initValues();
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Creates the panel for the given policy, or for a new one when the policy is null.
     * @param docTitle Creation time of the backup set in milliseconds, as text.
     * @param existingPolicies Policies whose names may not be reused.
     */
    public RetentionPolicyPanel(ScheduleSettings policy,
                                EventDispatcher6 listener,
                                String docTitle,
                                ArrayList existingPolicies) {
        // Order matters here. this() builds the form with its defaults, setExistingPolicies then
        // proposes a free name, and loadPolicy runs last so that an existing policy's own name
        // replaces that proposal.
        this();
        this.listener = listener;
        setExistingPolicies(docTitle, existingPolicies);
        if (policy != null) {
            this.policy = policy;
            loadPolicy(this.policy);
        } else {
            // A zero timestamp marks the policy as new, which is what makes buildPolicy check the
            // name for emptiness and duplicates.
            this.policy.setTimestamp(0);
        }
    }

    /**
     * Initializes GUI components of this panel.
     */
    private final void initComponents() {
        // Label on the left and the text field stretching over the remaining width, with an 8
        // pixel gap between them.
        namePanelLayout.setHgap(8);
        namePanel.setLayout(namePanelLayout);
        namePanel.setOpaque(false);
        namePanel.add(nameLabel, BorderLayout.WEST);
        namePanel.add(nameField, BorderLayout.CENTER);

        // Three columns by three rows hold the seven day check boxes, leaving the last two cells
        // empty.
        weeklyGridLayout.setColumns(3);
        weeklyGridLayout.setHgap(8);
        weeklyGridLayout.setRows(3);
        weeklyGridLayout.setVgap(2);
        weekdayPanel.setLayout(weeklyGridLayout);
        weekdayPanel.setOpaque(false);
        weekdayPanel.add(sundayBox);
        weekdayPanel.add(mondayBox);
        weekdayPanel.add(tuesdayBox);
        weekdayPanel.add(wednesdayBox);
        weekdayPanel.add(thursdayBox);
        weekdayPanel.add(fridayBox);
        weekdayPanel.add(saturdayBox);

        weeklyPanel.setLayout(weeklyLayout);
        weeklyPanel.setOpaque(false);
        weeklyPanel.add(weeklyLayout.NORTH, weeklyLabel);
        weeklyPanel.add(weeklyLayout.CENTER, weekdayPanel);

        monthlyPanel.setLayout(monthlyLayout);
        monthlyPanel.setOpaque(false);
        // monthlyOptions starts out here; showSchedulePanel moves it to the quarterly panel and
        // back as the frequency changes.
        monthlyPanel.add(monthlyLayout.NORTH, weeklyDaysLabel);
        monthlyPanel.add(monthlyLayout.CENTER, monthlyOptions);

        // Zero rows with one column makes GridLayout stack the radios in a single column, one row
        // per component.
        quarterGridLayout.setColumns(1);
        quarterGridLayout.setRows(0);
        quarterPanel.setLayout(quarterGridLayout);
        quarterPanel.setBorder(new EmptyBorder(2, 20, 10, 20));
        quarterPanel.setOpaque(false);
        quarterPanel.add(quarterJanRadio);
        quarterPanel.add(quarterFebRadio);
        quarterPanel.add(quarterMarRadio);
        quarterGroup.add(quarterJanRadio);
        quarterGroup.add(quarterFebRadio);
        quarterGroup.add(quarterMarRadio);

        // The quarter radios sit in the month section; when the quarterly screen is shown,
        // showSchedulePanel adds the shared monthlyOptions below them.
        monthSection.setLayout(monthLayout);
        monthSection.add(monthLayout.NORTH, quarterPanel);
        quarterlyLayout.setVgap(2);
        quarterlyPanel.setLayout(quarterlyLayout);
        quarterlyPanel.setOpaque(false);
        quarterlyPanel.add(quarterlyLayout.NORTH, monthlyLabel);
        quarterlyPanel.add(quarterlyLayout.CENTER, monthSection);

    //  --- yearly schedule parts ---
        yearField.setColumns(4);
        alignLayout1.setAlignment(FlowLayout.LEFT);
        alignLayout1.setHgap(4);
        alignLayout1.setVgap(0);
        exactDatePanel.setLayout(alignLayout1);
        exactDatePanel.setOpaque(false);
        exactDatePanel.add(dateLabel);
        exactDatePanel.add(monthCombo);
        exactDatePanel.add(dateSeparatorLabel);
        exactDatePanel.add(dayCombo);

        alignLayout2.setAlignment(FlowLayout.LEFT);
        alignLayout2.setHgap(4);
        alignLayout2.setVgap(0);
        monthPanel.setLayout(alignLayout2);
        monthPanel.setOpaque(false);
        monthPanel.add(monthLabel);
        monthPanel.add(monthOfWeekCombo);

        alignLayout3.setAlignment(FlowLayout.LEFT);
        alignLayout3.setHgap(4);
        alignLayout3.setVgap(0);
        weekOfMonthPanel.setLayout(alignLayout3);
        weekOfMonthPanel.setOpaque(false);
        weekOfMonthPanel.add(weekOrdinalCombo);
        weekOfMonthPanel.add(weekdayOrdinalCombo);

        alignLayout4.setAlignment(FlowLayout.LEFT);
        alignLayout4.setHgap(4);
        alignLayout4.setVgap(0);
        weekOfYearPanel.setLayout(alignLayout4);
        weekOfYearPanel.setOpaque(false);
        weekOfYearPanel.add(weekLabel);
        weekOfYearPanel.add(weekOfYearCombo);

        alignLayout5.setAlignment(FlowLayout.LEFT);
        alignLayout5.setHgap(4);
        alignLayout5.setVgap(0);
        dayOfWeekPanel.setLayout(alignLayout5);
        dayOfWeekPanel.setOpaque(false);
        dayOfWeekPanel.add(dayOfWeekLabel);
        dayOfWeekPanel.add(dayOfWeekCombo);

        // Putting the radios in one group keeps only one yearly date style selected, which
        // updateEnabledStates relies on.
        yearlyGroup.add(exactDateRadio);
        yearlyGroup.add(weekOfMonthRadio);
        yearlyGroup.add(weekOfYearRadio);

        yearlyDetailPanel.setLayout(yearlyGridLayout);
        yearlyDetailPanel.setOpaque(false);
        // Column 0 holds the radios and column 1 their fields. The week-of-month fields take rows
        // 1 and 2, with its radio on row 1 only.
        yearlyDetailPanel.add(exactDateRadio,
                              new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                     GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        yearlyDetailPanel.add(exactDatePanel,
                              new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        yearlyDetailPanel.add(weekOfMonthRadio,
                              new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                                     GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        yearlyDetailPanel.add(monthPanel,
                              new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        yearlyDetailPanel.add(weekOfMonthPanel,
                              new GridBagConstraints(1, 2, 1, 1, 0, 0,
                                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        yearlyDetailPanel.add(weekOfYearRadio,
                              new GridBagConstraints(0, 3, 1, 1, 0, 0,
                                                     GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        yearlyDetailPanel.add(weekOfYearPanel,
                              new GridBagConstraints(1, 3, 1, 1, 0, 0,
                                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                     new Insets(0, 0, 2, 0), 0, 0));
        // Only this last cell gets weight and BOTH fill, so it absorbs the extra space and the
        // rows above stay packed at the top left.
        yearlyDetailPanel.add(dayOfWeekPanel,
                              new GridBagConstraints(1, 4, 1, 1, 1, 1,
                                                     GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 0, 0), 0, 0));

        yearlyLayout.setVgap(2);
        yearlyPanel.setLayout(yearlyLayout);
        yearlyPanel.setOpaque(false);
        yearlyPanel.add(yearlyLayout.NORTH, yearlyLabel);
        // yearlyDetailPanel starts here. showSchedulePanel moves it to customPanel for the custom
        // type, which adds a year field above the same date choices.
        yearlyPanel.add(yearlyLayout.CENTER, yearlyDetailPanel);

    //  --- custom schedule parts ---
        yearLayout.setAlignment(FlowLayout.LEFT);
        yearLayout.setHgap(0);
        yearLayout.setVgap(0);

        yearPanel.setLayout(yearLayout);
        yearPanel.setOpaque(false);
        yearPanel.add(yearLabel);
        yearPanel.add(spacer);
        yearPanel.add(yearField);

        monthlyGridLayout.setColumns(1);
        monthlyGridLayout.setRows(0);
        yearlyDatePanel.setLayout(monthlyGridLayout);
        yearlyDatePanel.setOpaque(false);
        yearlyDatePanel.add(yearlyOnlyLabel);
        yearlyDatePanel.add(yearPanel);

        customLayout.setVgap(2);
        customPanel.setLayout(customLayout);
        customPanel.setOpaque(false);
        // Only the year row is placed now; showSchedulePanel adds the shared yearly detail panel
        // to the center later.
        customPanel.add(customLayout.NORTH, yearlyDatePanel);

    //  ---------- complete schedular ----------
        typeSelectorPanel.setLayout(typeSelectorLayout);
        typeSelectorPanel.setBorder(sectionBorder);
        typeSelectorPanel.setOpaque(false);
        typeSelectorPanel.add(typeSelectorLayout.EAST, scheduleTypeCombo);

        optionPanel.setLayout(optionLayout);
        optionPanel.setOpaque(false);

        centerPanel.setLayout(centerLayout);
        centerPanel.setBorder(new EmptyBorder(2, 20, 10, 20));
        centerPanel.setOpaque(false);

        // optionPanel, below the type combo, is emptied and refilled by showSchedulePanel each
        // time the frequency changes.
        centerPanel.add(centerLayout.NORTH, typeSelectorPanel);
        centerPanel.add(centerLayout.CENTER, optionPanel);

        typeSection.setLayout(typeLayout);
        typeSection.add(typeLayout.NORTH, centerPanel);

        copiesCombo.setEditable(true);
        copiesLayout.setHgap(8);
        copiesPanel.setLayout(copiesLayout);
        copiesPanel.setOpaque(false);
        copiesPanel.add(copiesLayout.WEST, copiesLabel);
        copiesPanel.add(copiesLayout.CENTER, copiesCombo);

        // Name on top, type section in the middle and copies at the bottom; showSchedulePanel
        // hides the bottom row for the custom type.
        mainLayout.setVgap(2);
        this.setLayout(mainLayout);
        this.add(mainLayout.NORTH, namePanel);
        this.add(mainLayout.CENTER, typeSection);
        this.add(mainLayout.SOUTH, copiesPanel);
    }

    /**
     * Fills the combo boxes, adds the listeners and sets the default selections.
     */
    private final void initValues() {
    // Schedule Settings
        scheduleTypeCombo.setModel(new DefaultComboBoxModel(scheduleTypes));
        // A DefaultComboBoxModel built from a non-empty array already selects its first item.
        // setSelectedIndex(0) therefore changes nothing and fires no item event, so
        // showSchedulePanel is called directly to show the daily option.
        scheduleTypeCombo.addItemListener(new ComboSelectionListener(this));
        scheduleTypeCombo.setSelectedIndex(0);
        showSchedulePanel("DAILY");

        // Preset counts; the combo is editable, so other values can still be typed.
        copiesCombo.addItem("1");
        copiesCombo.addItem("2");
        copiesCombo.addItem("3");
        copiesCombo.addItem("4");
        copiesCombo.addItem("5");
        copiesCombo.addItem("6");
        copiesCombo.addItem("7");
        copiesCombo.addItem("8");
        copiesCombo.addItem("9");
        copiesCombo.addItem("10");
        copiesCombo.addItem("14");
        copiesCombo.addItem("21");
        copiesCombo.addItem("28");
        copiesCombo.addItem("100");
        copiesCombo.addItem("365");

        // Default count for a new policy; loadPolicy replaces it with the stored count.
        copiesCombo.setSelectedItem("7");

        // Defaults for a new policy: Saturday for the weekly type and the
        // January-April-July-October quarter pattern.
        saturdayBox.setSelected(true);
        quarterJanRadio.setSelected(true);
        months = IntegerChoice.createPaddedRange(1, 12);
        monthCombo.setModel(new DefaultComboBoxModel(months));
        daysOfMonth = IntegerChoice.createPaddedRange(1, 31);
        dayCombo.setModel(new DefaultComboBoxModel(daysOfMonth));
        monthOfWeekCombo.setModel(new DefaultComboBoxModel(monthNames));
        weekOrdinalCombo.setModel(new DefaultComboBoxModel(weekOrdinalItems));
        weekdayOrdinalCombo.setModel(new DefaultComboBoxModel(weekdayItems));
        // Weeks 1 to 54. Index 53, the 54th entry, is relabeled LAST, which matches the clamp to
        // 54 in loadYearlyOptions.
        weeksOfYear = IntegerChoice.createRange(1, 54, false);
        weeksOfYear[53].setLabel(Messages.UI.getString("LAST"));
        weekOfYearCombo.setModel(new DefaultComboBoxModel(weeksOfYear));
        dayOfWeekCombo.setModel(new DefaultComboBoxModel(shortWeekdayItems));
        // The listeners are attached before exactDateRadio is selected, so that first selection
        // reaches ExactDateListener.
        exactDateRadio.addItemListener(new ExactDateListener(this));
        weekOfMonthRadio.addItemListener(new ItemSelectListener3(this));
        weekOfYearRadio.addItemListener(new ItemSelectListener2(this));
        exactDateRadio.setSelected(true);
        // The document is installed before the text is set, so the default year also goes through
        // DigitsDocument. The year comes from calendar, which still holds the current time here
        // because setExistingPolicies runs after initValues.
        yearField.setDocument(new DigitsDocument(this));
        yearField.setText(Integer.toString(calendar.get(Calendar.YEAR)));
    }

    //  --- general schedule screens ---
    /**
     * Determines if entire panel is valid.
     * @return Flag indicating validity of data in the GUI.
     */
    protected final boolean canCommit() {
        // Returns true unconditionally; the actual checks happen in buildPolicy and the save
        // methods it calls.
        return true;
    }

    /**
     * Sets the backup set creation time used for the date checks, collects the names of the
     * existing policies and proposes an unused name for the new one.
     */
    private final void setExistingPolicies(String uniqueStamp,
                                           ArrayList existingPolicies) {
    // update calendar
        try {
            // The stamp is read as epoch milliseconds. If it is null or not a number, the
            // exception is ignored and calendar keeps the current time, so the later date checks
            // compare against today.
            long t = Long.parseLong(uniqueStamp);
            calendar.setTime(new Date(t));
        } catch(Exception e) {
        // ignore
        }

        // A null list also skips the name proposal below, so the name field keeps whatever it
        // held.
        if (existingPolicies == null) return;

        for (int i = 0; i < existingPolicies.size(); i++) {
            // Each element is cast to ScheduleSettings, so any other element type throws here.
            existingNames.add(((ScheduleSettings) existingPolicies.get(i)).getName());
        }

        // Tries the suffixes 1, 2, 3 and so on after the localized RETENTION_POLICY text until a
        // name is free. For example, with the -1 and -2 names already taken, the loop stops at
        // counter 3 and proposes the -3 name.
        int counter = 0;
        String nsuffix = "";
        do {
            counter = counter + 1;
            nsuffix = Messages.UI.getString("RETENTION_POLICY") + "-" +
                      Integer.toString(counter);
        } while (existingNames.contains(nsuffix));
        nameField.setText(nsuffix);
    }

    /**
     * Loads schedule settings onto the user intreface.
     * @param policy The schedule session object containing the settings which defines how the
     * schedule is to be performed.
     */
    protected final void loadPolicy(ScheduleSettings policy) {
        // A null policy leaves both the form and the edited object unchanged.
        if (policy == null) return;
        this.policy = policy;
        nameField.setText(policy.getName());

        // Each branch selects the frequency in the combo and then fills that frequency's widgets.
        // An unrecognized frequency leaves the combo as it was, but the name and copy count are
        // still loaded.
        String frequency = policy.getFrequency();
        if ("DAILY".equals(frequency)) {
            int index = ScheduleTypeItem.indexOf(scheduleTypes,
                                                                frequency);
            scheduleTypeCombo.setSelectedIndex(index);
        } else if ("WEEKLY".equals(frequency)) {
            int index = ScheduleTypeItem.indexOf(scheduleTypes,
                                                                frequency);
            scheduleTypeCombo.setSelectedIndex(index);
            loadWeeklyDays();
        } else if ("MONTHLY".equals(frequency)) {
            int index = ScheduleTypeItem.indexOf(scheduleTypes,
                                                                frequency);
            scheduleTypeCombo.setSelectedIndex(index);
            loadMonthlyOptions();
        } else if ("QUARTERLY".equals(frequency)) {
            int index = ScheduleTypeItem.indexOf(scheduleTypes,
                                                                frequency);
            scheduleTypeCombo.setSelectedIndex(index);
            loadQuarterlyOptions();
        } else if ("YEARLY".equals(frequency)) {
            int index = ScheduleTypeItem.indexOf(scheduleTypes,
                                                                frequency);
            scheduleTypeCombo.setSelectedIndex(index);
            loadYearlyOptions();
        } else if ("CUSTOM".equals(frequency)) {
            int index = ScheduleTypeItem.indexOf(scheduleTypes,
                                                                frequency);
            scheduleTypeCombo.setSelectedIndex(index);
            loadCustomOptions();
        }

        copiesCombo.setSelectedItem(Integer.toString(policy.getRetentionCount()));

        // listener is used without a null check, so the constructor assigns it before calling
        // loadPolicy. It is notified after every field has been loaded.
        listener.fireStarted(null);
    }

    //  --- weekly schedule screens ---
    protected final void loadWeeklyDays() {
        // Copies the seven day flags one to one; saveWeeklyDays writes them back the same way.
        sundayBox.setSelected(policy.isSunday());
        mondayBox.setSelected(policy.isMonday());
        tuesdayBox.setSelected(policy.isTuesday());
        wednesdayBox.setSelected(policy.isWednesday());
        thursdayBox.setSelected(policy.isThursday());
        fridayBox.setSelected(policy.isFriday());
        saturdayBox.setSelected(policy.isSaturday());
    }

    //  --- monthly schedule screens ---
    protected final void loadMonthlyOptions() {
        // The policy month field holds a day of the month in EXACT mode and a weekday code
        // otherwise, while the day field holds the week ordinal. Values below 1 become 1.
        int n = policy.getMonth();
        if (n < 1) n = 1;
        if ("EXACT".equals(policy.getStartTime())) {
            if (n > 32) n = 32;
            monthlyOptions.setExactDay(n);
        } else {
            // An exact day of zero tells MonthlyDaySelector to use the ordinal and weekday
            // choices, the same value saveMonthlyOptions tests for. For example, day 6 and month 8
            // select the LAST ordinal and the WEEKDAY entry.
            monthlyOptions.setExactDay(0);
            int n1 = policy.getDay();
            if (n1 < 1) n1 = 1;
            if (n1 > 6) n1 = 6;
            monthlyOptions.setWeekOrdinal(Integer.toString(n1));
            if (n > 9) n = 9;
            monthlyOptions.setWeekday(Integer.toString(n));
        }
    }

    //  --- quarterly schedule screens ---
    protected final void loadQuarterlyOptions() {
        // The hour field holds the quarter pattern written by saveQuarterlyOptions: 3 and 2 pick
        // the March and February radios, and any other value picks January.
        int n = policy.getHour();
        if (n == 3) {
            quarterMarRadio.setSelected(true);
        } else if (n == 2) {
            quarterFebRadio.setSelected(true);
        } else {
            quarterJanRadio.setSelected(true);
        }
        // Quarterly policies also carry the monthly day choice in the month and day fields.
        loadMonthlyOptions();
    }

    //  --- yearly schedule screens ---
    protected final void loadYearlyOptions() {
        // Field meanings depend on startTime: hour is the month of the year, month is a day of the
        // month or a weekday code, and day is a week ordinal or the week of the year. Each value
        // is raised to at least 1 and capped before being used as an index of value minus 1.
        int n = policy.getMonth();
        if (n < 1) n = 1;
        int n1 = policy.getDay();
        if (n1 < 1) n1 = 1;
        int n2 = policy.getHour();
        if (n2 < 1) n2 = 1;
        if (n2 > 12) n2 = 12;
        String s = policy.getStartTime();

        if ("EXACT".equals(s)) {
            exactDateRadio.setSelected(true);
            // Example: hour 12 and month 25 select index 11 and index 24, the twelfth month and
            // day 25.
            monthCombo.setSelectedIndex(n2 - 1);
            if (n > 32) n = 32;
            dayCombo.setSelectedIndex(n - 1);
        } else if ("WEEK_OF_MONTH".equals(s)) {
            weekOfMonthRadio.setSelected(true);
            monthOfWeekCombo.setSelectedIndex(n2 - 1);
            if (n1 > 6) n1 = 6;
            weekOrdinalCombo.setSelectedIndex(n1 - 1);
            if (n > 9) n = 9;
            weekdayOrdinalCombo.setSelectedIndex(n - 1);
        } else {
            weekOfYearRadio.setSelected(true);
            if (n1 > 54) n1 = 54;
            weekOfYearCombo.setSelectedIndex(n1 - 1);
            if (n > 7) n = 7;
            dayOfWeekCombo.setSelectedIndex(n - 1);
        }
    }

    //  --- custom schedule screens ---
    protected final void loadCustomOptions() {
        // Custom policies store the yearly date fields plus a year, so only the year is set here
        // and the yearly loader does the rest.
        yearField.setText(Integer.toString(policy.getYear()));
        loadYearlyOptions();
    }

    //  --- general schedule screens ---
    /**
     * Displays a panel of options to specify the schedule settings given the frequency type
     * specified.
     */
    protected final void showSchedulePanel(String type) {
        // The old option panel is cleared first, so only the component picked below is shown; an
        // unknown type leaves it empty.
        JComponent comp = null;

        optionPanel.removeAll();

        if ("DAILY".equals(type)) {
            comp = dailyLabel;
            copiesPanel.setVisible(true);
        }
        else if ("WEEKLY".equals(type)) {
            comp = weeklyPanel;
            copiesPanel.setVisible(true);
        }
        else if ("MONTHLY".equals(type)) {
            // monthlyOptions is taken out of the quarterly panel before being added here, so it
            // has a single parent and appears in the visible panel.
            quarterlyPanel.remove(monthlyOptions);
            monthlyPanel.add(monthlyLayout.CENTER, monthlyOptions);
            comp = monthlyPanel;
            copiesPanel.setVisible(true);
        }
        else if ("QUARTERLY".equals(type)) {
            // For quarterly schedules it goes to the south of the quarterly panel, below the
            // quarter radios.
            monthlyPanel.remove(monthlyOptions);
            quarterlyPanel.add(quarterlyLayout.SOUTH, monthlyOptions);
            comp = quarterlyPanel;
            copiesPanel.setVisible(true);
        }
        else if ("YEARLY".equals(type)) {
            // yearlyDetailPanel is shared with the custom screen and is moved between the two
            // panels in the same way.
            customPanel.remove(yearlyDetailPanel);
            yearlyPanel.add(yearlyLayout.CENTER, yearlyDetailPanel);
            comp = yearlyPanel;
            copiesPanel.setVisible(true);
        }
        else if ("CUSTOM".equals(type)) {
            yearlyPanel.remove(yearlyDetailPanel);
            customPanel.add(customLayout.CENTER, yearlyDetailPanel);
            comp = customPanel;
            // The custom screen hides the copies row; every other type shows it.
            copiesPanel.setVisible(false);
        }
        if (comp != null) optionPanel.add(optionLayout.NORTH, comp);
    }

    /**
     * Set enabled states of yearly schedule components. Depends on what type of date
     * selected by the user.
     * Must be called everytime a radio button is selected for yearly schedules.
     */
    protected final void updateEnabledStates() {
        // Each of the three field groups is enabled only while its own radio is selected. For
        // example, with week of month selected, the month label, the month combo and both ordinal
        // combos are enabled, and the other two groups are disabled.
        boolean flag = exactDateRadio.isSelected();
        dateLabel.setEnabled(flag);
        monthCombo.setEnabled(flag);
        dateSeparatorLabel.setEnabled(flag);
        dayCombo.setEnabled(flag);

        flag = weekOfMonthRadio.isSelected();
        monthLabel.setEnabled(flag);
        monthOfWeekCombo.setEnabled(flag);
        weekOrdinalCombo.setEnabled(flag);
        weekdayOrdinalCombo.setEnabled(flag);

        flag = weekOfYearRadio.isSelected();
        weekLabel.setEnabled(flag);
        weekOfYearCombo.setEnabled(flag);
        dayOfWeekLabel.setEnabled(flag);
        dayOfWeekCombo.setEnabled(flag);
    }

    //  --- save policies for policy objects ---
    /**
     * Displays the error message passed in as a parameter by the calling method.
     */
    private final void showError(String message) {
        // getTopLevelAncestor returns null while the panel is not in a window. In that case, or
        // under any other window type, no dialog is shown, though callers still return their
        // failure value.
        Container cont = getTopLevelAncestor();
        if (cont instanceof Dialog) {
            new MessageDialog((Dialog) cont, message,
                              0).setVisible(true);
        } else if (cont instanceof Frame) {
            new MessageDialog((Frame) cont, message,
                              0).setVisible(true);
        }
    }

    /**
     * Saves configured settings into the reference object.
     *
     * @return The schedule session object updated with the user given settings.
     */
    public final ScheduleSettings buildPolicy() {
        // Returns null after showing an error when a check fails. If a yearly or custom check
        // fails, the name, frequency and some date fields have already been written into policy by
        // then.
        String name = nameField.getText();

        // Only new policies, marked by a zero timestamp, are checked for an empty or already used
        // name; an existing policy can be saved under any name.
        if (policy.getTimestamp() == 0) {
            if ("".equals(name)) {
                showError(Messages.UI.getString("INVALID_NAME"));
                return null;
            } else if (existingNames.contains(name)) {
                showError(Messages.UI.getString("NAME_ALREADY_EXISTS"));
                return null;
            }
        }

        policy.setName(name);

        // The selected item's value string chooses which save method runs; DAILY needs nothing
        // beyond the shared name and copy count.
        Object obj = scheduleTypeCombo.getSelectedItem();
        if (obj instanceof ScheduleTypeItem) {
            String frequency = ((ScheduleTypeItem) obj).getValue();
            policy.setFrequency(frequency);

            if ("WEEKLY".equals(frequency)) {
                saveWeeklyDays();
            } else if ("MONTHLY".equals(frequency)) {
                saveMonthlyOptions();
            } else if ("QUARTERLY".equals(frequency)) {
                saveQuarterlyOptions();
            } else if ("YEARLY".equals(frequency)) {
                // Passing -1 means no year. The yearly save records the choices and checks only
                // the range of a February day.
                if (!saveYearlyOptions(-1)) {
                // invalid day of February
                    return null;
                }
            } else if ("CUSTOM".equals(frequency)) {
                if (!saveCustomOptions()) {
                // error in custom year or invalid date on schedule
                    return null;
                }
            }
        }

        try {
            // The editor text is read rather than the selected item, so a typed value counts; for
            // example, " 14 " trims to 14. Text that is not an integer leaves the previous count
            // unchanged.
            String n = copiesCombo.getEditor().getItem().toString().trim();
            int n2 = Integer.parseInt(n);

            policy.setRetentionCount(n2);
        } catch(Exception ex) { }

        return policy;
    }

    /**
     * Saves weekly schedule settings into the current schedule object.
     */
    protected final void saveWeeklyDays() {
        policy.setSunday(sundayBox.isSelected());
        policy.setMonday(mondayBox.isSelected());
        policy.setTuesday(tuesdayBox.isSelected());
        policy.setWednesday(wednesdayBox.isSelected());
        policy.setThursday(thursdayBox.isSelected());
        policy.setFriday(fridayBox.isSelected());
        policy.setSaturday(saturdayBox.isSelected());
    }

    //  --- monthly schedule screens ---
    protected final void saveMonthlyOptions() {
        // An exact day of 0 means the week-of-month choice is active.
        int n = monthlyOptions.getExactDay();
        if (n == 0) {
        // on the nth occurrence of this day type
            policy.setStartTime("WEEK_OF_MONTH");
            String s = monthlyOptions.getWeekOrdinal();
            // An empty or non-numeric value leaves the existing day or month field unchanged.
            if (s != null && !"".equals(s)) {
                try {
                    n = Integer.parseInt(s);
                    policy.setDay(n);
                } catch(NumberFormatException nfe) { }
            }
            s = monthlyOptions.getWeekday();
            if (s != null && !"".equals(s)) {
                try {
                    n = Integer.parseInt(s);
                    policy.setMonth(n);
                } catch(NumberFormatException nfe) { }
            }
        } else {
        // on a specific day
            policy.setStartTime("EXACT");
            // In EXACT mode the month field carries the day of the month, as loadMonthlyOptions
            // expects.
            policy.setMonth(n);
        }
    }

    //  --- quarterly schedule screens ---
    protected final void saveQuarterlyOptions() {
        // January is the fallback when neither other radio is selected. The 1, 2 or 3 is stored in
        // the hour field and read back by loadQuarterlyOptions.
        int n = 1;
        if (quarterMarRadio.isSelected()) {
            n = 3;
        } else if (quarterFebRadio.isSelected()) {
            n = 2;
        }
        policy.setHour(n);

        saveMonthlyOptions();
    }

    //  --- yearly schedule screens ---
    protected final boolean saveYearlyOptions(int year) {
        // year is -1 for the yearly type, which only records the choices. For the custom type it
        // is a real year, and the method also checks that the date exists and is not before the
        // backup set creation day. Returns false after showing an error, true otherwise.
        Object tmp = null;
        Object tmp2 = null;
        int n = 1, n2 = 1;
        Calendar cal = null;

        if (exactDateRadio.isSelected()) {
            policy.setStartTime("EXACT");
            Object obj = monthCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n2 = ((IntegerChoice) obj).getValue();
                policy.setHour(n2);
            }
            // 32 marks that no day item was selected; the February check below lets it through.
            n = 32;
            obj = dayCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n = ((IntegerChoice) obj).getValue();
                policy.setMonth(n);
            }

        // without a year, a February date is only checked for its range
            if (year == -1 && n2 == 2) {
                // Example: February 30 gives n 30, which is above 29, and fails. February 29
                // passes, as no year is known to rule it out.
                if (n < 1 ||(n != 32 && n > 29)) {
                    showError(Messages.UI.getString("INVALID_DATE"));
                    return false;
                }
                return true;
            }

            // Other months, and any month with a custom year, go through DateUtil. A null result
            // is reported as an invalid date below.
            cal = DateUtil.getExactDate(year, n2, n);
        } else if (weekOfMonthRadio.isSelected()) {
            policy.setStartTime("WEEK_OF_MONTH");
            Object obj = monthOfWeekCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n2 = ((IntegerChoice) obj).getValue();
                policy.setHour(n2);
            }
            // The defaults 6 and 9 apply when a combo holds no IntegerChoice.
            int n3 = 6;
            obj = weekOrdinalCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n3 = ((IntegerChoice) obj).getValue();
                policy.setDay(n3);
            }
            n = 9;
            obj = weekdayOrdinalCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n = ((IntegerChoice) obj).getValue();
                policy.setMonth(n);
            }

            // Without a year, the week-based choices are saved without any check.
            if (year == -1) {
                return true;
            }
            cal = DateUtil.getWeekOfMonthDate(year, n2, n3, n);
        } else {
            policy.setStartTime("WEEK_OF_YEAR");
            // The defaults 2 and 1 apply when a combo holds no IntegerChoice.
            int n3 = 2;
            Object obj = weekOfYearCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n3 = ((IntegerChoice) obj).getValue();
                policy.setDay(n3);
            }
            n = 1;
            obj = dayOfWeekCombo.getSelectedItem();
            if (obj instanceof IntegerChoice) {
                n = ((IntegerChoice) obj).getValue();
                policy.setMonth(n);
            }

            if (year == -1) {
                return true;
            }
            cal = DateUtil.getWeekOfYearDate(year, n3, n);
        }

        // A null Calendar from DateUtil is the only signal of an impossible date here.
        if (cal == null) {
        // show a message that the date is invalid
            showError(Messages.UI.getString("INVALID_DATE"));
            return false;
        }

        // Reached with year -1 only for an exact date outside February; the other -1 cases have
        // already returned.
        if (year == -1) {
        // no custom year to check for
            return true;
        }

    // check for date prior to creation date of the backup set
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Both calendars were cut to midnight above, so only the day counts. A date on the
        // creation day itself equals the creation value and passes, and only earlier days fail.
        // The truncation also changes the time of day held in calendar.
        if (cal.getTime().getTime() < calendar.getTime().getTime()) {
            showError(Messages.UI.getString("DATE_CANNOT_BE_PRIOR_TO_BACKUP_SET_CREATION"));
            return false;
        }

        return true;
    }

    //  --- custom schedule screens ---
    protected final boolean saveCustomOptions() {
        // An empty or non-numeric year field makes parseInt throw, and this is reported as an
        // invalid year.
        int year = -1;
        try {
            year = Integer.parseInt(yearField.getText().trim());
        } catch(Exception ex) {
            showError(Messages.UI.getString("INVALID_YEAR"));
            return false;
        }

    // check if year is prior to backup set creation.
        int n = calendar.get(Calendar.YEAR);
        // A year before the creation year fails here. The creation year itself passes and is then
        // checked day by day in saveYearlyOptions.
        if (year < n) {
            showError(Messages.UI.getString("DATE_CANNOT_BE_PRIOR_TO_BACKUP_SET_CREATION"));
            return false;
        }

        // The year is written before the date check, so a failing check still leaves it in policy.
        policy.setYear(year);

        return saveYearlyOptions(year);
    }

    /**
     * Static accessor that lets other classes in this package read a given panel's private
     * listener.
     */
    static final EventDispatcher6 getListener(RetentionPolicyPanel panel) { return panel.listener; }
}
