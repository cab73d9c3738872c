package com.ixdaria.obc.ui;

import com.ixdaria.obc.Theme;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

/**
 * The colours of the windows, read from lookandfeel.xml (see Theme) under the names the windows
 * use: the control panels take the menu colours, their outer borders the header border.
 */
public class LoginPreset extends Theme
{
	public LoginPreset()
	{
		super();
	}

	public LoginPreset(File file) throws IOException
	{
		super(file);
	}

	/**
	 * The language the windows open in: the one the client speaks now (obc sets the
	 * configuration's at its start).
	 */
	public String getLanguage()
	{
		return UIResources.getLanguage();
	}

	public Color getBackgroundColor()
	{
		return getDialogBackground();
	}

	public Color getLogoBgColor()
	{
		return getLogoBackground();
	}

	public Color getLogoBorderColor()
	{
		return getLogoBorder();
	}

	public Color getCtrlBottomPanelBorderColor()
	{
		return getMenuBorder();
	}

	public Color getCtrlBottomPanelUpperColor()
	{
		return getMenuUpperGradient();
	}

	public Color getCtrlBottomPanelLowerColor()
	{
		return getMenuLowerGradient();
	}

	public Color getCtrlBorderColor()
	{
		return getMenuBorder();
	}

	public Color getCtrlBgUpperColor()
	{
		return getMenuUpperGradient();
	}

	public Color getCtrlBgLowerColor()
	{
		return getMenuLowerGradient();
	}

	public Color getHeaderCtrlPanelBorderColor()
	{
		return getHeaderBorder();
	}

	public Color getContentBorderColor()
	{
		return getHeaderBorder();
	}
}
