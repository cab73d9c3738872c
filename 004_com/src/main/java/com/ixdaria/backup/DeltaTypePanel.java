/*
 * Builds one row of a settings form: a check box on the left, a label in the middle and a combo
 * box on the right offering the full, differential and incremental delta types with codes "F", "D"
 * and "I". The label and combo start disabled and follow the check box, so each change of its
 * state enables or disables them and passes the new state to every registered BooleanListener.
 * Callers read and set the chosen type by its code, and an unknown code falls back to the first
 * item, "F".
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;

/**
 * <b>Delta type panel</b>
 * <p>
 * A reusable panel for specifying delta type
 */

public class DeltaTypePanel extends JPanel
{
    /**
     * Order matters here, because setDeltaType maps a code to a combo index through this array and
     * falls back to index 0.
     */
    protected ScheduleTypeItem[] deltaTypes = { new ScheduleTypeItem("F", UIResources.UI.getMessage("DELTATYPE_FULL")),
            new ScheduleTypeItem("D", UIResources.UI.getMessage("DELTATYPE_DIFFERENTIAL")), new ScheduleTypeItem("I", UIResources.UI.getMessage("DELTATYPE_INCREMENTAL")) };


    protected BooleanListenerSupport listenerSupport;

    BorderLayout layout;

    LnfCheckBox checkBox;

    HeightLabel label;

    GradientComboBox comboBox;


    public DeltaTypePanel()
    {
        super();
        listenerSupport = new BooleanListenerSupport();

        layout = new BorderLayout(4, 0);
        checkBox = new LnfCheckBox();
        label = new HeightLabel("Delta Type Item");
        comboBox = new GradientComboBox();

        // A failure while building the panel is only printed, which leaves a partly built panel.
        try
        {
            layoutComponents();
            initComboBox();
            addListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public DeltaTypePanel(String itemName)
    {
        // The full setup runs first, so the given text replaces the placeholder label text.
        this();
        setLabelText(itemName);
    }


    private final void layoutComponents()
    {
        setLayout(layout);
        setOpaque(false);
        add(checkBox, BorderLayout.WEST);
        add(comboBox, BorderLayout.EAST);
        add(label, BorderLayout.CENTER);
    }


    private final void initComboBox()
    {
        comboBox.setModel(new DefaultComboBoxModel<ScheduleTypeItem>(deltaTypes));
        setControlsEnabled(false);
    }


    private final void addListeners()
    {
        checkBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                setControlsEnabled(isCheckBoxSelected());
                listenerSupport.fireStateChanged(isCheckBoxSelected());
            }
        });
    }


    public final void addListener(BooleanListener listener)
    {
        listenerSupport.addListener(listener);
    }


    public final String getDeltaType()
    {
        Object selectedItem = comboBox.getSelectedItem();
        if ( selectedItem instanceof ScheduleTypeItem )
        {
            return ( (ScheduleTypeItem) selectedItem ).getValue();
        }
        // Reached when nothing is selected, so callers get the full code rather than null from an
        // empty or unselected combo.
        return "F";
    }


    public final void setDeltaType(String deltaType)
    {
        int index = ScheduleTypeItem.indexOf(deltaTypes, deltaType);
        // An unknown code selects index 0, the full type.
        if ( index == -1 )
            index = 0;
        comboBox.setSelectedIndex(index);
    }


    public final boolean isCheckBoxSelected()
    {
        return checkBox.isSelected();
    }


    public final void setControlsEnabled(boolean enabled)
    {
        label.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }


    public final void setCheckBoxSelected(boolean selected)
    {
        checkBox.setSelected(selected);
    }


    public final void setLabelText(String text)
    {
        label.setText(text);
    }

}
