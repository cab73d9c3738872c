package com.ixdaria.obc.ui;

import com.ixdaria.backup.UIResourceBase;

/**
 * The ObcUIRes message bundle of the UI.
 */
public class UiMessages
{
	public static final UIResourceBase messages = UIResources.resources;
}
