/*
 * Iterator facade over a FileBSetValidator: hasNext, next and remove delegate to it, and the
 * remaining accessors forward to its state. When the validator has no more elements and the job
 * name is non-empty, hasNext calls onFinished, which is empty and protected, so subclasses can
 * override it.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.ArrayList;
import java.util.Iterator;

public class ValidatedIterator
	implements Closeable, Iterator
{

	protected static final boolean debug;
	private FileBSetValidator validator;

	/**
	 * Leaves the validator null, so every delegating method throws NullPointerException.
	 */
	public ValidatedIterator()
	{
		validator = null;
	}

	public ValidatedIterator(FileBSetValidator iterator)
	{
		validator = null;
		validator = iterator;
	}

	public void remove()
	{
		validator.remove();
	}

	/**
	 * Nothing records that onFinished already ran, so each call made after the end runs it again.
	 */
	public boolean hasNext()
	{
		if(!validator.hasNext())
		{
			if(getJobName() != null && getJobName().length() > 0)
				onFinished();
			return false;
		} else
		{
			return true;
		}
	}

	public BackupFile next()
	{
		return validator.next();
	}

	protected void onFinished()
	{
	}

	protected BackupSetSystem getFileSystem()
	{
		return validator.getFileSystem();
	}

	public void close()
	{
	}

	public void setDirty(boolean dirty) { validator.setDirty(dirty);}

	public com.ixdaria.afc.event.EventSource getEventSource() { return validator.getEventSource();}

	public String getJobName() { return validator.getJobName();}

	public ArrayList getPending() { return validator.getPending();}

	public boolean hasMoreInput() { return validator.hasMoreInput();}

	public ArrayList getCollected() { return validator.getCollected();}

	public void addCollected(Object obj) { validator.addCollected(obj);}

	static
	{
		// Copies the validator's property-based flag, so both classes trace under the same
		// setting.
		debug = FileBSetValidator.debug;
	}
}
