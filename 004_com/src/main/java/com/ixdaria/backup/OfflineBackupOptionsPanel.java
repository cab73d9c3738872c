/*
 * Options panel with three stacked sections: an offline-backup schedule at the top, a
 * logout-reminder section in the centre, and a backup-type footer at the bottom. updateDisplay
 * fills the sections from the current backupSet, and refresh writes them back. The reminder
 * section is loaded and saved only while the centre panel is visible. Instances are made only
 * through create, because the constructor is private.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class OfflineBackupOptionsPanel extends BaseOptionsPanel 
{
    // *************************************************************************
    // Class Constants
    // *************************************************************************

	static Class cachedClass;
	
    /**
     * All three icons resolve their absolute resource paths through one class looked up by
     * loadClass. The class is cached in cachedClass, so Class.forName runs only for the first
     * icon.
     */
    private static final Icon   bktypeIcon =
        new ImageIcon(((cachedClass == null) ? (cachedClass = loadClass("com.ixdaria.obc.bx")) : cachedClass).getResource("/images/subtitle_bktype.png"));
    private static final Icon   offlineIcon =
        new ImageIcon(((cachedClass == null) ? (cachedClass = loadClass("com.ixdaria.obc.bx")) : cachedClass).getResource("/images/subtitle_offline.png"));
    private static final Icon   reminderIcon =
        new ImageIcon(((cachedClass == null) ? (cachedClass = loadClass("com.ixdaria.obc.bx")) : cachedClass).getResource("/images/subtitle_reminder.png"));

    // *************************************************************************
    // Layout Variables
    // *************************************************************************

    BorderLayout        mainLayout      = new BorderLayout(0, 2);

    /**
     * Each section is an IconTabPanel titled from the UI message bundle; its content is added
     * later in buildLayout.
     */
    IconTabPanel        offlinePanel    = new IconTabPanel(Messages.UI.getMessage("OFFLINE_BACKUP"), offlineIcon);
    BorderLayout        offlineLayout   = new BorderLayout();
    BackupSchedulePanel offlineContent  = new BackupSchedulePanel();

    JPanel              centerPanel     = new JPanel();
    BorderLayout        centerLayout    = new BorderLayout();

    IconTabPanel        logoutPanel     = new IconTabPanel(Messages.UI.getMessage("LOGOUT_BACKUP_REMINDER"), reminderIcon);
    BorderLayout        logoutLayout    = new BorderLayout();
    VolumeShadowBasePanel   logoutContent   = new VolumeShadowBasePanel();

    BackupTypePanel     footer          = new BackupTypePanel();

    // *************************************************************************
    // Constructor Methods
    // *************************************************************************

    private OfflineBackupOptionsPanel()
    {
        // A layout failure is printed and swallowed, so create still returns a panel, possibly
        // only partly built.
        try
        {
            buildLayout();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // *************************************************************************
    // Layout Construction Methods
    // *************************************************************************

    private final void buildLayout()
    {
        // attach panel level layout
        this.setLayout(mainLayout);

        centerPanel.setLayout(centerLayout);

        offlinePanel.setLayout(offlineLayout);
        logoutPanel.setLayout(logoutLayout);

        this.setOpaque(false);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        centerPanel.setOpaque(false);

        // Both content panels get the same 20-pixel side margins, so their contents line up.
        logoutContent.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        offlineContent.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));

        add(offlinePanel, BorderLayout.NORTH);
        // Content is added at NORTH, so each section keeps its preferred height instead of
        // stretching.
        offlinePanel.add(offlineContent, BorderLayout.NORTH);

        centerPanel.add(logoutPanel, BorderLayout.NORTH);
        logoutPanel.add(logoutContent, BorderLayout.NORTH);

        this.add(footer, BorderLayout.SOUTH);
        add(centerPanel, BorderLayout.CENTER);
    }

    // *************************************************************************
    // Custom Methods
    // *************************************************************************

    public static final BaseOptionsPanel create()
    {
        return(new OfflineBackupOptionsPanel());
    }

    /**
     * Writes the form back. The offline schedule is saved, and the reminder content is saved
     * only when the centre panel is visible. The selected backup type is copied only when a backup
     * set is present.
     */
    public final void refresh()
    {
        offlineContent.save();

        if (centerPanel.isVisible())
            logoutContent.save();

        if (this.backupSet != null)
        {
            String backupType = footer.getSelectedActionCommand();
            backupSet.setBackupType(backupType);
        }
    }

    protected final void updateDisplay()
    {
        // load receives backupSet even when it is null; only the footer has explicit defaults for
        // that case.
        offlineContent.load(backupSet);

        if (centerPanel.isVisible())
            logoutContent.load(backupSet);

        // With no backup set the footer shows the "FILE" type with an empty name.
        String type = "FILE";
        String name = "";

        if (this.backupSet != null)
        {
            type = backupSet.getBackupType();
            name = backupSet.getBackupTypeName();
        }

        footer.showPanelFor(type, name);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be used in
     * static field initializers; a missing class makes loading this panel class fail.
     */
    static final Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
