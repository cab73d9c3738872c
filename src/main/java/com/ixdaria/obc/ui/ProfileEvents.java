package com.ixdaria.obc.ui;

import java.beans.PropertyChangeSupport;

/**
 * Tells the windows' property change listeners, by a "profileLoaded" change, that a user profile
 * has been loaded into the job context.
 */
public class ProfileEvents extends PropertyChangeSupport
{
	public ProfileEvents()
	{
		super(AppBranding.class);
	}

	public void fireProfileLoaded()
	{
		firePropertyChange("profileLoaded", null, null);
	}
}
