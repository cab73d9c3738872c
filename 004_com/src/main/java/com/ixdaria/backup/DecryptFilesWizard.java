/*
 * A wizard for decrypting files: a path page asks for a folder, the backup sets found under it are
 * listed, and picking one shows a restore panel chosen by the set's application type.
 * loadBackupSets fills the inherited list model from RestoreHelper.listJobVersions. onFileSelected
 * reuses or rebuilds restorePanel and switches the buttons to the action step. Step numbers are
 * routed by dispatchStep and goToStep; currentStep is 0 on the path page and 2 after a set is
 * selected.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DecryptFilesWizard extends DecryptLocalCopyWizard
{
    /**
     * Compared with the trimmed path in loadBackupSets; starts as the empty string.
     */
    protected String lastPath = "";

    JPanel contentPanel = new JPanel();

    BorderLayout borderLayout = new BorderLayout(0, 2);

    JLabel pathLabel = new JLabel(Messages.UI.getMessage("PLEASE_ENTER_THE_PATH_TO_DECRYPT"));

    PathChooserPanel pathChooser = new PathChooserPanel(Messages.UI.getMessage("SELECT_PATH_TO_THE_FILES_FOLDER"));

    public DecryptFilesWizard()
    {
        this.init();
    }

    public DecryptFilesWizard(Frame frame)
    {
        super(frame);
        this.init();
    }

    private final void init()
    {
        // Layout and listener errors are printed and swallowed, so the wizard is constructed even
        // when setup fails.
        try
        {
            this.jbInit();
            this.initListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void jbInit()
    {
        this.contentPanel.setLayout(this.borderLayout);
        this.contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        this.contentPanel.setOpaque(false);

        this.setTitle(Messages.UI.getMessage("DECRYPT_FILES_WIZARD"));

        this.contentPanel.add(this.pathLabel, "North");
        this.contentPanel.add(this.pathChooser, "Center");
    }

    private final void initListeners()
    {
        // The static refreshNextButton gives package classes a way to re-run updateNextButton for
        // this wizard.
        this.pathChooser.addPathListener(new PathChangeListener(this));
    }

    protected final void onNext()
    {
        // Step 1 in goToStep shows the path page.
        this.goToStep(1);
    }

    protected final synchronized void dispatchStep(int step)
    {
        // 0 shows the selection list, 1 opens the selected set, and any other value is ignored.
        if (step == 0)
        {
            this.showSelectPage();
        }
        else if (step == 1)
        {
            this.onFileSelected();
        }
    }

    protected final synchronized void goToStep(int step)
    {
        // 1 shows the path page, 2 shows the selection list, and any other value is ignored.
        if (step == 1)
        {
            this.showPathPage();
        }
        else if (step == 2)
        {
            this.showSelectPage();
        }
    }

    protected final void loadBackupSets()
    {
        ItemVector backupSets;

        String path = this.pathChooser.getPath().trim();

        // An unchanged path keeps the current list without querying again.
        if (this.lastPath != null && this.lastPath.equals(path))
        {
            return;
        }

        // Cleared first so that sets from the previous path never remain in the list.
        this.listModel.removeAllElements();

        // A null result lists nothing, and items that are not BackupSetInfo are skipped.
        if ((backupSets = RestoreHelper.listJobVersions(ClientContext.getCurrent(), path)) != null)
        {
            int size = backupSets.size();

            for (int i = 0; i < size; ++i)
            {
                Object item;

                if ((item = backupSets.get(i)) instanceof BackupSetInfo)
                {
                    BackupSetInfo info = (BackupSetInfo)item;

                    String displayName;

                    // Name fallback: an empty or null name uses the id inside the
                    // BACKUP_SET_FOR_ID_V0 message, for example id "123" gives that message with
                    // "123"; with neither name nor id, the set is left out.
                    if ((displayName = info.getName()) == null || "".equals(displayName))
                    {
                        displayName = info.getId();

                        if (displayName == null || "".equals(displayName))
                        {
                            continue;
                        }

                        displayName = Messages.UI.getMessageWithArg("BACKUP_SET_FOR_ID_V0", displayName);
                    }

                    this.listModel.addElement(new ListItem(info, displayName));
                }
            }
        }

        // The placeholder has a null value, so onFileSelected ignores it when selected.
        if (this.listModel.getSize() <= 0)
        {
            this.listModel.addElement(new ListItem(null, this.noItemsText));
        }
    }

    protected final void showSelectPage()
    {
        super.showSelectPage();

        this.selectPanel.setVisible(true);
    }

    protected final void showPathPage()
    {
        // Path page: only Next is shown, and it is enabled by updateNextButton.
        this.setContentPanel(this.contentPanel, "North");
        this.backButton.setVisible(false);
        this.selectPanel.setVisible(false);
        this.nextButton.setVisible(true);
        this.actionButton.setVisible(false);

        this.currentStep = 0;

        this.updateNavigation(true);
        this.updateNextButton();
    }

    protected final void onFileSelected()
    {
        Object selected;
        BackupSetInfo info;
        boolean showBack;

        // Ignores selections that are not ListItems holding a BackupSetInfo, such as the
        // empty-list placeholder.
        if (!((selected = this.backupSetList.getSelectedValue()) instanceof ListItem))
        {
            return;
        }
        else if (!((selected = ((ListItem)selected).getValue()) instanceof BackupSetInfo))
        {
            return;
        }

        info = (BackupSetInfo)selected;
        this.restoreContainer.removeAll();

        if (this.restorePanel != null)
        {
            BackupConfig config;

            // A cached panel is kept only if its config exists and its set id equals this set's
            // id; otherwise a new one is built.
            if ((config = this.restorePanel.getConfig()) == null || !config.getSetId().equals(info.getId()))
            {
                this.restorePanel = null;
            }
        }

        if (this.restorePanel == null)
        {
            String appType;

            // The panel class is chosen by an exact appType match, with DefaultRestorePanel for
            // every other type; setBackupSetInfo is called only on newly built panels.
            if ("Microsoft Exchange Mail (MAPI)".equals(appType = info.getAppType()))
            {
                this.restorePanel = new FormatConstants();
            }
            else if ("ShadowProtect Bare Metal".equals(appType))
            {
                this.restorePanel = new ConfigTablePanel();
            }
            else if ("Microsoft Windows System Backup".equals(appType))
            {
                this.restorePanel = new SystemStateRestorePanel();
            }
            else
            {
                this.restorePanel = new DefaultRestorePanel();
            }

            this.restorePanel.setBackupSetInfo(info);
        }

        this.restoreContainer.add(this.restorePanel, "Center");
        this.restoreContainer.add(this.buttonBar, "South");

        String type = info.getAppType();
        // Back is made visible for every type except the two Exchange types; for those it keeps
        // whatever visibility it already had.
        showBack = !"Microsoft Exchange Mail".equals(type) && !"Microsoft Exchange Mail (MAPI)".equals(type);

        this.configureForType(type);
        // The file options are shown only for type "FILE", and never when
        // PlatformFlags.isRestricted is set.
        this.fileOptionPanel.setVisible(PlatformFlags.isRestricted ? false : "FILE".equals(type));
        this.showContent(this.restoreContainer);

        if (showBack)
        {
            this.backButton.setVisible(true);
        }

        this.selectPanel.setVisible(true);
        this.nextButton.setVisible(false);
        this.actionButton.setVisible(true);
        this.currentStep = 2;

        this.updateNavigation(true);
    }

    private final void updateNextButton()
    {
        String path = this.pathChooser.getPath().trim();
        // A path of only spaces, such as "   ", trims to empty and disables Next.
        this.nextButton.setEnabled(!"".equals(path));
    }

    static final void refreshNextButton(DecryptFilesWizard wizard)
    {
        wizard.updateNextButton();
    }
}
