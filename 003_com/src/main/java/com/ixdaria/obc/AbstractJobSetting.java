/*
 * Declares, with no implementation, what a job setting must provide on top of ServerSettings:
 * paired getters and setters for identity, selection, visibility, position, description and filter
 * state, plus a read-only item collection and path and a reset hook.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractJobSetting extends ServerSettings
{
	public abstract Collection getItems();
	public abstract String getName();
	public abstract void setName(String value);
	public abstract void setCode(short value);
	public abstract short getCode();
	public abstract void setSelected(boolean value);
	public abstract boolean isSelected();
	public abstract void setCount(int value);
	public abstract int getCount();
	public abstract void setIndex(int value);
	public abstract int getIndex();
	public abstract void setHidden(boolean value);
	public abstract boolean isHidden();
	public abstract void reset();
	public abstract String getDescription();
	public abstract void setDescription(String value);
	public abstract void setFilters(ArrayList filters);
	public abstract ArrayList getFilters();
	public abstract String getPath();
}
