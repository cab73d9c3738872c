/*
 * Shows the server version for a backup set, in one of two ways: as a read-only label when the
 * set's stored version matches a known entry in versionItems, or as a combo box of those entries
 * when it does not. loadFromSettings stores the set and chooses which control is visible.
 * saveSelectedVersion writes the combo's choice back only while the combo is shown. The version
 * read once from HyperVBackupSession in the static block pre-selects the combo. Call
 * loadFromSettings before saveSelectedVersion, because settings starts out null and saving is
 * skipped until a set is given.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.HyperVBackupSession;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JMSVMPanel
extends JDefaultTitledLineBorderPanel
{

    /**
     * The class object is cached in panelClass and then used to load the image resource.
     * Initializers run in textual order, and panelClass at its later declaration has no
     * initializer, so the value assigned here is kept.
     */
    private static Icon titleIcon = new ImageIcon((JMSVMPanel.panelClass == null ? (JMSVMPanel.panelClass = loadClassByName("com.ixdaria.obc.ui.component.panel.JMSVMPanel")) : JMSVMPanel.panelClass).getResource("/images/subtitle_app_msvm.gif"));
    protected BackupSet settings = null;
    /**
     * Filled by the static block below. It stays null when the lookup throws.
     */
    protected static String currentVersion = null;
    
    // Building server versions
    public static BackupEvent[] versionItems = MSVMManager.knownServerTypes;
    
    BorderLayout thisBorderLayout = new BorderLayout();
    
    JPanel jSettingPanel = new JPanel();
    BorderLayout settingBorderLayout = new BorderLayout(8, 0);
    
    JIxdariaLabel jBSetVersionLabel = new JIxdariaLabel(Messages.messages.getMessage("BSET_VERSION") + " :");
    JIxdariaComboBox jBSetVersionComboBox = new JIxdariaComboBox();
    JPanel jBSetVersionPanel = new JPanel();
    BorderLayout bSetVersionBorderLayout = new BorderLayout();
    JIxdariaLabel jBSetVersionVLabel = new JIxdariaLabel();

    static Class panelClass;
    
    static {
        // Any Throwable is swallowed so a failed version lookup cannot stop the class from
        // loading. currentVersion then stays null.
        try {
            currentVersion = HyperVBackupSession.getHyperVVersion();
        } catch (Throwable t1) {
        }
    }

    public JMSVMPanel() {
        super(Messages.messages.getMessage("MSVM_HOST"), titleIcon);
        try {
            initLayout();
            // The combo needs its model before selectCurrentVersion or loadFromSettings can select
            // an index in it.
            initVersionModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    private void initLayout() {
        setLayout(thisBorderLayout);
        jSettingPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        jSettingPanel.setOpaque(false);
        jSettingPanel.setLayout(settingBorderLayout);
        jBSetVersionPanel.setLayout(bSetVersionBorderLayout);
        jBSetVersionPanel.setOpaque(false);
        add(jSettingPanel, BorderLayout.NORTH);
        jSettingPanel.add(jBSetVersionLabel, BorderLayout.WEST);
        jBSetVersionPanel.add(jBSetVersionVLabel, BorderLayout.NORTH);
        jSettingPanel.add(jBSetVersionPanel, BorderLayout.CENTER);
        jBSetVersionPanel.add(jBSetVersionComboBox, BorderLayout.CENTER);
    }
    
    private void initVersionModel() {
        ComboBoxModel cbm = new DefaultComboBoxModel<BackupEvent>(versionItems);
        jBSetVersionComboBox.setModel(cbm);    
    }
    
    public void selectCurrentVersion() {
        // A version that is absent from versionItems falls back to the first entry. For example,
        // indexOf returning -1 leads to index 0 being selected.
        int index = BackupEvent.indexOf(versionItems, currentVersion);
        if (index == -1) {
            index = 0;
        }
        jBSetVersionComboBox.setSelectedIndex(index);
    }
    
    public void saveSelectedVersion() {
        if (settings == null)
            return;
        // The combo is visible only when the stored version was not recognised. When the label is
        // shown, the stored version string is left as it is.
        if (jBSetVersionComboBox.isVisible()) {
            Object selected = jBSetVersionComboBox.getSelectedItem();
            // This guards against a null selection or a foreign item, which could not supply
            // getValue().
            if (!(selected instanceof BackupEvent))
                return;
            
            settings.setVersionString(((BackupEvent)selected).getValue());
        }
    }
    
    public void loadFromSettings(BackupSet settings) {
        // Starting from an empty string makes a null set behave like an unrecognised version: the
        // combo is shown with the host version pre-selected.
        String ver = "";
        this.settings = settings;
        if (settings != null) {
            ver = settings.getVersionString();
        }
        int versionIdx = BackupEvent.indexOf(versionItems, ver);
        // For example, a stored version found at index 2 shows versionItems[2]'s display name in
        // the label and hides the combo. A stored version that is not found (-1) shows the combo
        // instead.
        if (versionIdx < 0) {
            jBSetVersionVLabel.setVisible(false);
            jBSetVersionComboBox.setVisible(true);
            selectCurrentVersion();
        } else {
            jBSetVersionVLabel.setVisible(true);
            jBSetVersionComboBox.setVisible(false);
            BackupEvent be = versionItems[versionIdx];
            jBSetVersionVLabel.setText(be.getDisplayName());
        }
    }

    /**
     * The checked ClassNotFoundException is wrapped in a NoClassDefFoundError so this method can
     * be called from static field initializers.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
