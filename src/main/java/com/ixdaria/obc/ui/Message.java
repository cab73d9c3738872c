package com.ixdaria.obc.ui;

import com.ixdaria.backup.LocalizedResources;

/**
 * The ObcUIRes message bundle of the UI.
 */
public class Message
{
	public static final LocalizedResources bundle = UIResources.resources;
}
