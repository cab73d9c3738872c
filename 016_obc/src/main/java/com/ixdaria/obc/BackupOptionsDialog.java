/*
 * Builds the backup options dialog. The user picks a backup set from a combo box, then a mode: the
 * normal run (labelled offsite or local copy) or a seed load to a chosen folder. The user also
 * picks a delta type, and OK starts the run. init lays out the widgets, fills the combo and
 * registers listeners, and only then selects the first set, so the combo's item listener sees that
 * change. doOK reads the same widgets to choose between LocalBackupLauncher and
 * JMultitaskSeedLoadProgressDialog, while the static accessors at the end let separate listener
 * and header classes reach private update methods and the delta section's collapsed state.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.encryptedio.LocalCopySetting;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.window.JMultitaskSeedLoadProgressDialog;

public class BackupOptionsDialog extends BaseDialog
{
   private static final Icon backupSetIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/subtitle_bkset.png"));

   private static final Icon deltaIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/subtitle_delta.png"));

   private static final Icon backupTypeIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/subtitle_bktype.png"));

   private static final Icon backupToIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/subtitle_bkto.png"));

   private static final Icon destDirIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/subtitle_destdir.png"));

   private static final Icon plusIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/ico-b_plus.png"));

   private static final Icon minusIcon = new ImageIcon(BackupOptionsDialog.class.getResource("/images/ico-b_minus.png"));

   protected String deltaTypeLabel = Messages.bundle.getString("SUBTITLE_DELTA_TYPE");

   protected String disabledText = Messages.bundle.getString("DISABLED");

   protected String offsiteLabel = Messages.bundle.getString("BMODE_OFFSITE");

   protected String localCopyLabel = Messages.bundle.getString("BMODE_LOCAL") + " (" + Messages.bundle.getString("LOCAL_COPY") + ")";

   protected String seedLoadLabel = Messages.bundle.getString("BMODE_LOCAL") + " (" + Messages.bundle.getString("SEED_LOAD") + ")";

   protected String fileTypeLabel = Messages.bundle.getString("BTYPE_FILE");

   protected String lotusTypeLabel = Messages.bundle.getString("BTYPE_LOTUS_NOTES_DB");

   protected String msExchangeTypeLabel = Messages.bundle.getString("BTYPE_MSEX_MAIL");

   protected String mySqlTypeLabel = Messages.bundle.getString("BTYPE_MYSQL_DB");

   protected String systemStateTypeLabel = Messages.bundle.getString("BTYPE_SYSSTATE");

   protected String noBackupSetText = Messages.bundle.getString("NO_EXISTING_BACKUP_SET");

   /**
    * Tracks whether deltaPanel is shown. It starts true to match the visible panel and the minus
    * icon the header is built with, and toggleDeltaSection compares against it to skip calls that
    * would change nothing.
    */
   private boolean deltaSectionExpanded = true;

   PanelHeader toggleHeader = new OptionsHeaderPanel(this, Messages.bundle.getString("OPTIONS"), minusIcon);

   JPanel mainPanel = new JPanel();

   BorderLayout mainLayout = new BorderLayout(0, 4);

   JDefaultTitledLineBorderPanel backupSetSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("BACKUP_SET"), backupSetIcon);

   JDefaultTitledLineBorderPanel backupToSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("SUBTITLE_BACKUP_TO"), backupToIcon);

   BorderLayout backupSetLayout = new BorderLayout();

   BorderLayout backupToLayout = new BorderLayout();

   JPanel backupToContentPanel = new JPanel();

   StyledComboBox backupSetCombo = new StyledComboBox();

   JPanel backupModePanel = new JPanel();

   BorderLayout backupModeLayout = new BorderLayout();

   /**
    * Starts with the offsite text. updateLocalModeLabel rewrites it for each backup set, switching
    * to the local copy label when the set's local copy setting is both enabled and local-only.
    */
   ThemedRadioButton localCopyRadio = new ThemedRadioButton(this.offsiteLabel);

   ThemedRadioButton seedLoadRadio = new ThemedRadioButton(this.seedLoadLabel);

   /**
    * Made visible under the normal mode radio only when the set keeps a local copy in addition to
    * the offsite run.
    */
   JIxdariaLabel localCopyNote = new JIxdariaLabel("& " + this.localCopyLabel);

   ButtonGroup spareGroup = new ButtonGroup();

   ButtonGroup modeGroup = new ButtonGroup();

   JPanel deltaPanel = new JPanel();

   BorderLayout deltaPanelLayout = new BorderLayout(0, 4);

   JDefaultTitledLineBorderPanel deltaTypeSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("SUBTITLE_DELTA_TYPE"), deltaIcon);

   BorderLayout deltaTypeLayout = new BorderLayout();

   JPanel deltaRadioPanel = new JPanel();

   GridLayout deltaRadioLayout = new GridLayout(0, 1, 0, 2);

   ThemedRadioButton fullRadio = new ThemedRadioButton(Messages.bundle.getString("DELTATYPE_FULL"));

   ThemedRadioButton differentialRadio = new ThemedRadioButton(Messages.bundle.getString("DELTATYPE_DIFFERENTIAL"));

   ThemedRadioButton incrementalRadio = new ThemedRadioButton(Messages.bundle.getString("DELTATYPE_INCREMENTAL"));

   ButtonGroup deltaGroup = new ButtonGroup();

   DestinationPanel destinationPanel = new DestinationPanel();

   DirectoryChooserPanel seedDestinationField = new DirectoryChooserPanel(Messages.bundle.getString("SELECT_SEED_LOAD_DESTINATION"));

   JPanel seedPanel = new JPanel();

   BorderLayout seedPanelLayout = new BorderLayout(0, 0);

   BorderLayout backupToContentLayout = new BorderLayout(0, 2);

   JPanel seedDestPanel = new JPanel();

   BorderLayout seedDestLayout = new BorderLayout(0, 0);

   JPanel deltaOptionsPanel = new JPanel();

   BorderLayout deltaOptionsLayout = new BorderLayout();

   /**
    * Stands in for the three delta radios while seed load is selected, so the section shows just
    * the full type.
    */
   JIxdariaLabel fullDeltaNote = new JIxdariaLabel(Messages.bundle.getString("DELTATYPE_FULL"));

   public BackupOptionsDialog()
   {
      this.init();
   }

   public BackupOptionsDialog(Frame parent)
   {
      super(parent);
      this.init();
   }

   /**
    * Order matters here. The combo is filled, with its selection cleared, before any listener
    * exists, so loading triggers no refresh; selecting index 0 afterwards goes through the newly
    * added item listener. Any exception is only printed, which can leave a partly built dialog.
    */
   private final void init()
   {
      try
      {
         this.jbInit();
         this.setupPanelsAndHomeDir();
         this.loadBackupSets();
         this.registerListeners();
         if (this.backupSetCombo.getItemCount() > 0)
         {
            this.backupSetCombo.setSelectedIndex(0);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Assembles the widget tree: mainPanel holds the backup set section at the top, the destination
    * panel in the center and deltaPanel at the bottom, and deltaPanel stacks the backup-to section
    * above the delta type section. It also sets the defaults the rest of the code relies on: full
    * delta and the normal mode selected, and the seed folder field disabled until seed load is
    * chosen.
    */
   private final void jbInit()
   {
      this.mainPanel.setLayout(this.mainLayout);
      this.mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      this.mainPanel.setOpaque(false);
      this.backupSetSection.setLayout(this.backupSetLayout);
      this.backupToSection.setLayout(this.backupToLayout);
      this.backupModePanel.setLayout(this.backupModeLayout);
      this.backupModePanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
      this.backupModePanel.setOpaque(false);
      this.backupToContentPanel.setLayout(this.backupToContentLayout);
      this.backupToContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
      this.backupToContentPanel.setOpaque(false);
      this.setTitle(Messages.bundle.getString("BACKUP_OPTIONS"));
      this.localCopyNote.setBorder(BorderFactory.createEmptyBorder(2, 16, 0, 0));
      this.deltaPanel.setLayout(this.deltaPanelLayout);
      this.deltaTypeSection.setLayout(this.deltaTypeLayout);
      this.deltaPanel.setOpaque(false);
      this.deltaRadioPanel.setLayout(this.deltaRadioLayout);
      this.deltaRadioPanel.setOpaque(false);
      // runLocalBackup passes these action commands on as the delta mode code, and
      // updateDeltaOptions compares the same codes against the set's getDeltaMode value.
      this.incrementalRadio.setActionCommand("I");
      this.differentialRadio.setActionCommand("D");
      this.fullRadio.setActionCommand("F");
      this.fullRadio.setSelected(true);
      this.localCopyRadio.setSelected(true);
      this.seedDestinationField.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
      this.seedDestinationField.setEnabled(false);
      this.seedPanel.setLayout(this.seedPanelLayout);
      this.seedLoadRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
      this.seedDestPanel.setLayout(this.seedDestLayout);
      this.seedDestPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
      this.seedDestPanel.setOpaque(false);
      this.seedPanel.setOpaque(false);
      this.deltaOptionsPanel.setLayout(this.deltaOptionsLayout);
      this.deltaOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
      this.deltaOptionsPanel.setOpaque(false);
      this.backupSetSection.add(this.backupModePanel, "North");
      this.backupSetSection.add(this.backupModePanel, "North");
      this.backupToSection.add(this.backupToContentPanel, "North");
      this.backupModePanel.add(this.backupSetCombo, "Center");
      this.modeGroup.add(this.localCopyRadio);
      this.modeGroup.add(this.seedLoadRadio);
      this.mainPanel.add(this.deltaPanel, "South");
      this.deltaRadioPanel.add(this.fullRadio);
      this.deltaRadioPanel.add(this.differentialRadio);
      this.deltaRadioPanel.add(this.incrementalRadio);
      this.deltaOptionsPanel.add(this.fullDeltaNote, "North");
      this.deltaTypeSection.add(this.deltaOptionsPanel, "North");
      this.deltaGroup.add(this.fullRadio);
      this.deltaGroup.add(this.differentialRadio);
      this.deltaGroup.add(this.incrementalRadio);
      this.mainPanel.add(this.backupSetSection, "North");
      this.mainPanel.add(this.destinationPanel, "Center");
      // seedPanel stacks the normal mode radio at the top, its local copy note in the middle and
      // seedDestPanel, holding the seed load radio, at the bottom. Both radios share modeGroup, so
      // only one mode can be on at a time.
      this.seedPanel.add(this.localCopyNote, "Center");
      this.backupToContentPanel.add(this.seedDestinationField, "Center");
      this.backupToContentPanel.add(this.seedPanel, "North");
      this.seedPanel.add(this.seedDestPanel, "South");
      this.seedPanel.add(this.localCopyRadio, "North");
      this.seedDestPanel.add(this.seedLoadRadio, "North");
      this.deltaPanel.add(this.deltaTypeSection, "Center");
      this.deltaPanel.add(this.backupToSection, "North");
      this.deltaOptionsPanel.add(this.deltaRadioPanel, "Center");
   }

   /**
    * If the user home directory does not exist, the seed folder field keeps whatever default path
    * DirectoryChooserPanel starts with.
    */
   private final void setupPanelsAndHomeDir()
   {
      this.getContentPanel().add(this.mainPanel, "North");
      this.getButtonPanel().add(this.toggleHeader);
      String homeDir = System.getProperty("user.home");
      if (new File(homeDir).exists())
      {
         this.seedDestinationField.setPath(homeDir);
      }
   }

   private final void registerListeners()
   {
      this.backupSetCombo.addItemListener(new BackupSetComboListener(this));
      this.seedLoadRadio.addItemListener(new SeedLoadRadioListener(this));
   }

   /**
    * Runs on both selection and deselection of the seed load radio. When selected, it enables the
    * seed folder field and replaces the delta radios with the full note; when deselected, it
    * reverses both. pack resizes the dialog because the visible rows change.
    */
   private final void onSeedLoadToggled(ItemEvent event)
   {
      boolean isSelected = event.getStateChange() == ItemEvent.SELECTED;
      this.seedDestinationField.setEnabled(isSelected);
      this.fullDeltaNote.setVisible(isSelected);
      this.deltaRadioPanel.setVisible(!isSelected);
      this.pack();
   }

   /**
    * A null list from UploadBase yields one placeholder item and disables OK. A non-null list
    * gives one item per entry, named by BackupSetInfo.getName. The selection is then cleared and
    * the delta section collapsed, so a later selection is needed before any set's options appear.
    */
   protected final void loadBackupSets()
   {
      ArrayList list = UploadBase.getBackupSets();
      BackupSetItem[] items;
      if (list == null)
      {
         items = new BackupSetItem[1];
         items[0] = new BackupSetItem(this.noBackupSetText);
         this.okButton.setEnabled(false);
      }
      else
      {
         items = new BackupSetItem[list.size()];

         for (int i = 0; i < list.size(); i++)
         {
            Object obj = list.get(i);
            if (obj instanceof BackupSetInfo)
            {
               BackupSetInfo info = (BackupSetInfo)obj;
               items[i] = new BackupSetItem(info, info.getName());
            }
         }
      }

      this.backupSetCombo.setModel(new DefaultComboBoxModel(items));
      this.backupSetCombo.setSelectedIndex(-1);
      this.toggleDeltaSection(false);
   }

   /**
    * Each step reads the same set and may change widget sizes or visibility, so pack runs once at
    * the end.
    */
   private final void refreshForBackupSet(BackupSetInfo info)
   {
      this.updateDestinationFor(info);
      this.updateLocalModeLabel(info);
      this.updateDeltaOptions(info);
      this.pack();
   }

   private final void updateDestinationFor(BackupSetInfo backupSet)
   {
      // With no set selected, the destination panel is configured as for the FILE type, with an
      // empty second argument.
      String storageType = "FILE";
      if (backupSet != null)
      {
         storageType = backupSet.getBackupType();
      }

      this.destinationPanel.setBackupType(storageType, "");
   }

   /**
    * There are three outcomes. Enabled and local-only shows the local copy label with no note.
    * Enabled but not local-only shows the offsite label plus the "& local copy" note. No set, no
    * setting or a disabled setting shows the offsite label alone.
    */
   private final void updateLocalModeLabel(BackupSetInfo backupSet)
   {
      boolean isLocalModeOn = false;
      boolean isLocalMode = false;
      if (backupSet != null)
      {
         LocalCopySetting modeInfo = backupSet.getLocalCopySetting();
         if (modeInfo != null)
         {
            isLocalModeOn = modeInfo.isEnabled();
            isLocalMode = modeInfo.isLocalOnly();
         }
      }

      // Any change of backup set returns the mode to the normal run, and because the radios share
      // modeGroup this also clears an earlier seed load choice.
      this.localCopyRadio.setSelected(true);
      if (isLocalModeOn)
      {
         if (isLocalMode)
         {
            this.localCopyRadio.setText(this.localCopyLabel);
            this.localCopyNote.setVisible(false);
         }
         else
         {
            this.localCopyRadio.setText(this.offsiteLabel);
            this.localCopyNote.setVisible(true);
         }
      }
      else
      {
         this.localCopyRadio.setText(this.offsiteLabel);
         this.localCopyNote.setVisible(false);
      }
   }

   private final void updateDeltaOptions(BackupSetInfo backupSet)
   {
      boolean isDeltaSupported = backupSet != null && backupSet.isDeltaEnabled();
      String deltaTypeText = this.deltaTypeLabel;
      if (!isDeltaSupported)
      {
         deltaTypeText = deltaTypeText + " (" + this.disabledText + ")";
      }

      this.deltaTypeSection.setTitleText(deltaTypeText);
      this.fullRadio.setSelected(true);
      // Repeats the seed load visibility rule from onSeedLoadToggled, so a refresh keeps the delta
      // area consistent with the current mode.
      boolean selected = this.seedLoadRadio.isSelected();
      this.fullDeltaNote.setVisible(selected);
      this.deltaRadioPanel.setVisible(!selected);
      if (isDeltaSupported)
      {
         this.setDeltaOptionsEnabled(true);
         String currentDeltaType = backupSet.getDeltaMode();
         if ("D".equals(currentDeltaType))
         {
            this.differentialRadio.setSelected(true);
         }
         else if ("I".equals(currentDeltaType))
         {
            this.incrementalRadio.setSelected(true);
         }
      }
      else
      {
         this.setDeltaOptionsEnabled(false);
      }
   }

   private final void setDeltaOptionsEnabled(boolean enabled)
   {
      this.fullDeltaNote.setEnabled(enabled);
      this.fullRadio.setEnabled(enabled);
      this.differentialRadio.setEnabled(enabled);
      this.incrementalRadio.setEnabled(enabled);
   }

   /**
    * Returns early when the section is already in the requested state, so repeated calls neither
    * swap the icon nor repack. The first call, from loadBackupSets, collapses the section because
    * the flag starts true.
    */
   private final void toggleDeltaSection(boolean show)
   {
      if (this.deltaSectionExpanded == show)
      {
         return;
      }

      this.deltaPanel.setVisible(show);
      if (show)
      {
         this.toggleHeader.setHeaderIcon(minusIcon);
      }
      else
      {
         this.toggleHeader.setHeaderIcon(plusIcon);
      }

      this.deltaSectionExpanded = show;
      this.pack();
   }

   /**
    * Returns without launching when any argument is null. The delta code comes from the action
    * command of deltaGroup's selected radio and falls back to F when nothing is selected. The
    * owner's concrete type picks the launcher overload: a Dialog or Frame owner is passed on, and
    * any other owner launches without one.
    */
   private final void runLocalBackup(Window owner, BackupSetInfo backupSet, String destinationText)
           throws LotusExpt, MSExMessageExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
           SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable,
           BackupException2, RestoreException, IOException, SQLException
   {
      if (owner == null || backupSet == null || destinationText == null)
      {
         return;
      }

      String backupModeCode = "F";
      ButtonModel selectedModel = this.deltaGroup.getSelection();
      if (selectedModel != null)
      {
         backupModeCode = selectedModel.getActionCommand();
      }

      if (owner instanceof Dialog)
      {
         LocalBackupLauncher.launchWithDialogOwner((Dialog)owner, backupSet, destinationText, backupModeCode);
      }
      else if (owner instanceof Frame)
      {
         LocalBackupLauncher.launchWithFrameOwner((Frame)owner, backupSet, destinationText, backupModeCode);
      }
      else
      {
         LocalBackupLauncher.launchWithoutOwner(backupSet, destinationText, backupModeCode);
      }
   }

   private final void runSeedLoadBackup(Window owner, BackupSetInfo backupSet, String destinationText)
           throws LotusExpt, MSExMessageExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
           SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable,
           BackupException2, RestoreException, IOException, SQLException
   {
      String zipFileName = "";
      if (owner == null || backupSet == null || destinationText == null)
      {
         return;
      }

      // Only the set, the destination text and the seed folder path are passed, so the delta
      // selection plays no part in a seed load.
      String seedLoadTempDir = this.seedDestinationField.getPath();
      if (owner instanceof Dialog)
      {
         JMultitaskSeedLoadProgressDialog.showSeedLoad((Dialog)owner, backupSet, destinationText, seedLoadTempDir);
      }
      else if (owner instanceof Frame)
      {
         JMultitaskSeedLoadProgressDialog.showSeedLoad((Frame)owner, backupSet, destinationText, seedLoadTempDir);
      }
      else
      {
         JMultitaskSeedLoadProgressDialog.showSeedLoad(backupSet, destinationText, seedLoadTempDir);
      }
   }

   /**
    * A set is taken only when the combo item is a BackupSetItem wrapping a BackupSetInfo, so the
    * placeholder item yields null. Any Throwable from the chosen run is printed and shown in an
    * error box, and the dialog stays open. The dialog closes whenever the run method returns
    * normally, including its early return on null input.
    */
   protected final void doOK()
   {
      Window owner = this.getOwner();
      BackupSetInfo currentBackupSet = null;
      String destinationText = "";
      Object selectedBackupSet = this.backupSetCombo.getSelectedItem();
      if (selectedBackupSet != null && selectedBackupSet instanceof BackupSetItem)
      {
         Object item = ((BackupSetItem)selectedBackupSet).getValue();
         if (item instanceof BackupSetInfo)
         {
            currentBackupSet = (BackupSetInfo)item;
         }
      }

      destinationText = this.destinationPanel.getDestination();

      try
      {
         if (this.seedLoadRadio.isSelected())
         {
            this.runSeedLoadBackup(owner, currentBackupSet, destinationText);
         }
         else
         {
            this.runLocalBackup(owner, currentBackupSet, destinationText);
         }
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         DialogUtil.showError(this, e.toString());
         return;
      }

      this.closeDialog();
   }

   // Accessors used by the listener and header classes.
   static final void callRefreshForBackupSet(BackupOptionsDialog dialog, BackupSetInfo info)
   {
      dialog.refreshForBackupSet(info);
   }

   static final void callOnSeedLoadToggled(BackupOptionsDialog dialog, ItemEvent event)
   {
      dialog.onSeedLoadToggled(event);
   }

   /**
    * A read-only view of the flag. Changes go through callToggleDeltaSection, so visibility, icon
    * and flag stay in step.
    */
   static final boolean isDeltaSectionExpanded(BackupOptionsDialog dialog)
   {
      return dialog.deltaSectionExpanded;
   }

   static final void callToggleDeltaSection(BackupOptionsDialog dialog, boolean show)
   {
      dialog.toggleDeltaSection(show);
   }
}
