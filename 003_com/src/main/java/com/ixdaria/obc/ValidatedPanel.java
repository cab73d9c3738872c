/*
 * Transparent base panel that works out a validity flag through its subclass's computeValid and
 * tells registered listeners whenever the flag flips.
 */
package com.ixdaria.obc;

import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public abstract class ValidatedPanel extends JPanel
{
	protected boolean valid = true;
	/**
	 * Built with this panel, so subclasses can attach it to text documents.
	 */
	protected DocumentListener documentListener = new DocumentUpdateListener( this );
	private StateNotifier notifier = new StateNotifier();
	/**
	 * Holds the result of the last refreshValid call and starts true. isActive returns it.
	 */
	private boolean enabled = true;

	public ValidatedPanel()
	{
		initialize();
	}

	private void initialize()
	{
		try
		{
			setTransparent();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void setTransparent()
	{
		setOpaque( false );
	}

	public final void addStateListener( TaskListener listener )
	{
		notifier.addListener( listener );
	}

	protected final void notifyChanged()
	{
		notifier.fireChanged();
	}

	protected abstract boolean computeValid();

	public final synchronized boolean isActive()
	{
		return enabled;
	}

	/**
	 * Listeners hear only real changes: two invalid results in a row fire one event, not two.
	 * Synchronized with isActive, so a reader never sees a half-finished update of the flag.
	 */
	protected final synchronized void refreshValid()
	{
		boolean value = computeValid();
		if( enabled == value ) return;
		enabled = value;
		notifier.fireStateChanged( enabled );
	}
}
