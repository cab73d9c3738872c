/*
 * Loads a class by name and turns a checked ClassNotFoundException into an unchecked
 * NoClassDefFoundError that keeps the original exception as its cause.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

class ClassLoaderHelper {

	static Class classCache = null;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			throw (NoClassDefFoundError) error.initCause(e);
		}
	}

}
