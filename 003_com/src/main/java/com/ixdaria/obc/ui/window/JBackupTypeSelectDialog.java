/*
 * An OK/Cancel dialog that lets the user pick a backup type through an embedded BackupTypePanel.
 * Construction lays out that panel and places it in the inherited centre area. showDialog then
 * fills the panel from a backup set and makes the dialog visible. Once it closes, getUserOption
 * reports which button ended it and getBackupType reads the panel's current choice.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.BackupTypePanel;
import com.ixdaria.obc.BackupTypeSelector;
import com.ixdaria.obc.OkCancelDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBackupTypeSelectDialog extends OkCancelDialog
    implements BackupTypeSelector
{
    /**
     * Stays -1 until a button is pressed, then becomes 1 for OK or 0 for Cancel.
     */
    protected int iOption = -1;

    JPanel jBackupTypePanel = new JPanel();
    BorderLayout backupTypeBorderLayout = new BorderLayout();
    BackupTypePanel jBackupTypeTitlePanel = new BackupTypePanel();

    public JBackupTypeSelectDialog()
    {
        super();
        init();
    }

    public JBackupTypeSelectDialog(Dialog owner)
    {
        super(owner);
        init();
    }

    public JBackupTypeSelectDialog(Frame owner)
    {
        super(owner);
        init();
    }

    private final void init()
    {
        // Layout exceptions are printed and swallowed, so the constructor still returns a dialog.
        try
        {
            jbInit();
            moreInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void jbInit()
    {
        jBackupTypePanel.setLayout(backupTypeBorderLayout);
        jBackupTypePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jBackupTypePanel.setOpaque(false);
        setTitle("Select Backup Type");
        jBackupTypePanel.add(jBackupTypeTitlePanel, BorderLayout.NORTH);
    }

    private final void moreInit()
    {
        getCenterPanel().add(jBackupTypePanel, BorderLayout.CENTER);
    }

    protected final void doCancel()
    {
        iOption = 0;
        cancelClose();
    }

    protected final void doOK()
    {
        iOption = 1;
        okClose();
    }

    public final String getBackupType()
    {
        return jBackupTypeTitlePanel.getBackupType();
    }

    public final int getUserOption()
    {
        return iOption;
    }

    public final void showDialog(BackupSet backupSet)
    {
        // Defaults used when no backup set is given: type "FILE" and an empty location.
        String backupType = "FILE";
        String location= "";
        if (backupSet != null)
        {
            backupType = backupSet.getType();
            location = backupSet.getLocation();
        }
        jBackupTypeTitlePanel.showBackupType(backupType, location, "");
        setVisible(true);
    }
}
