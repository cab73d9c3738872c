package com.ixdaria.afc.jcom;

/**
 * COM support of the calling thread, which the JCom controls need before a native control can be
 * created.
 */
public interface IJCom {
	public void initialize();

	public void uninitialize();

	/**
	 * Initializes COM on the creating thread. The natives are in the library of the control, so
	 * one must be loaded first.
	 */
	public static class Impl implements IJCom {
		public Impl() {
			initialize();
		}

		public native void initialize();

		public native void uninitialize();
	}
}
