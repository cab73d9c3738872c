package com.ixdaria.encryptedio;

/**
 * Whether a backup set keeps a journal of its jobs (see JournalLog).
 */
public class JournalSettings
{
	private final boolean enabled;

	public JournalSettings(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
