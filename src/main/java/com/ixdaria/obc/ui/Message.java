package com.ixdaria.obc.ui;

import com.ixdaria.backup.UIResourceBase;

/**
 * The ObcUIRes message bundle of the UI.
 */
public class Message
{
	public static final UIResourceBase bundle = UIResources.resources;
}
