/*
 * Shows which kind of backup a set performs and, for kinds that have variants, lets the user pick
 * one with radio buttons. Every possible row is built once in buildLayout and stacked in a
 * single-column grid. showBackupType then hides every row and reveals only the one matching the
 * backup type, preselecting a radio button from the stored action. getSelectedAction reads back
 * the chosen button's action command, which the caller stores on the backup set. All radio buttons
 * share one ButtonGroup, so at most one is selected across every row.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

public class BackupTypePanel
    extends JDefaultTitledLineBorderPanel {

  protected static final Icon backupTypeIcon = new ImageIcon(BackupTypePanel.class.
      getResource("/images/subtitle_bktype.png"));

  BorderLayout borderLayout4 = new BorderLayout();
  JPanel optionsPanel = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Types without variants are shown as a plain label, while types with variants get a panel of
   * radio buttons.
   */
  JIxdariaLabel fileOption = new JIxdariaLabel(UIRes.res.getMessage(
      "BTYPE_FILE"));
  JIxdariaLabel lotusNotesOption = new JIxdariaLabel(UIRes.res.getMessage(
      "BTYPE_LOTUS_NOTES_DB"));
  JPanel lotusDominoPanel = new JPanel();
  JPanel exchangeMailPanel = new JPanel();
  JIxdariaLabel exchangeMailOption = new JIxdariaLabel(UIRes.res.getMessage(
      "MS_EXCHANGE_MAILBOX"));
  JPanel sqlServerPanel = new JPanel();
  JIxdariaLabel mysqlOption = new JIxdariaLabel(UIRes.res.getMessage(
      "BTYPE_MYSQL_DB"));
  JPanel oraclePanel = new JPanel();
  JIxdariaLabel systemStateOption = new JIxdariaLabel(UIRes.res.getMessage(
      "BTYPE_SYSSTATE"));
  JPanel shadowProtectPanel = new JPanel();
  JIxdariaLabel mswinSystemOption = new JIxdariaLabel(UIRes.res.getMessage(
      "BTYPE_MSWIN_SYSTEM"));

  /**
   * Each radio panel uses GridLayout with zero rows and one column, so its buttons stack
   * vertically in as many rows as are added, with a 2-pixel gap between them.
   */
  GridLayout lotusDominoLayout = new GridLayout(0, 1, 0, 2);
  ThemedRadioButton lotusDominoDbOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_LOTUS_DOMINO_DB"));
  ThemedRadioButton lotusDominoLogOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_LOTUS_DOMINO_LOG"));

  GridLayout exchangeMailLayout = new GridLayout(0, 1, 0, 2);
  ThemedRadioButton exchangeFullOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSEX_FULL"));
  ThemedRadioButton exchangeIncrementalOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSEX_INCREMENTAL"));

  GridLayout sqlServerLayout = new GridLayout(0, 1, 0, 2);
  ThemedRadioButton sqlFullOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSSQL_FULL"));
  ThemedRadioButton sqlDiffOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSSQL_DIFF"));
  ThemedRadioButton sqlLogOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSSQL_LOG"));

  GridLayout oracleLayout = new GridLayout(0, 1, 0, 2);
  ThemedRadioButton oracleDbOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_ORACLE_DB"));
  ThemedRadioButton oracleLogOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_ORACLE_LOG"));

  GridLayout shadowProtectLayout = new GridLayout(0, 1, 0, 2);
  ThemedRadioButton shadowFullOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_SHADOW_PROTECT_FULL"));
  ThemedRadioButton shadowDiffOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_SHADOW_PROTECT_DIFF"));
  ThemedRadioButton shadowIncrementOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_SHADOW_PROTECT_INCREMENT"));

  /**
   * This four-option row is used for Exchange Server only when
   * MSExchangeBackupManager.isExchange2010 accepts the stored version. Other Exchange Server
   * versions use exchangeMailPanel instead.
   */
  JPanel exchangeVssPanel = new JPanel();
  GridLayout exchangeVssLayout = new GridLayout(0, 1, 0, 2);
  ThemedRadioButton exchangeVssFullOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSEX_VSS_FULL"));
  ThemedRadioButton exchangeVssCopyOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSEX_VSS_COPY"));
  ThemedRadioButton exchangeVssIncrementalOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSEX_VSS_INCREMENTAL"));
  ThemedRadioButton exchangeVssDifferentialOption = new ThemedRadioButton(
      UIRes.res.getMessage("BTYPE_MSEX_VSS_DIFFERENTIAL"));

  /**
   * Holds every radio button from all six panels, so selecting one in the shown panel clears any
   * selection left over from another type.
   */
  ButtonGroup typeGroup = new ButtonGroup();

  public BackupTypePanel() {
    super(UIRes.res.getMessage("BACKUP"), backupTypeIcon);
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void buildLayout() {

    setLayout(borderLayout4);
    optionsPanel.setLayout(gridBagLayout1);
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    optionsPanel.setOpaque(false);

    lotusDominoPanel.setLayout(lotusDominoLayout);
    exchangeMailPanel.setLayout(exchangeMailLayout);
    sqlServerPanel.setLayout(sqlServerLayout);
    oraclePanel.setLayout(oracleLayout);
    shadowProtectPanel.setLayout(shadowProtectLayout);
    exchangeVssPanel.setLayout(exchangeVssLayout);

    lotusDominoPanel.setOpaque(false);
    exchangeMailPanel.setOpaque(false);
    sqlServerPanel.setOpaque(false);
    oraclePanel.setOpaque(false);
    shadowProtectPanel.setOpaque(false);
    exchangeVssPanel.setOpaque(false);

    // Action commands are the values stored as the backup action. Every full option gives
    // DATABASE, differential ones give DIFFERENTIAL, the Exchange VSS copy option gives COPY, and
    // every log or incremental option gives LOG. The same string therefore means different things
    // depending on the type.
    lotusDominoDbOption.setActionCommand("DATABASE");
    lotusDominoLogOption.setActionCommand("LOG");
    exchangeFullOption.setActionCommand("DATABASE");
    exchangeIncrementalOption.setActionCommand("LOG");
    sqlFullOption.setActionCommand("DATABASE");
    sqlDiffOption.setActionCommand("DIFFERENTIAL");
    sqlLogOption.setActionCommand("LOG");
    oracleDbOption.setActionCommand("DATABASE");
    oracleLogOption.setActionCommand("LOG");
    shadowFullOption.setActionCommand("DATABASE");
    shadowDiffOption.setActionCommand("DIFFERENTIAL");
    shadowIncrementOption.setActionCommand("LOG");

    exchangeVssFullOption.setActionCommand("DATABASE");
    exchangeVssCopyOption.setActionCommand("COPY");
    exchangeVssIncrementalOption.setActionCommand("LOG");
    exchangeVssDifferentialOption.setActionCommand("DIFFERENTIAL");

    // Rows 0 to 11 all share weightx 1.0 and horizontal fill, so each row spans the panel width.
    // Because GridBagLayout skips hidden components, only the row left visible by showBackupType
    // takes up space.
    add(optionsPanel, BorderLayout.NORTH);
    optionsPanel.add(fileOption,
                     new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(lotusNotesOption,
                     new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(lotusDominoPanel,
                     new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    // lotusDominoLogOption is added to this panel near the end of the method, after this one, so
    // the grid shows the database option first.
    lotusDominoPanel.add(lotusDominoDbOption);
    // The Exchange radio panel sits at row 3, above the Exchange mailbox label at row 4.
    // showBackupType never shows the two together.
    optionsPanel.add(exchangeMailPanel,
                     new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    exchangeMailPanel.add(exchangeFullOption);
    exchangeMailPanel.add(exchangeIncrementalOption);
    optionsPanel.add(exchangeMailOption,
                     new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(sqlServerPanel,
                     new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    sqlServerPanel.add(sqlFullOption);
    sqlServerPanel.add(sqlDiffOption);
    sqlServerPanel.add(sqlLogOption);
    optionsPanel.add(mysqlOption,
                     new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(oraclePanel,
                     new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    oraclePanel.add(oracleDbOption);
    oraclePanel.add(oracleLogOption);
    optionsPanel.add(systemStateOption,
                     new GridBagConstraints(0, 8, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(shadowProtectPanel,
                     new GridBagConstraints(0, 9, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(mswinSystemOption,
                     new GridBagConstraints(0, 10, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(exchangeVssPanel,
                     new GridBagConstraints(0, 11, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    // Buttons appear top to bottom in the order they are added: full, differential, incremental
    // for ShadowProtect, and full, copy, incremental, differential for Exchange VSS.
    shadowProtectPanel.add(shadowFullOption);
    shadowProtectPanel.add(shadowDiffOption);
    shadowProtectPanel.add(shadowIncrementOption);

    exchangeVssPanel.add(exchangeVssFullOption);
    exchangeVssPanel.add(exchangeVssCopyOption);
    exchangeVssPanel.add(exchangeVssIncrementalOption);
    exchangeVssPanel.add(exchangeVssDifferentialOption);
    lotusDominoPanel.add(lotusDominoLogOption);
    // Membership in typeGroup is independent of which panel a button sits in. A new button left
    // out of this list could stay selected alongside another.
    typeGroup.add(lotusDominoDbOption);
    typeGroup.add(lotusDominoLogOption);
    typeGroup.add(exchangeFullOption);
    typeGroup.add(exchangeIncrementalOption);
    typeGroup.add(sqlFullOption);
    typeGroup.add(sqlDiffOption);
    typeGroup.add(sqlLogOption);
    typeGroup.add(oracleDbOption);
    typeGroup.add(oracleLogOption);
    typeGroup.add(shadowFullOption);
    typeGroup.add(shadowDiffOption);
    typeGroup.add(shadowIncrementOption);

    typeGroup.add(exchangeVssFullOption);
    typeGroup.add(exchangeVssCopyOption);
    typeGroup.add(exchangeVssIncrementalOption);
    typeGroup.add(exchangeVssDifferentialOption);
  }

  /**
   * Returns an action only while one of the six radio panels is visible. For label-only types such
   * as FILE, MySQL or System State it returns an empty string, even if a button from an earlier
   * type is still selected in the group. Example: after showBackupType("Oracle Database Server",
   * ver, "LOG") it returns "LOG"; after showBackupType("MySQL", ver, "LOG") it returns "".
   */
  public final String getSelectedAction() {
    if (      lotusDominoPanel.isVisible() ||
              exchangeMailPanel.isVisible() ||
              sqlServerPanel.isVisible() ||
              oraclePanel.isVisible() ||
              shadowProtectPanel.isVisible() ||
              exchangeVssPanel.isVisible()) {
      // A null selection also gives the empty string.
      ButtonModel selection = typeGroup.getSelection();
      if (selection != null) {
        return selection.getActionCommand();
      }
    }
    return "";
  }

  /**
   * Types are matched by exact, case-sensitive string equality. A null or unrecognised type
   * matches nothing and ends in the file view.
   */
  public final void showBackupType(String type, String ver, String action) {
    // Everything is hidden first, so switching from one backup set to another never leaves the
    // previous type's row showing.
    fileOption.setVisible(false);
    lotusDominoPanel.setVisible(false);
    lotusNotesOption.setVisible(false);
    exchangeMailOption.setVisible(false);
    exchangeMailPanel.setVisible(false);
    sqlServerPanel.setVisible(false);
    mysqlOption.setVisible(false);
    oraclePanel.setVisible(false);
    systemStateOption.setVisible(false);
    shadowProtectPanel.setVisible(false);
    mswinSystemOption.setVisible(false);
    exchangeVssPanel.setVisible(false);

    if ( ("FILE").equals(type)) {
      fileOption.setVisible(true);
    }
    else {
      // For each type with variants, an action that matches none of its options selects the full
      // or database option, so an empty or unknown action shows a full backup. Example: "Lotus
      // Domino" with action "" selects lotusDominoDbOption.
      if ( ("Lotus Domino").equals(type)) {
        lotusDominoPanel.setVisible(true);
        if ( ("LOG").equals(action)) {
          lotusDominoLogOption.setSelected(true);
        }
        else {
          lotusDominoDbOption.setSelected(true);
        }
        // Returning here skips the file-view fallback at the end of the method.
        return;
      }
      if ( ("Lotus Notes").equals(type)) {
        lotusNotesOption.setVisible(true);
        return;
      }
      // Both Exchange mail type names map to the same label.
      if ( ("Microsoft Exchange Mail").equals(type) || ("Microsoft Exchange Mail (MAPI)").equals(type)) {
        exchangeMailOption.setVisible(true);
        return;
      }
      // Example: if isExchange2010 accepts ver and action is "COPY", the four-option VSS panel is
      // shown with the copy option selected. If it rejects ver, the two-option panel is shown and
      // "COPY" falls back to the full option.
      if ( ("Microsoft Exchange Server").equals(type)) {
        if (MSExchangeBackupManager.isExchange2010(ver)) {
          exchangeVssPanel.setVisible(true);
          if ( ("LOG").equals(action)) {
            exchangeVssIncrementalOption.setSelected(true);
          }
          else if ( ("DIFFERENTIAL").equals(action)) {
            exchangeVssDifferentialOption.setSelected(true);
          }
          else if ( ("COPY").equals(action)) {
            exchangeVssCopyOption.setSelected(true);
          }
          else {
            exchangeVssFullOption.setSelected(true);
          }
        }
        else {
          exchangeMailPanel.setVisible(true);
          if ( ("LOG").equals(action)) {
            exchangeIncrementalOption.setSelected(true);
          }
          else {
            exchangeFullOption.setSelected(true);
          }
        }
        return;
      }
      // DIFFERENTIAL is checked before LOG, and any other action, including an empty one, selects
      // the full option.
      if ( ("Microsoft SQL Server").equals(type)) {
        sqlServerPanel.setVisible(true);
        if ( ("DIFFERENTIAL").equals(action)) {
          sqlDiffOption.setSelected(true);
        }
        else if ( ("LOG").equals(action)) {
          sqlLogOption.setSelected(true);
        }
        else {
          sqlFullOption.setSelected(true);
        }
        return;
      }
      if ( ("MySQL").equals(type)) {
        mysqlOption.setVisible(true);
        return;
      }
      // Oracle offers only database and log options, so a stored "DIFFERENTIAL" selects the
      // database option here.
      if ( ("Oracle Database Server").equals(type)) {
        oraclePanel.setVisible(true);
        if ( ("LOG").equals(action)) {
          oracleLogOption.setSelected(true);
        }
        else {
          oracleDbOption.setSelected(true);
        }
        return;
      }
      if ( ("System State").equals(type)) {
        systemStateOption.setVisible(true);
        return;
      }
      // ShadowProtect stores its incremental choice under the action LOG, so a stored "LOG"
      // selects shadowIncrementOption.
      if ( ("ShadowProtect Bare Metal").equals(type)) {
        shadowProtectPanel.setVisible(true);
        if ( ("DIFFERENTIAL").equals(action)) {
          shadowDiffOption.setSelected(true);
        }
        else if ( ("LOG").equals(action)) {
          shadowIncrementOption.setSelected(true);
        }
        else {
          shadowFullOption.setSelected(true);
        }
        return;
      }
      if ( ("Microsoft Windows System Backup").equals(type)) {
        mswinSystemOption.setVisible(true);
        return;
      }
      // Unrecognised types are shown as file backups
      fileOption.setVisible(true);
    }
  }
}
