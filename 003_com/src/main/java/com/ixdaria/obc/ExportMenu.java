/*
 * Builds a menu-driven chain over one connection settings object. A config menu links each option
 * to an import, export or report step, and each step links its outcomes back to the menu or on to
 * import.
 */
package com.ixdaria.obc;

/**
  1. Export to *.sys file
  2. Export to *.txt file.
  <p>
*/

public class ExportMenu
  extends ChainWorker
{
  /**
   * One-element array shared by every step, so all of them are built over the same settings slot.
   */
  private ConnectionSettings[] nodes = new ConnectionSettings[1];

  public ExportMenu(final ConnectionSettings settings) {
    nodes[0] = settings;

    ConfigMenu mainMenu = new ConfigMenu();
    final ImportConfigFromFileTask fileImport = new ImportConfigFromFileTask(this.nodes);
    final ExportConfigAction sysFileExport = new ExportConfigAction(this.nodes, "EXPORT_SYS");
    final ExportConfigAction txtFileExport = new ExportConfigAction(this.nodes, "EXPORT_TXT");
    final ConfigReport rpt = new ConfigReport(this.nodes);

    mainMenu.link(mainMenu.readConfigOption, fileImport);
    mainMenu.link(mainMenu.writeSysFileOption, sysFileExport);
    mainMenu.link(mainMenu.writeTxtFileOption, txtFileExport);
    mainMenu.link(mainMenu.listConfigOption, rpt);
    mainMenu.link(mainMenu.quitOption, null);

    fileImport.link(fileImport.successResult, mainMenu);
    fileImport.link(fileImport.failureResult, mainMenu);

    sysFileExport.link(sysFileExport.successResult, mainMenu);
    sysFileExport.link(sysFileExport.failureResult, mainMenu);
    // When there is no configuration to export, control goes to the import step, which then
    // returns to the menu.
    sysFileExport.link(sysFileExport.noConfigResult, fileImport);

    txtFileExport.link(txtFileExport.successResult, mainMenu);
    txtFileExport.link(txtFileExport.failureResult, mainMenu);
    txtFileExport.link(txtFileExport.noConfigResult, fileImport);

    rpt.link(rpt.found, mainMenu);
    // The report likewise sends control to import when no configuration is found.
    rpt.link(rpt.notFound, fileImport);

    // Execution starts at the menu.
    this.setHead(mainMenu);
  }
}
