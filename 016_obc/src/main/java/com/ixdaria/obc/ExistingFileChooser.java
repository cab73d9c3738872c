/*
 * File chooser that approves only a selected file that exists; otherwise it shows a not-found
 * message and the dialog stays open.
 */
package com.ixdaria.obc;

import java.io.File;

import javax.swing.JFileChooser;

class ExistingFileChooser extends JFileChooser
{
	public final void approveSelection()
	{
		File file = getSelectedFile();
		if(file.exists())
		{
			super.approveSelection();
		}
		else
		{
			DialogUtil.showMessage(this, "File not found! - " + file.getPath());
		}
	}
}
