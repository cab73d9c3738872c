/*
 * Builds a Swing row for how long deleted files are kept: an editable combo of counts followed by
 * a unit combo. The constructor creates the components, then lays them out and fills their models.
 * setDays/getDays and setUnit/getUnit move values in and out. getDays turns typed text into a
 * number or into an exception whose message depends on the selected unit.
 */
package com.ixdaria.obc;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class KeepDeletedFilesPanel
    extends JPanel
{
    /**
     * Preset counts for the days combo; setDays selects one of these by value and puts any other
     * number in as text.
     */
    protected NumberItem[] dayChoices =
    {
        new NumberItem(1),
        new NumberItem(2),
        new NumberItem(3),
        new NumberItem(4),
        new NumberItem(5),
        new NumberItem(6),
        new NumberItem(7),
        new NumberItem(8),
        new NumberItem(9),
        new NumberItem(10),
        new NumberItem(14),
        new NumberItem(21),
        new NumberItem(28),
        new NumberItem(100),
        new NumberItem(365)
    };

    /**
     * Order matters: index 0 is the fallback in getUnit and setUnit, and buildError uses the same
     * index into errorMessages.
     */
    protected NamedValue[] unitChoices =
        new NamedValue[]
        {
            new NamedValue("DAYS", UIRes.res.getMessage("DAY_S")),
            new NamedValue("JOBS", UIRes.res.getMessage("JOB_S"))
        };

    // Error messages indexed by the selected unit
    protected String[] errorMessages =
    {
        UIRes.res.getMessage("INVALID_DAY_NUMBER"),
        UIRes.res.getMessage("INVALID_JOB_NUMBER")
    };

    /**
     * The label in front of the combo boxes.
     */
    JIxdariaLabel label;
    // the number of days or jobs
    DaysComboBox daysCombo;

    StyledComboBox unitCombo;

    FlowLayout layout;

    public KeepDeletedFilesPanel()
    {
        layout = new FlowLayout(FlowLayout.LEFT, 4, 0);
        label = new JIxdariaLabel(UIRes.res.getMessage("KEEP_DELETED_FILES_FOR") + " :");
        daysCombo = new DaysComboBox();
        unitCombo = new StyledComboBox();
        // Must run after the components above exist, because it adds them and fills their models.
        initialize();
    }

    private void initialize()
    {
        try
        {
            layoutComponents();
            populateModels();
        }
        catch (Exception e)
        {
            // Layout or model failures are only printed, and the constructor still finishes.
            e.printStackTrace();
        }
    }

    private void layoutComponents()
    {
        setLayout(layout);
        // The negative left and right insets pull the row out by 4 pixels, matching the
        // FlowLayout's 4-pixel horizontal gap at each end.
        setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        setOpaque(false);

        // Editable so users can type counts that are not presets, which is why getDays reads the
        // editor.
        daysCombo.setEditable(true);

        add(label);
        add(daysCombo);
        add(unitCombo);
    }

    private void populateModels()
    {
        daysCombo.setModel(new DefaultComboBoxModel<>(dayChoices));
        unitCombo.setModel(new DefaultComboBoxModel<>(unitChoices));
    }

    public final void setErrorMessages(String[] errorMsgs)
    {
        // A null array keeps the current messages.
        if (errorMsgs != null) errorMessages = errorMsgs;
    }

    /**
     * Matching method: setDays()
     */
    public final int getDays()
        throws Exception
    {
        // The editor item is read instead of the selection, so text that has been typed but not
        // committed is still used.
        Object obj = daysCombo.getEditor().getItem();
        if (obj instanceof NumberItem)
        {
            return ((NumberItem) obj).getValue();
        }
        else
        {
            String str = obj.toString().trim();
            // 365 is only an initial value; a failed parse throws before it could be returned.
            int days = 365;
            try
            {
                days = Integer.parseInt(str);
            }
            catch (Exception e)
            {
                throw new Exception(buildError(str));
            }
            // Zero is accepted and only negatives are rejected: " 7 " trims to 7 and is returned,
            // while "-1" and "abc" throw.
            if (days < 0)
            {
                throw new Exception(buildError(str));
            }
            else
            {
                return days;
            }
        }
    }

    private final String buildError(String input)
    {
        // For example, unit index 1 and input "x" give the second message followed by - "x".
        int index = unitCombo.getSelectedIndex();
        if (errorMessages != null && errorMessages.length > index)
        {
            return errorMessages[index] + " - \"" + input + "\"";
        }
        else
        {
            // Used when the unit index has no matching message, such as after setErrorMessages
            // with a shorter array.
            return UIRes.res.getMessage("INVALID_NUMBER");
        }
    }

    public final void setDays(int days)
    {
        // Example: 14 matches a preset and is selected by index; 30 does not, so its text is put
        // into the editable combo.
        int index = NumberItem.indexOfValue(dayChoices, days);
        if (index == -1)
        {
            daysCombo.setSelectedItem(Integer.toString(days));
        }
        else
        {
            daysCombo.setSelectedIndex(index);
        }
    }

    public final String getUnit()
    {
        Object obj = unitCombo.getSelectedItem();
        if (obj instanceof NamedValue)
        {
            return ((NamedValue) obj).getName();
        }
        else
        {
            // If the selection is not a NamedValue, the first unit's name is returned, or an empty
            // string when there are no units.
            if (unitChoices != null && unitChoices.length > 0)
            {
                return unitChoices[0].getName();
            }
            else
            {
                return "";
            }
        }
    }

    public final void setUnit(String unit)
    {
        int index = NamedValue.indexOfName(unitChoices, unit);
        // An unknown unit selects the first choice.
        if (index == -1) index = 0;
        unitCombo.setSelectedIndex(index);
    }


    public final void setEnabled(boolean b)
    {
        // Passed on to the children, because disabling a JPanel alone leaves its components
        // active.
        super.setEnabled(b);
        label.setEnabled(b);
        daysCombo.setEnabled(b);
        unitCombo.setEnabled(b);
    }
}
