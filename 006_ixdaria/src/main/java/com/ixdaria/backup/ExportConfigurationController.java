/*
 * Exports a UtilityConfig to a file chosen at the console. The constructor picks the file-name
 * prompt text from exportType. select() checks the first configuration, asks for a file name and,
 * if the file exists, asks for overwrite confirmation. It then calls ConfigFileExporter for a
 * system or text file, prints the outcome and returns one of three ActionResult instances. An
 * IOException makes it return null instead.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
*  Export configuration from utility to a file (sys or txt).
*
*/
public class ExportConfigurationController extends ControllerBase
{
	/*
	 * Result for export configuration
	 */
	public final ActionResult successResult = new ActionResult(this);

	/**
	 * Each result is a separate instance owned by this controller, so callers can tell outcomes
	 * apart by identity.
	 */
	public final ActionResult failureResult = new ActionResult(this);

	public final ActionResult notFoundResult = new ActionResult(this);

	/*
	 * Console prompt for the process
	 */
	private static final String[] fileExistMessage = {
		"File exist!"
	};
	
	private static final String[] exportTitle = {
		"Export Configuration to file"
	};

	private ConsolePrompt fileNamePrompt;

	private ConsolePrompt overwritePrompt;	

	private String exportType;	

	private UtilityConfig[] configurations;
	

	/**
	 * Construct a configuration exporter
	 */	
	public ExportConfigurationController(UtilityConfig[] configurations, String exportType)
	{			
		this.configurations = configurations;		
		this.exportType = exportType;		

		// Any type other than EXPORT_SYS, including an unrecognised one, gets the *.txt prompt.
		if("EXPORT_SYS".equals(exportType)){
			fileNamePrompt = new ConsolePrompt(exportTitle, "Enter File Name (*.sys): ");	
		}else if("EXPORT_TXT".equals(exportType)){
			fileNamePrompt = new ConsolePrompt(exportTitle, "Enter File Name (*.txt): ");
		}else{
			fileNamePrompt = new ConsolePrompt(exportTitle, "Enter File Name (*.txt): ");
		}
		
		overwritePrompt = new ConsolePrompt(fileExistMessage, "Confirm Overwrite (Y/N): ");	

	}
	
	/**
	 * Export configuration to sys or text file.
	 * @return the result of the export, or null if an IO error occurred
	 */
	public ActionResult select() {
		try{
			// Only the first configuration is exported. An empty array throws
			// ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
			UtilityConfig anyConfig = configurations[0];
			if (anyConfig == null){
				System.out.println("Current Configuration NOT Found");
				return notFoundResult;
			}

			if (anyConfig.isEmpty()) {
				System.out.println("Current Configuration NOT Found");
				return notFoundResult;
			} else {
				// Every branch below returns, except when exportType is neither EXPORT_SYS nor
				// EXPORT_TXT; then nothing is exported and the loop asks for a file name again.
				while(true) {
					fileNamePrompt.show();
					String fileName = fileNamePrompt.getInput();
					if(!"".equals(fileName)){
						File selectedFile = new File(fileName);
						if(selectedFile.exists()){
							overwritePrompt.show();
							String userInput = overwritePrompt.getInput();
							// Confirmation is case-insensitive, so Y or y continues and any other
							// answer returns failureResult without writing.
							if(!userInput.toUpperCase().equals("Y")){
								System.out.println("No file exported");
								System.out.println("");
								return failureResult;
							}
						}
						
						if("EXPORT_SYS".equals(exportType)){
							// The exporter gets the raw name as typed, while the printed path is
							// that name resolved to an absolute path against the working
							// directory.
							boolean exported = ConfigFileExporter.exportSystemFile(anyConfig.toMap(), fileName);	
							if(exported){								
								System.out.println("Current Configuration exported as system file");
								System.out.println(new StringBuffer().append("File Path: ").append(selectedFile.getAbsolutePath()).toString());
								System.out.println("");
								return successResult;
							}else{								
								System.out.println(new StringBuffer().append("Failed to export file to ").append(fileName).toString());
								System.out.println("Please try again or use another filename");
								System.out.println("");
								return failureResult;
							}							
						}else if("EXPORT_TXT".equals(exportType)){
							boolean exported = ConfigFileExporter.exportTextFile(anyConfig.toMap(), fileName);	
							if(exported){								
								System.out.println("SUCCESS!");	
								System.out.println(new StringBuffer().append("Current Configuration exported as plain text file").append(fileName).toString());								
								System.out.println(new StringBuffer().append("File Path: ").append(selectedFile.getAbsolutePath()).toString());
								System.out.println("");
								return successResult;
							}else{								
								System.out.println(new StringBuffer().append("Failed to export file to ").append(fileName).toString());
								System.out.println("Please try again or use another filename");
								System.out.println("");
								return failureResult;
							}		
							
						}
						
					}else{
						System.out.println("Current Configuration NOT Found");
						System.out.println("");
						return failureResult;
					}
				}				
			}
		}catch (IOException ioe) {
			// Returns null rather than failureResult, so callers must handle a null result as a
			// separate outcome.
			System.out.println("");
			System.out.println("IO Exception raised when exporting configuration to file");
			ioe.printStackTrace();
			System.out.println("");
			System.out.println("Exit Utility");
			return null;
		}
	}
	
}
