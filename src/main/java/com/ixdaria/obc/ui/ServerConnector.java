package com.ixdaria.obc.ui;

import com.ixdaria.obc.IconLoader;

import java.awt.Image;

import javax.swing.Icon;

import lombok.SneakyThrows;

/**
 * Checks the connection to the server after a login and hands out the images the windows draw,
 * which are loaded again after each login.
 */
public class ServerConnector
{
	/**
	 * Throws the localized CANT_CONNECT message when the loaded profile did not come from the
	 * server.
	 */
	@SneakyThrows
	public static void connect()
	{
		if (!ProfileHandler.isConnected())
		{
			throw new Exception(UIResources.resources.getMessage("CANT_CONNECT"));
		}
		IconLoader.resetLoadTime();
	}

	public static Icon getIcon(String name)
	{
		return IconLoader.getImageIcon(name);
	}

	public static Image getBgImage()
	{
		return IconLoader.getGeneralBg();
	}

	public static Image getBackupCtrlBgImage()
	{
		return IconLoader.getBackupCtrlBg();
	}

	public static Image getRestoreCtrlBgImage()
	{
		return IconLoader.getRestoreCtrlBg();
	}

	public static Image getMainCtrlBgImage()
	{
		return IconLoader.getMainCtrlBg();
	}
}
