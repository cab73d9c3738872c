package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JDayOfMonthComboBox;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * <small>A panel to select the day of a monthly schedule, either as
 * a day of the month or as a day of a week in the month.</small>
 */
public class JMonthlyDayPanel
    extends JPanel
{

    /**
     * The first argument is the stored value, returned by getWeekOfMonth and matched by
     * setWeekOfMonth. The second is the localised label.
     */
    protected BackupEvent[] weekOfMonthItems =
        new BackupEvent[]
    {
        new BackupEvent("First", Messages.messages.getMessage("FIRST")),
        new BackupEvent("Second", Messages.messages.getMessage("SECOND2")),
        new BackupEvent("Third", Messages.messages.getMessage("THIRD")),
        new BackupEvent("Fourth", Messages.messages.getMessage("FOURTH")),
        new BackupEvent("Last", Messages.messages.getMessage("LAST"))};

    protected BackupEvent[] dayOfWeekItems
        = new BackupEvent[]
        {
        new BackupEvent("Sunday", Messages.messages.getMessage("SUNDAY")),
        new BackupEvent("Monday", Messages.messages.getMessage("MONDAY")),
        new BackupEvent("Tuesday", Messages.messages.getMessage("TUESDAY")),
        new BackupEvent("Wednesday", Messages.messages.getMessage("WEDNESDAY")),
        new BackupEvent("Thursday", Messages.messages.getMessage("THURSDAY")),
        new BackupEvent("Friday", Messages.messages.getMessage("FRIDAY")),
        new BackupEvent("Saturday", Messages.messages.getMessage("SATURDAY")),
        new BackupEvent("Weekday", Messages.messages.getMessage("WEEKDAY")),
        new BackupEvent("Weekend", Messages.messages.getMessage("WEEKEND"))};
        
    protected boolean dayOfMonthAllowed = true;

    /**
     * Combined with the enabled state. The combos accept input only when both are true.
     */
    protected boolean editable = true;

    GridLayout thisGridLayout = new GridLayout(0, 1, 0, 2);

    ButtonGroup dayTypeButtonGroup = new ButtonGroup();
    protected JPanel jDOMPanel = new JPanel();
    FlowLayout jDOMPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
    JIxdariaRadioButtonPanel jDOMRadioButton = new JIxdariaRadioButtonPanel();
    JIxdariaLabel jDayLabel = new JIxdariaLabel(Messages.messages.getMessage("MONTHLY_DAY") + " :");
    JDayOfMonthComboBox jDayOfMonthComboBox = new JDayOfMonthComboBox();

    JPanel jDOWPanel = new JPanel();
    FlowLayout jDOWPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
    protected JIxdariaRadioButtonPanel jDOWRadioButton = new JIxdariaRadioButtonPanel();
    JIxdariaComboBox jWeekOfMonthComboBox = new JIxdariaComboBox();
    JIxdariaComboBox jDayOfWeekComboBox = new JIxdariaComboBox();
    
    public JMonthlyDayPanel() {
        initialise();
    }
    
    /**
     * These arrays replace the defaults before initialise builds the combo models from them.
     */
    public JMonthlyDayPanel(BackupEvent[] weekOfMonthEvents, BackupEvent[] dayOfWeekEvents) {
        weekOfMonthItems = weekOfMonthEvents;
        dayOfWeekItems = dayOfWeekEvents;
        initialise();
    }
    
    private void initialise() {
        try {
            initLayout();
            initModels();
            initListeners();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initLayout() {
        this.setLayout(thisGridLayout);
        jDOMPanel.setLayout(jDOMPanelFlowLayout);
        jDOWPanel.setLayout(jDOWPanelFlowLayout);
        // The negative side insets offset the 4 px horizontal gap that the FlowLayout puts at each
        // row edge.
        jDOMPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        jDOMPanel.setOpaque(false);
        jDOWPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        jDOWPanel.setOpaque(false);
        // Day of Month starts selected, so the Day of Week combos start disabled to match.
        jDOMRadioButton.setSelected(true);
        jWeekOfMonthComboBox.setEnabled(false);
        jDayOfWeekComboBox.setEnabled(false);
        
        this.setOpaque(false);
        this.add(jDOMPanel);
        jDOMPanel.add(jDOMRadioButton);
        jDOMPanel.add(jDayLabel);
        jDOMPanel.add(jDayOfMonthComboBox);
        this.add(jDOWPanel);
        jDOWPanel.add(jDOWRadioButton);
        jDOWPanel.add(jWeekOfMonthComboBox);
        jDOWPanel.add(jDayOfWeekComboBox);
        // Grouping the inner radio buttons keeps exactly one day type selected at a time.
        dayTypeButtonGroup.add(jDOMRadioButton.getRadioButton());
        dayTypeButtonGroup.add(jDOWRadioButton.getRadioButton());
    }

    private void initModels() {
        ComboBoxModel cbm1 = new DefaultComboBoxModel<BackupEvent>(weekOfMonthItems);
        jWeekOfMonthComboBox.setModel(cbm1);
        ComboBoxModel cbm2 = new DefaultComboBoxModel<BackupEvent>(dayOfWeekItems);
        jDayOfWeekComboBox.setModel(cbm2);
    }
    
    private void initListeners() {
        // Only the Day of Month button is observed. Because the buttons are grouped, selecting Day
        // of Week deselects it and fires this listener too.
        jDOMRadioButton.addItemListener(new DayTypeChangeListener(this));
    }
    
    /**
     * Method invoked when jDOMRadioButton's value is changed
     * @param e ItemEvent
     */
    private void onDayTypeChanged(ItemEvent e) {
        if(e == null) {
            return;
        }
        
        // SELECTED means Day of Month is chosen. Any other change means Day of Week is chosen.
        if(e.getStateChange() == ItemEvent.SELECTED) {
            setDayOfMonthEnabled(true);
            setDayOfWeekEnabled(false);
        }
        else {
            setDayOfMonthEnabled(false);
            setDayOfWeekEnabled(true);
        }
    }
    
    /**
     * <small>Used to get the selected day of the monthly schedule.</small>
     * 
     * @return the selected day of month if the Day of Month option has been selected,
     * or 0 if the Day of Week option is selected.
     */
    public int getMonthlyDay() {
        // 0 is the sentinel for Day of Week mode. setMonthlyDay reads it the same way.
        if(jDOWRadioButton.isSelected()) {
            return 0;
        }
        else {
            return jDayOfMonthComboBox.getDayOfMonth();
        }
    }
    
    /**
     * <small>Used to set the monthly schedule to Day of Month
     * or Day of Week, with the day specified here.</small>
     * 
     * @param day the day to set to the Day of Month, or
     * 0 to set to the Day of Week.
     */
    public void setMonthlyDay(int day) {
        // Selecting one grouped button deselects the other, and the resulting item event updates
        // which combos are enabled.
        if(day == 0) {
            jDOWRadioButton.setSelected(true);
        }
        else {
            jDOMRadioButton.setSelected(true);
            jDayOfMonthComboBox.setDayOfMonth(day);
        }
    }
    
    /**
     * <small>Used to get the selected day from
     * the Day of Week combo box.</small>
     * 
     * @return  selected day value
     */
    public String getDayOfWeek() {
        Object selected = jDayOfWeekComboBox.getSelectedItem();
        if (!(selected instanceof BackupEvent))
            return "";
        return ((BackupEvent)selected).getValue();
    }
    
    /**
     * <small>Used to set the selected day for
     * the Day of Week combo box.</small>
     * 
     * @param day  day value to be selected
     */
    public void setDayOfWeek(String day) {
        // A null or unknown day selects the first item.
        int index = 0;
        if (day != null) {
            index = BackupEvent.indexOf(dayOfWeekItems, day);
            if (index == -1)
                index = 0;
        }
        jDayOfWeekComboBox.setSelectedIndex(index);
    }

    /**
     * <small>Used to get the selected week from
     * the Week of Month combo box.</small>
     * 
     * @return  selected week value
     */
    public String getWeekOfMonth() {
        Object selected = jWeekOfMonthComboBox.getSelectedItem();
        if (!(selected instanceof BackupEvent))
            return "";
        return ((BackupEvent)selected).getValue();
    }
    
    /**
     * <small>Used to set the selected week for
     * the Week of Month combo box.</small>
     * 
     * @param week  week value to be selected
     */
    public void setWeekOfMonth(String week) {
        int index = 0;
        if (week != null) {
            index = BackupEvent.indexOf(weekOfMonthItems, week);
            if (index == -1)
                index = 0;
        }
        jWeekOfMonthComboBox.setSelectedIndex(index);
    }
    
    /**
     * When enabled, each radio button follows editable and only the selected type's controls are
     * switched on. When disabled, everything is switched off regardless of selection.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        if(enabled) {
            jDOMRadioButton.setEnabled(true);
            jDOMRadioButton.setEditable(editable);
            setDayOfMonthEnabled(jDOMRadioButton.isSelected());
            jDOWRadioButton.setEnabled(true);
            jDOWRadioButton.setEditable(editable);
            setDayOfWeekEnabled(jDOWRadioButton.isSelected());
        }
        else {
            jDOMRadioButton.setEnabled(false);
            setDayOfMonthEnabled(false);
            jDOWRadioButton.setEnabled(false);
            setDayOfWeekEnabled(false);
        }
    }
    
    /**
     * Reapplies the current enabled state so the new editable flag takes effect at once.
     */
    public void setEditable(boolean e) {
        editable = e;
        setEnabled(isEnabled());
    }
    
    /**
     * The label follows the selection alone, but the combo also needs editable, so a read-only
     * panel shows an active label with a locked combo.
     */
    private void setDayOfMonthEnabled(boolean enabled) {
        jDayLabel.setEnabled(enabled);
        jDayOfMonthComboBox.setEnabled(enabled && editable);
    }
    
    private void setDayOfWeekEnabled(boolean enabled) {
        jWeekOfMonthComboBox.setEnabled(enabled && editable);
        jDayOfWeekComboBox.setEnabled(enabled && editable);
    }
    
    /**
     * Static bridge that lets DayTypeChangeListener reach the private handler.
     */
    static void dispatchItemEvent(JMonthlyDayPanel jMonthlyDayPanel, ItemEvent itemevent) {
        jMonthlyDayPanel.onDayTypeChanged(itemevent);
    }
}
