/*
 * Wraps a Flash player as a native control on the base canvas. The constructor loads the native
 * library once per class on platforms SUPPORTED_WINDOWS accepts, and isSupported reports whether
 * that load succeeded. Public calls reach native code only while the library is loaded, the
 * control is active and the player is not closed; otherwise they do nothing or return -1.
 * addNotify registers the player as its own event listener and keeps the cookie that dispose uses
 * to unregister before the base destroys the control.
 */
package com.ixdaria.afc.jcom;

import com.ixdaria.backup.PlatformFlags;

public class JComFlashPlayer extends JComAxControl implements IJComFlashEventListener {
	public final static String      CLICK_TAG = "clickTAG";
	private final static String     LIBRARY_NAME_X32 = "JComFlashPlayer32";
	private final static String     LIBRARY_NAME_X64 = "JComFlashPlayer64";
	private final static String     OS_NOT_SUPPORTED = "JComFlashPlayer not yet supported on " + PlatformFlags.osName +
	    " (" + PlatformFlags.osVersion + ")";
	private final static boolean	SUPPORTED_WINDOWS = (!PlatformFlags.isLinux && PlatformFlags.isWindows &&
	    !PlatformFlags.isSolaris && !PlatformFlags.isMacOs && !PlatformFlags.is64Bit);
	
	/**
	 * Class-wide; set only after System.loadLibrary returns, so a failed load leaves it false and
	 * the next constructor tries again.
	 */
	private static boolean          bLoaded = false;

	/**
	 * Replaced by error text when loading fails; the base paint draws whatever getNotSupportedMsg
	 * returns.
	 */
	private String                  sNotSupportedMsg = "JComFlashPlayer failed to start. Please update your Flash player and try again";
	/**
	 * Cookie from native listener registration; 0 means none registered.
	 */
	private long                    lCookie = 0;
	private IJCom                   ijcom = null;
	/**
	 * Number of initCOM calls not yet balanced by termCOM; termCOM never uninitializes more times
	 * than this.
	 */
	private int                     iCount = 0;
	/**
	 * Set once by dispose; after that every native wrapper refuses to run.
	 */
	private boolean                 bClosed = false;

	private native long addFlashEventListenerN(long controlPtr, IJComFlashEventListener listener);

	private native void removeFlashEventListenerN(long controlPtr, long cookie);

	private native void setVariableN(long controlPtr, String name, String value);

	private native void setUrlN(long controlPtr, String url);

	private native void playN(long controlPtr);

	protected native void subclassNativePeer(long l);

	protected native void unsubclassNativePeer(long l);

	protected native long createControl();

	protected native void destroyControl(long controlPtr);

	protected native void resizeControl(long controlPtr, int x, int y, int width, int height);

	public JComFlashPlayer() {
		try {
			// On other platforms nothing loads, isSupported stays false, no control is created and
			// the default message is drawn.
			if (!PlatformFlags.isWindows || !SUPPORTED_WINDOWS) // return because not error in this OS
				return;
			loadLibrary();
		} catch(UnsatisfiedLinkError ex) {
			sNotSupportedMsg = "[JComFlashPlayer.<init>] UnsatisfiedLinkError='" +
				ex.getMessage() + "'";
			System.err.println(sNotSupportedMsg);
		} catch(SecurityException e) {
			sNotSupportedMsg = "[JComFlashPlayer.<init>] SecurityException='" +
			e.getMessage() + "'";
			System.err.println(sNotSupportedMsg);
		}
	}

	/**
	 * Static and synchronized, so concurrent constructors load the library at most once.
	 */
	private final static synchronized void loadLibrary() {
		if (bLoaded)
			return;

		if (PlatformFlags.is64Bit)
			System.loadLibrary(LIBRARY_NAME_X64);
		else
			System.loadLibrary(LIBRARY_NAME_X32);
			
		bLoaded = true;
	}

	public final synchronized long addFlashEventListener(long controlPtr, IJComFlashEventListener listener) {
		if (!isActive() || bClosed || !bLoaded)
			return -1;

		return addFlashEventListenerN(controlPtr, listener);
	}

	public final synchronized void removeFlashEventListener(long controlPtr, long cookie) {
		if (!isActive() || bClosed || !bLoaded)
			return;

		removeFlashEventListenerN(controlPtr, cookie);
	}

	public final synchronized void setVariable(String name, String value) {
		if (!isActive() || bClosed || !bLoaded)
			return;

		setVariableN(lControlPtr, name, value);
	}

	public final synchronized void setUrl(String url) {
		if (!isActive() || bClosed || !bLoaded)
			return;

		setUrlN(lControlPtr, url);
	}

	public final synchronized void play() {
		if (!isActive() || bClosed || !bLoaded)
			return;

		playN(lControlPtr);
	}

	public final void initCOM() {
		// The first call creates the object and later calls reinitialize the same one.
		if (ijcom == null)
			ijcom = new IJCom.Impl();
		else
			ijcom.initialize();

		iCount++;
	}

	public final void termCOM() {
		if (iCount <= 0)
			return;

		ijcom.uninitialize();
		iCount--;
	}

	public final String getNotSupportedMsg() {
		return sNotSupportedMsg;
	}

	public final boolean isSupported() {
		return bLoaded;
	}

	public final void addNotify() {
		super.addNotify();

		// The base may have failed to create the control, so registration happens only when it is
		// active.
		if (!isActive() || bClosed || !bLoaded)
			return;

		lCookie = addFlashEventListener(lControlPtr, this);
	}

	public final synchronized void dispose() {
		if (bClosed)
			return;

		// Set before any other check, so a second dispose, for example from finalize after
		// removeNotify, returns at once.
		bClosed = true;

		if (!bLoaded) { // call super to proceed with other disposal if any
			super.dispose();
			return;
		}
		
		if (!isStartedOK())
			return;

		if (0 != lCookie) {
			// Calls the native method directly because removeFlashEventListener would refuse now
			// that bClosed is set; this must happen before super.dispose clears the pointer.
			if (isActive()) removeFlashEventListenerN(lControlPtr, lCookie);
			lCookie = 0;
		}

		super.dispose();
	}

	/**
	 * Native event callbacks; they ignore their arguments.
	 */
	public final void OnReadyStateChange(long state)
	{
	}

	public final void OnProgress(long percent)
	{
	}

	public final void FSCommand(String command, String args)
	{
	}

}
