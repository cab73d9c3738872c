package com.ixdaria.obc.ui;

import com.ixdaria.backup.LocalizedResources;

/**
 * The ObcUIRes message bundle of the UI.
 */
public class UiMessages
{
	public static final LocalizedResources messages = UIResources.resources;
}
