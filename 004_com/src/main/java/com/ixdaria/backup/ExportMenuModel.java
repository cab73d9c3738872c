/*
 * Wires a small menu-driven state machine for importing, exporting and listing a configuration.
 * Each step is told which step follows each of its outcomes, and configMenu is set as the starting
 * point. Every step receives the same one-element sources array, whose slot starts out holding the
 * given source.
 */
package com.ixdaria.backup;

public class ExportMenuModel extends MenuFlow
{
    /**
     * A single slot is enough; it is shared by reference with every step built in the constructor.
     */
    private ConfigMap[] sources = new ConfigMap[1];
    
    public ExportMenuModel( ConfigMap source )
    {
        super();
        
        sources[0] = source;
        
        ConfigMenu configMenu = new ConfigMenu();
        ConfigFileImporter configFileImporter = new ConfigFileImporter( sources);
        ConfigExporter exportSysItem = new ConfigExporter( sources, "EXPORT_SYS");
        ConfigExporter exportTxtItem = new ConfigExporter( sources, "EXPORT_TXT");
        ConfigReport configReport = new ConfigReport( sources);
        
        configMenu.setTransition( configMenu.menuOptionRead, configFileImporter);
        configMenu.setTransition( configMenu.menuOptionWriteSys, exportSysItem);
        configMenu.setTransition( configMenu.menuOptionWriteTxt, exportTxtItem);
        configMenu.setTransition( configMenu.menuOptionList, configReport);
        // Quit maps to null, so it has no next step.
        configMenu.setTransition( configMenu.menuOptionQuit, null);
        
        configFileImporter.setTransition( configFileImporter.successResult, configMenu);
        configFileImporter.setTransition( configFileImporter.failureResult, configMenu);
        
        exportSysItem.setTransition( exportSysItem.successResult, configMenu);
        exportSysItem.setTransition( exportSysItem.failureResult, configMenu);
        // A retry result from either exporter goes to the file importer, which then returns to the
        // menu.
        exportSysItem.setTransition( exportSysItem.retryResult, configFileImporter);
        
        exportTxtItem.setTransition( exportTxtItem.successResult, configMenu);
        exportTxtItem.setTransition( exportTxtItem.failureResult, configMenu);
        exportTxtItem.setTransition( exportTxtItem.retryResult, configFileImporter);
        
        configReport.setTransition( configReport.foundResult, configMenu);
        // When the report finds nothing, the flow continues with the importer instead of returning
        // to the menu.
        configReport.setTransition( configReport.notFoundResult, configFileImporter);
        
        setInitialMenu( configMenu);
    }
}
