package com.ixdaria.obc.ui.component;

/**
 * The path of a Lotus set's notes.ini: a path field without a caption of its own (the Lotus panel
 * labels it).
 */
public class JNotesIniPathItem extends JFilePathItem
{
	public JNotesIniPathItem()
	{
		super(null);
	}
}
