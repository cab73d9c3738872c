package com.ixdaria.obc;

import java.awt.Font;
import java.util.ArrayList;

/**
 * What the dialogs share: the client's name, icons and native helper (see AppInfo), the default
 * font, the debug switch, and the screens to tell when the client's settings change.
 */
public class DialogResources extends AppInfo
{
	/** Set with -Dcom.ixdaria.debug=true. */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug"));

	public static final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
	public static final Font DEFAULT_FONT = defaultFont;

	public static final DialogResources instance = new DialogResources();
	public static final DialogResources listeners = instance;

	private final ArrayList jobListeners = new ArrayList();

	public static String getConfirmTitle()
	{
		return getProductName();
	}

	public synchronized void addListener(JobListener listener)
	{
		jobListeners.add(listener);
	}
}
