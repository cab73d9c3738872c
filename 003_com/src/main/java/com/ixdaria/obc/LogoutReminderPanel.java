/*
 * Binds one check box to a BackupSet's logout reminder flag: setSetting stores the set and loads
 * the flag into the box, and saveSettings writes the box state back. The supported-OS note is laid
 * out under the box but hidden from construction on.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class
LogoutReminderPanel
    extends JPanel
{
    protected BackupSet setting = null;

    //panel layout
    BorderLayout mainLayout = new BorderLayout( 0, 2);

    //LogoutReminder CheckBox
    LnfCheckBox reminderCheckBox = new LnfCheckBox( UIRes.res.getMessage( "ENABLE_LOGOUT_REMINDER"));
    //LogoutReminder message label
    JIxdariaLabel reminderLabel = new JIxdariaLabel( "* " + UIRes.res.getMessage( "LOGOUT_BACKUP_REMINDER_SUPPORTED_OS"));

    public
    LogoutReminderPanel()
    {
        try
        {
            buildLayout();
            hideReminderLabel();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void
    buildLayout()
    {
        setLayout( mainLayout);
        setOpaque( false);

        reminderLabel.setBorder( BorderFactory.createEmptyBorder( 0, 16, 0, 0));

        add( reminderLabel, BorderLayout.CENTER);
        add( reminderCheckBox, BorderLayout.NORTH);
    }

    private final void
    hideReminderLabel()
    {
      reminderLabel.setVisible( false);
    } 

    protected final boolean
    isReminderEnabled()
    {
        return reminderCheckBox.isSelected();
    }

    protected void
    applyReminderSetting()
    {
        setting.setLogoutReminderEnabled( isReminderEnabled());
    }

    protected void
    refreshFromSetting()
    {
        // A null setting leaves the box unchecked rather than keeping its previous state.
        boolean enabled = setting != null ? setting.isLogoutReminderEnabled() : false;
        reminderCheckBox.setSelected( enabled);
    }

    public final void
    saveSettings()
    {
        // applyReminderSetting dereferences setting, so without a set nothing is saved; overrides
        // are reached through here only with a non-null set.
        if ( setting != null) applyReminderSetting();
    }

    public final void
    setSetting( BackupSet setting)
    {
        this.setting = setting;
        refreshFromSetting();
    }
}
