/*
 * Routes prompts and notices from VDDK operations to three optional UI dialogs, acting as an
 * OperationListener. Entries that carry an error become info messages, and yes/no or choice
 * entries become answers returned as strings, while done and status callbacks are ignored. Any of
 * the dialogs may be null, in which case that kind of output is skipped and its questions answer
 * null. Messages are prefixed with the escaped VM name and display name through
 * VmwareMessages.formatVmMessage.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.InfoDialog;
import com.ixdaria.obc.ui.OptionDialog;
import com.ixdaria.obc.ui.YesNoDialog;

/**
 * class to handle the Vddk actions dialog display
 */
class VddkDialogHandler implements OperationListener
{
	private InfoDialog infoDialog = null;
	private YesNoDialog yesNoDialog = null;
	private OptionDialog optionsDialog = null;

	public VddkDialogHandler(InfoDialog infoDlg, YesNoDialog yesNoDlg, OptionDialog optionsDlg)
	{
		this.infoDialog = infoDlg;
		this.yesNoDialog = yesNoDlg;
		this.optionsDialog = optionsDlg;
	}

	public void onInfo(LogEntry entry)
	{
		// Entries without an error are not shown.
		if (entry != null && entry.getError() != null)
		{
			String vmName = VCenterConnection.escapePath(entry.getVmName());
			String vmDisplayName = VCenterConnection.escapePath(entry.getVmDisplayName());

			showInfoDialog(VmwareMessages.localizeMessage(JobContext.getResources(), "Virtual Machine Message"), VmwareMessages.formatVmMessage(vmName, vmDisplayName, entry.getError().getMessage()));
		}
	}

	public void onDone(LogEntry entry)
	{
	}

	public void onStatus(String subJobName, int percentage)
	{
	}

	public String localize(String text)
	{
		return VmwareMessages.localizeMessage(JobContext.getResources(), text);
	}

	public boolean isSilent()
	{
		return false;
	}

	public String askUser(LogEntry entry)
	{
		Boolean yesNo = null;
		String strChoice = null;

		if (entry == null)
		{
			return null;
		}
		else
		{
			String vmName = VCenterConnection.escapePath(entry.getVmName());
			String vmDisplayName = VCenterConnection.escapePath(entry.getVmDisplayName());

			// Dispatches on entry type: "yesno" yields "yes", "no" or null, and "choice" yields
			// the selected option's value; any other type, or a null entry, yields null.
			if ("yesno".equals(entry.getType()))
			{
				yesNo = askYesNo(entry.getTitle(), VmwareMessages.formatVmMessage(vmName, vmDisplayName, entry.getMessage()), entry.isQuestion());
				if (yesNo != null)
					strChoice = (yesNo.booleanValue() ? "yes" : "no");

				return strChoice;
			}
			else if ("choice".equals(entry.getType()))
			{
				return askOption(entry.getTitle(), VmwareMessages.formatVmMessage(vmName, vmDisplayName, entry.getMessage()), entry.getOptions(), entry.getDefaultIndex(), entry.isQuestion());
			}
		}

		return null;
	}

	private void showInfoDialog(String title, String message)
	{
		if (infoDialog != null)
			infoDialog.show(2, title, message);
	}

	private Boolean askYesNo(String title, String message, boolean blnYesNoQuestion)
	{
		Boolean retVal = null;
		int dialogRespond;

		if (yesNoDialog != null)
		{
			// The entry's question flag picks the style value passed to show.
			yesNoDialog.show((blnYesNoQuestion ? 2 : 3), title, message);
			dialogRespond = yesNoDialog.getResult();
			// Only a result of 2 maps to TRUE; any other result maps to FALSE.
			retVal = new Boolean(dialogRespond == 2);
		}

		return retVal;
	}

	private String askOption(String title, String message, UploadBase[] options, int defaultOption, boolean blnOptionQuestion)
	{
		String strChoice = null;

		if (optionsDialog != null)
		{
			optionsDialog.show((blnOptionQuestion ? 2 : 3), title, message, options, defaultOption);
			// When no option is selected, the answer stays null.
			if (optionsDialog.getSelectedOption() != null)
				strChoice = optionsDialog.getSelectedOption().getValue();
		}

		return strChoice;
	}
}
