/*
 * Swing panel for choosing a recurrence: either a numbered day of the month, or an ordinal with a
 * weekday, such as the last Friday. Two radio buttons in a ButtonGroup switch between the two
 * rows, and an item listener on the monthly radio enables one row's fields and disables the
 * other's. Getters and setters convert between the widgets and plain values: day 0 stands for the
 * weekly mode, and ordinals and weekdays are identified by their NamedValue names instead of their
 * localized labels.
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
import com.ixdaria.afc.ui.JIxdariaComboBox;

public class RecurrencePanel extends JPanel
{
    /**
     * Each entry pairs a fixed name, which getOrdinal returns and setOrdinal looks up, with a
     * localized label for display.
     */
    protected NamedValue[] ordinals = {
        new NamedValue( "First", Messages.res.getMessage( "FIRST")),
        new NamedValue( "Second", Messages.res.getMessage( "SECOND2")),
        new NamedValue( "Third", Messages.res.getMessage( "THIRD")),
        new NamedValue( "Fourth", Messages.res.getMessage( "FOURTH")),
        new NamedValue( "Last", Messages.res.getMessage( "LAST"))
    };

    /**
     * Besides the seven days, this list also offers "Weekday" and "Weekend" as choices.
     */
    protected NamedValue[] weekdays = {
        new NamedValue( "Sunday", Messages.res.getMessage( "SUNDAY")),
        new NamedValue( "Monday", Messages.res.getMessage( "MONDAY")),
        new NamedValue( "Tuesday", Messages.res.getMessage( "TUESDAY")),
        new NamedValue( "Wednesday", Messages.res.getMessage( "WEDNESDAY")),
        new NamedValue( "Thursday", Messages.res.getMessage( "THURSDAY")),
        new NamedValue( "Friday", Messages.res.getMessage( "FRIDAY")),
        new NamedValue( "Saturday", Messages.res.getMessage( "SATURDAY")),
        new NamedValue( "Weekday", Messages.res.getMessage( "WEEKDAY")),
        new NamedValue( "Weekend", Messages.res.getMessage( "WEEKEND"))
    };
    protected boolean monthlyMode;
    /**
     * Zero rows and one column make every added row stack vertically, with a 2-pixel gap between
     * rows.
     */
    GridLayout rowLayout;
    ButtonGroup modeGroup;
    protected JPanel monthlyRow;
    FlowLayout monthlyRowLayout;
    ThemedRadioButton monthlyRadio;
    JIxdariaLabel dayLabel;
    LevelComboBox dayOfMonthField;
    JPanel weeklyRow;
    FlowLayout weeklyRowLayout;
    protected ThemedRadioButton weeklyRadio;
    JIxdariaComboBox ordinalCombo;
    JIxdariaComboBox weekdayCombo;


    public RecurrencePanel()
    {
    	this.monthlyMode = true;
    	this.rowLayout = new GridLayout( 0, 1, 0, 2);
    	this.modeGroup = new ButtonGroup();
    	this.monthlyRow = new JPanel();
    	// Alignment 0 is FlowLayout.LEFT, with a 4-pixel horizontal gap and no vertical gap.
    	this.monthlyRowLayout = new FlowLayout( 0, 4, 0);
    	this.monthlyRadio = new ThemedRadioButton();
    	this.dayLabel = new JIxdariaLabel(new StringBuffer().append( Messages.res.getMessage( "MONTHLY_DAY")).append( " :").toString());
    	this.dayOfMonthField = new LevelComboBox();
    	this.weeklyRow = new JPanel();
    	this.weeklyRowLayout = new FlowLayout( 0, 4, 0);
    	this.weeklyRadio = new ThemedRadioButton();
    	this.ordinalCombo = new JIxdariaComboBox();
    	this.weekdayCombo = new JIxdariaComboBox();
        initUi();
    }


    /**
     * Field initializers build the default arrays first; the caller's arrays replace them before
     * initUi, so the combo boxes show the arrays passed in.
     */
    public RecurrencePanel(NamedValue[] ordinals, NamedValue[] weekdays)
    {
    	this.monthlyMode = true;
    	this.rowLayout = new GridLayout( 0, 1, 0, 2);
    	this.modeGroup = new ButtonGroup();
    	this.monthlyRow = new JPanel();
    	this.monthlyRowLayout = new FlowLayout( 0, 4, 0);
    	this.monthlyRadio = new ThemedRadioButton();
    	this.dayLabel = new JIxdariaLabel(new StringBuffer().append( Messages.res.getMessage( "MONTHLY_DAY")).append( " :").toString());
    	this.dayOfMonthField = new LevelComboBox();
    	this.weeklyRow = new JPanel();
    	this.weeklyRowLayout = new FlowLayout( 0, 4, 0);
    	this.weeklyRadio = new ThemedRadioButton();
    	this.ordinalCombo = new JIxdariaComboBox();
    	this.weekdayCombo = new JIxdariaComboBox();
    	
    	this.ordinals = ordinals;
        this.weekdays = weekdays;
        initUi();
    }


    /**
     * A failure in one step is printed and skips the steps after it; if populateModels throws, for
     * example, no listener is added and the radios no longer switch the rows.
     */
    private final void initUi()
    {
        try
        {
            buildLayout();
            populateModels();
            addListeners();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    private final void buildLayout()
    {
        setLayout( this.rowLayout);

        this.monthlyRow.setLayout( this.monthlyRowLayout);
        this.weeklyRow.setLayout( this.weeklyRowLayout);
        // The -4 left and right insets cancel the 4-pixel gap that FlowLayout places before the
        // first component, so each row's radio lines up with the panel's edge.
        this.monthlyRow.setBorder( BorderFactory.createEmptyBorder( 0, -4, 0, -4));
        this.monthlyRow.setOpaque( false);
        this.weeklyRow.setBorder( BorderFactory.createEmptyBorder( 0, -4, 0, -4));
        this.weeklyRow.setOpaque( false);
        this.monthlyRadio.setSelected( true);

        // Disabled at the start to match the monthly radio being selected above.
        this.ordinalCombo.setEnabled( false);
        this.weekdayCombo.setEnabled( false);

        setOpaque( false);

        add( this.monthlyRow);
        this.monthlyRow.add( this.monthlyRadio);
        this.monthlyRow.add( this.dayLabel);
        this.monthlyRow.add( this.dayOfMonthField);
        
        add( this.weeklyRow);
        this.weeklyRow.add( this.weeklyRadio);
        this.weeklyRow.add( this.ordinalCombo);
        this.weeklyRow.add( this.weekdayCombo);
        
        this.modeGroup.add( this.monthlyRadio);
        this.modeGroup.add( this.weeklyRadio);
    } /* buildLayout */


    private final void populateModels()
    {
        this.ordinalCombo.setModel( new DefaultComboBoxModel<>( this.ordinals));
        this.weekdayCombo.setModel( new DefaultComboBoxModel<>( this.weekdays));
    }


    private final void addListeners()
    {
        // Only the monthly radio needs a listener, because selecting the weekly radio deselects it
        // through the ButtonGroup, which also fires an item event.
        this.monthlyRadio.addItemListener( new ItemChangeListener( this));
    }


    private final void onModeChanged(ItemEvent event)
    {
        if (event == null) return;
        // Any state other than SELECTED, that is DESELECTED, means the weekly row is active.
        if (event.getStateChange() == ItemEvent.SELECTED)
        {
            setMonthlyEnabled( true);
            setWeeklyEnabled( false);
        }
        else
        {
            setMonthlyEnabled( false);
            setWeeklyEnabled( true);
        }
    } /* onModeChanged */


    public final int getDayOfMonth()
    {
        // 0 marks the weekly mode; setDayOfMonth(0) selects the weekly radio, so getDayOfMonth
        // returns 0 again.
        if (this.weeklyRadio.isSelected()) return 0;
        return this.dayOfMonthField.getLevel();
    }


    public final void setDayOfMonth(int day)
    {
        // The day field is left untouched in this case, so a later switch back to monthly shows
        // the earlier day.
        if (day == 0)
        {
            this.weeklyRadio.setSelected( true);
            return;
        }
        this.monthlyRadio.setSelected( true);
        this.dayOfMonthField.setLevel( day);
    }


    public final String getWeekday()
    {
        Object selected = this.weekdayCombo.getSelectedItem();
        // Returns an empty string, not null, when no NamedValue is selected.
        if (!(selected instanceof NamedValue)) return "";
        return ((NamedValue)selected).getName();
    }


    public final void setWeekday(String name)
    {
        int index = 0;
        if (name != null)
        {
            index = NamedValue.indexOfName( this.weekdays, name);
            // A null or unknown name selects the first entry, which is "Sunday" in the default
            // list.
            if (index == -1) index = 0;
        }
        this.weekdayCombo.setSelectedIndex( index);
    }


    public final String getOrdinal()
    {
        Object selected = this.ordinalCombo.getSelectedItem();
        if (!(selected instanceof NamedValue)) return "";
        return ((NamedValue)selected).getName();
    }


    public final void setOrdinal(String name)
    {
        int index = 0;
        if (name != null)
        {
            index = NamedValue.indexOfName( this.ordinals, name);
            // As with weekdays, an unrecognized name falls back to the first entry, "First" in the
            // default list.
            if (index == -1) index = 0;
        }
        this.ordinalCombo.setSelectedIndex( index);
    }


    public final void setEnabled(boolean en)
    {
        super.setEnabled( en);
        // Re-enabling restores each row according to which radio is selected, so the inactive row
        // stays disabled.
        if (en)
        {
            this.monthlyRadio.setEnabled( true);
            setMonthlyEnabled( this.monthlyRadio.isSelected());
            this.weeklyRadio.setEnabled( true);
            setWeeklyEnabled( this.weeklyRadio.isSelected());
        }
        else
        {
            this.monthlyRadio.setEnabled( false);
            setMonthlyEnabled( false);
            this.weeklyRadio.setEnabled( false);
            setWeeklyEnabled( false);
        }
    }


    private final void setMonthlyEnabled(boolean en)
    {
        this.dayLabel.setEnabled( en);
        this.dayOfMonthField.setEnabled( en);
    }


    private final void setWeeklyEnabled(boolean en)
    {
        this.ordinalCombo.setEnabled( en);
        this.weekdayCombo.setEnabled( en);
    }

    /**
     * Gives code outside the class a way to call the private handler.
     */
    static final void dispatchModeChanged(RecurrencePanel panel, ItemEvent event)
    {
        panel.onModeChanged( event);
    }
}


/* RecurrencePanel.java */
