package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * The restorer of a ShadowProtect bare metal backup set: its image files are listed and chosen
 * as the files of a file set are.
 */
public class JShadowProtectRestorer extends JFileRestorer
{
	public JShadowProtectRestorer()
	{
		super();
	}
}
