/*
 * Shows a labelled path chooser for ShadowProtect and moves its value between the chooser, the
 * registry and a BackupSet. setTarget fills the chooser from a set and remembers that set.
 * applyPath writes the chooser's path back to the remembered set, while loadPath fills the chooser
 * from the ImagePath value of the ShadowProtect service in the registry. applyPath does nothing
 * until setTarget has received a non-null set.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * A panel that lets the user enter the ShadowProtect path.
 */
@SuppressWarnings("serial")
public class ShadowProtectPathPanel extends IconTextButton
{
    protected BackupSet target = null;

    BorderLayout mainLayout = new BorderLayout();
    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout(0, 2);
    JIxdariaLabel pathLabel = new JIxdariaLabel(
        UIRes.res.getMessage("PATH_TO_FILE",
                             UIRes.res.getMessage("SHADOW_PROTECT")) + " :");
    DirectoryChooserPanel pathField = new DirectoryChooserPanel(
        UIRes.res.getMessage("PATH_TO_FILE",
                             UIRes.res.getMessage("SHADOW_PROTECT")));

    public ShadowProtectPathPanel()
    {
        super(UIRes.res.getMessage("SHADOW_PROTECT"), null);

        try
        {
            buildLayout();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private final void buildLayout()
    {
        setLayout(mainLayout);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        contentPanel.setOpaque(false);
        contentPanel.setLayout(contentLayout);

        add(contentPanel, BorderLayout.NORTH);
        contentPanel.add(pathLabel, BorderLayout.NORTH);
        contentPanel.add(pathField, BorderLayout.CENTER);
    }


    /**
     * Returns an empty string when no WindowsUtil is available and null when the registry read
     * gives null. A non-empty value has its environment-variable form converted and is then
     * normalized.
     */
    private final String readServicePath()
    {
        WindowsUtil util = AppInfo.getWindowsUtil();

        if (util == null)
        {
            return ("");
        }

        String imagePath = util.getRegistryString(
            "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\ShadowProtectSvc\\ImagePath");

        if ((imagePath != null) && !"".equals(imagePath))
        {
            imagePath = util.CovertEnvPathToFilePath(imagePath);
            imagePath = FileUtil.normalizePath(imagePath);

            // Strips a leading quote up to the next quote, which drops any arguments after it. For
            // example, a value shaped like "<exe path>" -x becomes <exe path>; with no closing
            // quote, only the first character is removed.
            if (imagePath.startsWith("\""))
            {
                int endQuote = imagePath.indexOf('"', 1);
                imagePath = (endQuote > 0) ? imagePath.substring(1, endQuote)
                                           : imagePath.substring(1);
            }
        }

        return imagePath;
    }

    /**
     * Load the ShadowProtect path from the ImagePath value of the
     * ShadowProtect service in the registry.
     */
    public final void loadPath()
    {
        // Load the ShadowProtect path from the registry
        String impPath = readServicePath();

        // The path passed here is null when the registry read returned null.
        pathField.setPath(impPath);
    }

    /**
     * Apply the ShadowProtect path from the GUI
     */
    public final void applyPath()
    {
        if (target == null)
        {
            return;
        }

        String system = pathField.getPath();

        target.setShadowProtectPath(system);
    }

    /**
     * <p>Load and display the settings</p>
     *
     * @param itemSet BackupSet
     */
    public final void setTarget(BackupSet itemSet)
    {
        // A null set clears the chooser to an empty path and also clears the target, so a later
        // applyPath does nothing.
        String impPath = "";

        target = itemSet;

        if (itemSet != null)
        {
            impPath = itemSet.getShadowProtectPath();
        }

        pathField.setPath(impPath);
    }
}
