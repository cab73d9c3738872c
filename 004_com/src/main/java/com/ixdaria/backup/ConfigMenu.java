/*
 * Console main menu that prints five numbered options, reads one line and maps the answer to one
 * of the five ReportResult fields, asking again until the input is 1 to 5.
 */
package com.ixdaria.backup;

import java.io.IOException;

public class ConfigMenu extends ReportBase {
	/**
	 * Each choice has its own ReportResult instance, so callers compare the returned object with
	 * these fields to tell which option was picked.
	 */
	public final ReportResult menuOptionRead = new ReportResult(this);
	public final ReportResult menuOptionWriteSys = new ReportResult(this);
	public final ReportResult menuOptionWriteTxt = new ReportResult(this);
	public final ReportResult menuOptionList = new ReportResult(this);
	public final ReportResult menuOptionQuit = new ReportResult(this);

	private static final String[] menuItems = new String[] { "Main Menu:", "----------", " (1). Read Configuration From File",
			" (2). Write Configuration To Sys File", " (3). Write Configuration To Txt File", " (4). List Current Configuration", " (5). Quit" };

	private TextLineList menu = new TextLineList(menuItems, "Your Choice: ");

	public final ReportResult chooseOption() {
		try {
			while (true) {
				menu.printLines();
				String choice = menu.readFileText();

				System.out.println("");

				if ("1".equals(choice))
					return menuOptionRead;

				if ("2".equals(choice))
					return menuOptionWriteSys;

				if ("3".equals(choice))
					return menuOptionWriteTxt;
				if ("4".equals(choice))
					return menuOptionList;
				if ("5".equals(choice)) {
					System.out.println("Exit Utility");
					System.out.println("");
					return menuOptionQuit;
				}

				System.out.println("Invalid Choice. Please make another selection");
				System.out.println("");
			}
		} catch (IOException e) {
			System.out.println("");
			e.printStackTrace();
			System.out.println("");
		}

		return null;
	}
}
