/*
 * Wires the console configuration utility's menus into a graph: each controller's results point to
 * the next controller. They all share one single-slot config array, so a file read in one menu is
 * seen by the export and list menus.
 */
package com.ixdaria.backup;

public class ConfigUtilityMenu extends MenuRoot
{

	/**
	 * A one-element array gives the controllers a shared mutable slot. ReadConfigMenu replaces
	 * slot 0 and the others read it.
	 */
	private UtilityConfig[] configs = new UtilityConfig[1];
	
	public ConfigUtilityMenu(UtilityConfig newConfig)
	{
		super();
		
		configs[0] = newConfig;
		
		MainMenu mainMenu = new MainMenu();
		ReadConfigMenu readConfigMenu = new ReadConfigMenu(configs);
		ExportConfigurationController exportSysController = new ExportConfigurationController(configs, "EXPORT_SYS");
		ExportConfigurationController exportTxtController = new ExportConfigurationController(configs, "EXPORT_TXT");
		ListConfigMenu listConfigMenu = new ListConfigMenu(configs);
		
		mainMenu.setNext(mainMenu.readOption, readConfigMenu);
		mainMenu.setNext(mainMenu.writeSysOption, exportSysController);
		mainMenu.setNext(mainMenu.writeTxtOption, exportTxtController);
		mainMenu.setNext(mainMenu.listOption, listConfigMenu);
		// Quit is the only result mapped to a null next controller.
		mainMenu.setNext(mainMenu.quitOption, null);
		
		readConfigMenu.setNext(readConfigMenu.loadedOption, mainMenu);
		readConfigMenu.setNext(readConfigMenu.failOption, mainMenu);
		
		exportSysController.setNext(exportSysController.successResult, mainMenu);
		exportSysController.setNext(exportSysController.failureResult, mainMenu);
		// The not-found result of an export leads to the read menu rather than back to the main
		// menu.
		exportSysController.setNext(exportSysController.notFoundResult, readConfigMenu);
		
		exportTxtController.setNext(exportTxtController.successResult, mainMenu);
		exportTxtController.setNext(exportTxtController.failureResult, mainMenu);
		exportTxtController.setNext(exportTxtController.notFoundResult, readConfigMenu);
		
		listConfigMenu.setNext(listConfigMenu.continueOption, mainMenu);
		// Back leads to the read menu; ListConfigMenu returns it when no configuration is loaded
		// or the loaded one holds nothing.
		listConfigMenu.setNext(listConfigMenu.backOption, readConfigMenu);
		
		setStartController(mainMenu);
	}
}
