/*
 * Abstract handler of file attributes, with a shared static pause gate.
 */
package com.ixdaria.backup;

public abstract class AbstractActionHandler {

	public static PauseGate defaultHandler = new PauseGate();

	public AbstractActionHandler() {
	}

	public abstract void handle(AbstractFileAttributes obj);

}
