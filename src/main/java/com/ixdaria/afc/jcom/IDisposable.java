package com.ixdaria.afc.jcom;

/**
 * Something holding native resources that dispose releases.
 */
public interface IDisposable {
	public void dispose();
}
