/*
 * A titled panel for the Microsoft Exchange version, offered as a combo of the entries in
 * MSExchangeBackupManager.shVersionName. loadFromSource binds a backup set and shows a fixed
 * description label instead of the combo when the set's version is already a known entry.
 * saveVersion writes the combo choice back only while the combo is showing, and selectFirstVersion
 * preselects the first entry.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class ExchangeSettingsPanel extends IconTextButton
{

    private static Icon exchangeIcon = new ImageIcon(ExchangeSettingsPanel.class.getResource("/images/subtitle_app_msex.gif"));

    /**
     * Null until loadFromSource is called; saveVersion does nothing while it is null.
     */
    protected BackupSet exchangeSource = null;

    BorderLayout mainLayout = new BorderLayout();

    JPanel mainPanel = new JPanel();

    BorderLayout mainPanelLayout = new BorderLayout(8, 0);

    JIxdariaLabel versionLabel = new JIxdariaLabel(ClientResources.res.getMessage("BSET_VERSION") + " :");

    StyledComboBox versionCombo = new StyledComboBox();

    JPanel versionPanel = new JPanel();

    BorderLayout versionLayout = new BorderLayout();

    JIxdariaLabel versionDisplayLabel = new JIxdariaLabel();

    public ExchangeSettingsPanel()
    {
        super(ClientResources.res.getMessage("MICROSOFT_EXCHANGE_SERVER"), ExchangeSettingsPanel.exchangeIcon);
        try
        {
            // Layout comes before the model; an exception in either step is printed and the panel
            // remains usable.
            initLayout();
            loadVersionModel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void initLayout()
    {
        this.setLayout(mainLayout);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        mainPanel.setOpaque(false);

        mainPanel.setLayout(mainPanelLayout);

        versionPanel.setLayout(versionLayout);
        versionPanel.setOpaque(false);

        this.add(mainPanel, BorderLayout.NORTH);

        mainPanel.add(versionLabel, BorderLayout.WEST);

        versionPanel.add(versionDisplayLabel, BorderLayout.NORTH);

        mainPanel.add(versionPanel, BorderLayout.CENTER);
        versionPanel.add(versionCombo, BorderLayout.CENTER);
    }
    

    private final void loadVersionModel()
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel(MSExchangeBackupManager.shVersionName);
        versionCombo.setModel(model);
    }

    public final void selectFirstVersion()
    {
        // JComboBox rejects index 0 with an IllegalArgumentException when the version list is
        // empty.
        this.versionCombo.setSelectedIndex(0);
    }

    public final void saveVersion()
    {
        // While the fixed label is showing, the stored version is left as it is.
        if (this.exchangeSource == null || !versionCombo.isVisible())
        {
            return;
        }
        Object o = versionCombo.getSelectedItem();
        if (!(o instanceof NamedValue))
        {
            return;
        }
        NamedValue version = (NamedValue) o;
        this.exchangeSource.setExchangeVersion(version.getName());
    }

    public final void loadFromSource(BackupSet source)
    {
        String version = "";
        this.exchangeSource = source;
        if (source != null)
        {
            version = source.getExchangeVersion();
        }
        // A version that matches no entry's name gives a negative index, which shows the combo so
        // a version can be picked.
        int index = NamedValue.indexOfName(MSExchangeBackupManager.shVersionName, version);
        if (index < 0)
        {
            this.versionDisplayLabel.setVisible(false);
            versionCombo.setVisible(true);
        }
        else
        {
            this.versionDisplayLabel.setVisible(true);
            versionCombo.setVisible(false);
            NamedValue nvVersion = MSExchangeBackupManager.shVersionName[index];
            // The label shows the entry's description, while saveVersion stores the entry's name.
            versionDisplayLabel.setText(nvVersion.getDescription());
        }

    }

}
