package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * The decrypter of a local copy of a ShadowProtect bare metal backup set: its image files are
 * listed and chosen as the files of a file set are.
 */
public class JShadowProtectDecrypter extends JFileDecrypter
{
	public JShadowProtectDecrypter(boolean isDelete)
	{
		super(isDelete);
	}
}
