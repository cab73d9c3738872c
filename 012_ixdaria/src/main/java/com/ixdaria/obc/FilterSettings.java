/*
 * Mutable holder of filter options, read and changed through plain getters and setters that do no
 * validation.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

public class FilterSettings
{
	private int interval;

	private int retryCount;

	private boolean enabled;

	private String volumeMode;

	private ArrayList includedItems;

	private ArrayList excludedItems;

	private String label = "";

	/**
	 * Not a constructor argument: it starts false and changes only through setDeferred.
	 */
	private boolean deferred = false;
		
	/**
	 * Defaults are an empty label, interval 60, retry count 10, volume mode "all-volume", enabled,
	 * and two new empty lists.
	 */
	public FilterSettings()
	{
		this("", 60, 10, "all-volume", true, new ArrayList(), new ArrayList());
	}

	/**
	 * The lists are stored by reference, not copied, so later changes the caller makes to either
	 * list show through the getters.
	 */
	public FilterSettings(String label, int interval, int retryCount, String volumeMode, boolean enabled, ArrayList includedItems, ArrayList excludedItems)
	{
		this.interval = interval;
		this.retryCount = retryCount;
		this.volumeMode = volumeMode;
		this.enabled = enabled;
		this.includedItems = includedItems;
		this.excludedItems = excludedItems;
		this.label = label;
	}

	public final int getInterval()
	{
		return interval;
	}

	public final int getRetryCount()
	{
		return retryCount;
	}

	public final String getVolumeMode()
	{
		return volumeMode;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it changes these settings too.
	 */
	public final ArrayList getIncludedItems()
	{
		return includedItems;
	}

	public final ArrayList getExcludedItems()
	{
		return excludedItems;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final String getLabel()
	{
		return label;
	}

	public final void setInterval(int interval)
	{
		this.interval = interval;
	}

	public final void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public final void setVolumeMode(String volumeMode)
	{
		this.volumeMode = volumeMode;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final void setIncludedItems(ArrayList includedItems)
	{
		this.includedItems = includedItems;
	}

	public final void setExcludedItems(ArrayList excludedItems)
	{
		this.excludedItems = excludedItems;
	}

	public final void setDeferred(boolean deferred)
	{
		this.deferred = deferred;
	}

	public final boolean isDeferred()
	{
		return deferred;
	}

}
